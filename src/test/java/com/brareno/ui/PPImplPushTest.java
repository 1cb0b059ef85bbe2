package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brareno.PPReceiver;
import com.brareno.badge.PPBadge;
import com.brareno.push.PPPush;
import com.brareno.push.PPPushRemote;
import com.brareno.push.PPPushService;
import com.brareno.ui.activity.PPGCMGatewayActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.prilevik.game.fantasyworld.UnityPlayerActivity;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** Push topics and flags, local pushes, badges, FCM messages and notification clicks. */
public class PPImplPushTest extends SdkTestBase {
	/**
	 * Local push body for registerAlarm. The tests read back its title "Tili" and its badge of 3
	 * after the alarm fires.
	 */
	private static final String LOCAL = "{\"type\":\"game\",\"title\":\"Tili\",\"content\":\"Energy is full\",\"badge\":3}";
	/**
	 * Topic set of the Firebase messaging instance. startGame clears it before each test, so
	 * topics from an earlier test never count here.
	 */
	private final Set<String> topics = FirebaseMessaging.getInstance().topics;
	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void topicsAndPushAllowFlags() throws Exception {
		pp.subscribeToTopicPush("news");
		assertTrue(topics.contains("news"));
		pp.unsubscribeFromTopicPush("news");
		assertFalse(topics.contains("news"));
		// A topic containing a space must be refused and never reach the topic set.
		pp.subscribeToTopicPush("bad topic");
		assertFalse(topics.contains("bad topic"));
		// Waits until the server has recorded the topic call as an event.
		await(() -> server.getEvents().stream().anyMatch(e -> "subscribeFromTopic".equals(e.optString("type"))));

		// "AOS_AD" is only checked after a login, because the answer to the token registration a
		// login starts is what sets topics (see loginGuest).
		loginGuest();
		pp.setPushAllow(false);
		assertFalse(topics.contains("AOS_AD"));
		// Both the SDK flag and the remote push instance must read false.
		assertFalse(pp.isPushAllow() || PPPushRemote.Factory.getInstance().isPushAllow());
		pp.setPushAllow(true);
		assertTrue(topics.contains("AOS_AD") && pp.isPushAllow());

		pp.setLocalPushAllow(false);
		assertFalse(pp.isLocalPushAllow());
	}

	/** Fires the alarm as AlarmManager would and lets PPReceiver run. */
	private void fire(ScheduledAlarm alarm) throws Exception {
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The wait also ends when local push is off. No notification is expected then, and without
		// this the await would time out.
		await(() -> shadowOf(notifications).size() > 0 || !pp.isLocalPushAllow());
	}

	@Test
	public void localPushFiresAsANotificationWithItsBadgeUnlessLocalPushIsOff() throws Exception {
		pp.registerAlarm(7, 60000, LOCAL);
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The second argument is a delay in ms. With 60000 the trigger lies about a minute ahead,
		// and the 50000 bound leaves room for the test's own run time.
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 50000);
		fire(alarm);
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Tili", shadowOf(shown).getContentTitle().toString());
		assertEquals(3, PPBadge.Factory.getInstance().getBadgeCount());

