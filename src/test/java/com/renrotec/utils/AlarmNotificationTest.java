package com.renrotec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.prilevik.game.fantasyworld.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Fires the scheduled alarm and runs the service AlarmReceiver starts. */
	private NotificationManager fire(String action) throws Exception {
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		// 60 is the delay; the alarm is fired by hand below, so its time does not matter here.
		Alarmer.alarm(action, "Stamina is full", 60);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Sends the alarm's PendingIntent directly instead of waiting for the trigger time.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		// The broadcast reaches AlarmReceiver only once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		// Each call consumes one started-service entry, so a second call reads the next one.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		// The service stops itself, so it is destroyed as Android would.
		Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1).destroy();
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void alarmPostsANotificationThatOpensTheLauncher() throws Exception {
		Alarmer.init(app);
		Alarmer.alarm("Tili", "Stamina is half full", 3000000);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// 3000000 is in seconds: the trigger lies at least 2,999,999,000 ms ahead, allowing 1 s
		// between scheduling and this check.
		assertTrue(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 2999999000L);
		// The service posts its notification under id 1.
		Notification notification = shadowOf(fire("Tili")).getNotification(1);

		// The text of the alarm just fired, not the earlier "half full" one.
		assertEquals("Stamina is full", shadowOf(notification).getContentText());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void unknownActionPostsNothing() throws Exception {
		// An action with no notification text posts nothing, though the service is still started.
		assertEquals(0, shadowOf(fire("Shop1")).size());
	}
}
