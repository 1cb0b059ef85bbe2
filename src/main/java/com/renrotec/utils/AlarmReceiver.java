package com.renrotec.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * Relays an alarm broadcast to NotificationService, keeping the action and the "alarmsting" extra
 * unchanged so the service can choose which notification to post. From API 26 the app may be in the
 * background, so the service is started as a foreground service.
 */
public class AlarmReceiver extends BroadcastReceiver {

    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String alarmString = intent.getStringExtra("alarmsting");
        Log.d("Alarmer","onReceive action = " + action + ", alarmstring = " + alarmString);
        Intent notifierIntent = new Intent(context, NotificationService.class);
        notifierIntent.setAction(action);
        notifierIntent.putExtra("alarmsting", alarmString);
        ContextCompat.startForegroundService(context, notifierIntent);
    }
}
