/*
 * Runs once per alarm relayed by AlarmReceiver: onStart reads the action and the alarm text,
 * enters the foreground on API 26 and later, points the Notifier singleton at the application
 * context, and posts a notification titled with the app label whose id is chosen by the action. It
 * then stops itself, so no state lasts between starts.
 */
package com.renrotec.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class NotificationService extends Service {
    /** Outside the ids Notifier posts, so stopping the service removes only its own notification. */
    private static final int FOREGROUND_ID = 100;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called by the default onStartCommand, so this runs for each startService or
     * startForegroundService call.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        String action = intent.getAction();
        String alarmString = intent.getStringExtra("alarmsting");

        Log.d("Alarmer","onStart actionstr = " + action + ", alarmsting = " + alarmString);

        // AlarmReceiver starts this as a foreground service from API 26, so it shows a quiet
        // notification of its own until stopSelf below removes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists keeps the existing one, so doing this on
            // every start is harmless.
            manager.createNotificationChannel(new NotificationChannel("alarm_service", "alarm_service", NotificationManager.IMPORTANCE_MIN));
            startForeground(FOREGROUND_ID, new Notification.Builder(this, "alarm_service").setSmallIcon(getApplicationInfo().icon).build());
        }

        Context context = getApplicationContext();

        // Notifier.notify reads the context set here, so init must come first.
        Notifier.getInstance().init(context);

        ApplicationInfo applicationInfo = getApplicationInfo();
        PackageManager packageManager = getPackageManager();
        String appName = (String) packageManager.getApplicationLabel(applicationInfo);

        // "Shop1", "Shop2" and "PK1" post no notification
        if (action.equals("Tili")) {
            Notifier.getInstance().notify(1, appName, alarmString);
        } else if (action.equals("FreeTili1")) {
            Notifier.getInstance().notify(4, appName, alarmString);
        } else if (action.equals("FreeTili2")) {
            Notifier.getInstance().notify(5, appName, alarmString);
        } else if (action.equals("Unionwar")) {
            Notifier.getInstance().notify(7, appName, alarmString);
        } else if (action.equals("FreeTili3")) {
            Notifier.getInstance().notify(8, appName, alarmString);
        }
        this.stopSelf();
    }
}
