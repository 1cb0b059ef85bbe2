/*
 * Schedules wall-clock alarms that wake the device and broadcast to AlarmReceiver, and cancels
 * them by action. Each alarm is keyed only by its action, since the intent always targets
 * AlarmReceiver with request code 0, so scheduling the same action again replaces the earlier
 * alarm. Every method reads the static context, so init must run first.
 */
package com.renrotec.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Alarmer {
    private static final int MILLIS_IN_SECOND = 1000;
    /**
     * Set by init and shared by all three scheduling methods; being static, it is held for the
     * life of the process.
     */
    private static Context context;

    public static void alarm(String action, String alarmString, int delay) {
        Log.d("Alarmer","action = " + action + ", alarmsting = " + alarmString + ", delay = " + delay);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);
        intent.putExtra("alarmsting", alarmString);
        // Request code 0 for every alarm, so two alarms differ only by action; FLAG_UPDATE_CURRENT
        // updates the extras of an existing PendingIntent with the same action.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Delay is in seconds, widened to long before it is multiplied.
        long triggerTimes = System.currentTimeMillis() + ((long) delay * MILLIS_IN_SECOND);
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTimes, pendingIntent);
    }

    /**
     * Same keying as alarm; both delay and intervalTime are seconds, so delay 60 and intervalTime
     * 3600 fire first 60000 ms from now and then every 3600000 ms.
     */
    public static void alarmRepeating(String action, String alarmString, int delay, int intervalTime) {
        Log.d("Alarmer","action = " + action + ", alarmsting= " + alarmString + ", delay = " + delay + ", intervalTime = " + intervalTime);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);
        intent.putExtra("alarmsting", alarmString);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        long triggerTimes = System.currentTimeMillis() + ((long) delay * MILLIS_IN_SECOND);
        long interval = (long) intervalTime * MILLIS_IN_SECOND;
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTimes, interval, pendingIntent);
    }

    public static void cancel(String action) {
        Log.d("Alarmer","cancel action = " + action);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);
        // Rebuilds an intent with the same action and target, which matches the PendingIntent made
        // by alarm or alarmRepeating, since extras are not compared when intents are matched.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public static void init(Context c) {
        setContext(c);
    }

    private static void setContext(Context c) {
        context = c;
    }


}
