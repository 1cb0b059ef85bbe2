package com.brareno.ui.internal;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Member;
import com.brareno.google.android.gcm.PPGCMContainer;
import com.brareno.ui.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Screen, toast, browser and notification helpers of the SDK.
 */
public final class UIHelper {
	private static final String SDK_VERSION = "1.8 190416";
	private static final String CHANNEL_ID = "nwz_notify";
	private static final String FACEBOOK_URL = "https://www.facebook.com";

	/** Orientation the SDK screens ask for; set from the config by resetScreenOrientation. */
	private static int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	private UIHelper() {
	}

	/**
	 * Takes the screen orientation of the SDK screens again from the current config (unspecified
	 * before the SDK is set up).
	 */
	public static void resetScreenOrientation() {
		PPCore core = PPCore.getInstance();
		// Falls back to unspecified when the core or its config is missing, so this may run before
		// setup.
		screenOrientation = core == null || core.getConfig() == null
				? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
				: core.getConfig().optionalConfig.screenOrientation.configOrientation;
	}

	public static int getScreenOrientation() {
		return screenOrientation;
	}

	/**
	 * Applies the orientation at once; unlike screenOrientation it is not stored.
	 */
	public static void doRotateScreen(Activity activity, int configOrientation) {
		activity.setRequestedOrientation(configOrientation);
	}

	public static String getSDKVersion() {
		return SDK_VERSION;
	}

	/**
	 * With true, shows the SDK version once.
	 */
	public static void displaySDKVersion(boolean display) {
		if (display) {
			// PPCore must be set up, as the toast takes its context.
			Toast.makeText(PPCore.getInstance().getCtx(), "SDK " + SDK_VERSION, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Expires the Facebook cookies left by a web sign-in, so the next member does not reuse them.
	 */
	public static void clearFacebookCookie(Context context, Member member) {
		CookieManager cookieManager = CookieManager.getInstance();
		// All cookies for the URL come back as one "a=1; b=2" string.
		String cookies = cookieManager.getCookie(FACEBOOK_URL);
		if (TextUtils.isEmpty(cookies)) {
			return;
		}
		for (String cookie : cookies.split(";")) {
			// Only the name is kept. Each cookie is then rewritten empty with Max-Age=0 so the
			// WebView drops it.
			String name = cookie.split("=")[0].trim();
			cookieManager.setCookie(FACEBOOK_URL, name + "=; Max-Age=0");
		}
	}

	/**
	 * Tells the member which advertising notifications they agreed to, and when.
	 */
	public static void makeEulaConfirmToast(Context context, boolean adTermsAgree, boolean adNightAgree) {
		// Both lines carry today's date in the device's default date format.
		String date = DateFormat.getDateInstance().format(new Date());
		String msg = context.getString(R.string.pp_eula_confirm_ad,
				context.getString(adTermsAgree ? R.string.pp_agreed : R.string.pp_declined), date)
				+ "\n" + context.getString(R.string.pp_eula_confirm_night,
				context.getString(adNightAgree ? R.string.pp_agreed : R.string.pp_declined), date);
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public static void openUrl(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Opens the URL in a browser from a context that may not be an activity.
	 */
	public static void openUrlWithInternalBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK is needed to start an activity from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void cancelNotification(Context context, String tag) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Tag and id 0 must match those used by generateExpandNotification.
		nm.cancel(tag, 0);
	}

	/**
	 * Posts the push as an expandable notification under the given tag; tapping it starts the
	 * given intent (the push gateway activity).
	 */
	public static void generateExpandNotification(Context context, PPGCMContainer gcm, Intent intent, String tag) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel is made only once, and its first importance stays, because the app
			// cannot change it later.
			if (nm.getNotificationChannel(CHANNEL_ID) == null) {
				// Adding 3 maps priority to importance, e.g. PRIORITY_DEFAULT 0 gives
				// IMPORTANCE_DEFAULT 3 and PRIORITY_HIGH 1 gives IMPORTANCE_HIGH 4.
				nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Game", gcm.getNotificationPriority() + 3));
			}
			builder = new NotificationCompat.Builder(context, CHANNEL_ID);
		} else {
			builder = new NotificationCompat.Builder(context);
		}
		// The tag's hash is the request code, so each tag keeps its own PendingIntent.
		// FLAG_UPDATE_CURRENT refreshes the extras of one already there.
		PendingIntent contentIntent = PendingIntent.getActivity(context, tag.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = builder.setSmallIcon(R.drawable.gcm_notification_icon)
				.setContentTitle(gcm.getTitle())
				.setContentText(gcm.getContent())
				.setStyle(new NotificationCompat.BigTextStyle().bigText(gcm.getContent()))
				.setPriority(gcm.getNotificationPriority())
				.setAutoCancel(true)
				.setContentIntent(contentIntent)
				.build();
		// With a fixed id 0, a new push under the same tag replaces the shown one.
		nm.notify(tag, 0, notification);
	}
}