		notifications.cancelAll();
		// The same alarm must now show nothing. The sleep and the extra idle give late work time
		// to post before zero is asserted.
		pp.setLocalPushAllow(false);
		fire(alarm);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void afterBootPushesAndTheLaterBadgeAreScheduledAgainButNotACancelledAlarm() throws Exception {
		pp.registerAlarm(1, 60000, LOCAL);
		pp.registerAlarm(2, 60000, LOCAL);
		pp.cancelAlarm(2);
		PPBadge.Factory.getInstance().setBadgeCount(app, 9, 60000);
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			// Dropping every scheduled alarm stands for a reboot. Only what the SDK stored can
			// bring them back.
			alarms.cancel(alarm.operation);
		}

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, PPReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		List<ScheduledAlarm> rearmed = shadowOf(alarms).getScheduledAlarms();
		// Push 1 and the badge update come back. Push 2 was cancelled before the "reboot" and must
		// stay gone.
		assertEquals(2, rearmed.size());
		ScheduledAlarm badge = null;
		for (ScheduledAlarm alarm : rearmed) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			assertTrue(intent.getIntExtra("push_id", 1) == 1 || intent.getIntExtra("badge_count", 0) == 9);
			// Keeps the badge alarm, or the earlier pick when this one is a push.
			badge = intent.hasExtra("badge_count") ? alarm : badge;
		}
		badge.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(9, PPBadge.Factory.getInstance().getBadgeCount());
		// reduce keeps the last BADGE_COUNT_UPDATE broadcast, and it must carry 9.
		assertEquals(9, shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()))
				.reduce((a, b) -> b).get().getIntExtra("badge_count", 0));
	}

	private void receiveFcm(String type, boolean foreground) {
		// The importance set here is what decides whether the message counts as foreground or
		// background.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		Intent message = new Intent().putExtra("from", "sender").putExtra("type", type).putExtra("title", "Gift")
				.putExtra("content", "A gift arrived").putExtra("user_payload", "{\"gift\":1}");
		// Starting the service with this intent stands in for FCM delivering the message.
		Robolectric.buildService(PPPushService.class, message).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fcmMessageReachesTheGameInForegroundAndANotificationInBackground() throws Exception {
		receiveFcm("gift", true);
		// In foreground the user payload reaches the game, which shows it as a toast, and no
		// notification is posted.
		assertEquals("{\"gift\":1}", ShadowToast.getTextOfLatestToast());
		assertEquals(0, shadowOf(notifications).size());

		receiveFcm("gift", false);
		// Background notifications are tagged "<package>:<type>" with id 0.
		Notification shown = shadowOf(notifications).getNotification(app.getPackageName() + ":gift", 0);
		assertEquals("A gift arrived", shadowOf(shown).getContentText().toString());
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(PPGCMGatewayActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(PPGCMGatewayActivity.MSGTYPE.GIFT, open.getSerializableExtra("gcm_type"));

		notifications.cancelAll();
		// A "chat" message in background posts no notification.
		receiveFcm("chat", false);
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void notificationClickStoresTheClickAndLaunchesTheGameOrOpensAnAdsUrl() throws Exception {
		pp.registerAlarm(3, 1000, LOCAL);
		fire(shadowOf(alarms).getNextScheduledAlarm());
		ShadowApplication shadowApp = shadowOf(app);
		// Drops the activities started so far, so the next one read is the one the click launches.
		shadowApp.clearNextStartedActivities();
		shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(UnityPlayerActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
		JSONObject click = new JSONObject(PPPush.Factory.getInstance().getPushClickInfo());
		// The click is stored as JSON holding its source ("local") and the alarm id.
		assertEquals("local", click.getString("from"));
		assertEquals(3, click.getLong("id"));

		// A remote click of type "ad" with a url opens the url in a VIEW intent instead of the
		// game.
		Intent ad = new Intent("com.brareno.push.click").setClass(app, PPReceiver.class)
				.putExtra("push_click_info", "{\"from\":\"remote\",\"id\":9,\"type\":\"ad\",\"url\":\"https://example.com/ad\"}");
		app.sendBroadcast(ad);
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowApp.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://example.com/ad", opened.getDataString());
	}

	@Test
	public void registrationIdAfterTokenRegistrationAndPushGroup() throws Exception {
		loginGuest();
		String token = FirebaseInstanceId.getInstance().getToken(app.getString(com.brareno.ui.R.string.gcm_defaultSenderId), "FCM");
		// The registration id only appears once the token registration started by the login has
		// finished.
		await(() -> token.equals(pp.getGcmRegistrationId()));

		assertNotNull(await(call(a -> pp.setpushgroup(a, "s1", "g1"))).ok);
		JSONObject group = new JSONObject(await(call(pp::getpushgroup)).ok);
		assertEquals("g1", group.getString("push_group"));
		assertEquals("s1", group.getString("push_server"));
		// An empty push server gets no success answer.
		assertNull(await(call(a -> pp.setpushgroup(a, "", "g2"))).ok);
	}
}
