package com.brareno.google.android.gcm;

import android.content.Context;

import com.brareno.push.model.PushContainer;

import org.json.JSONObject;

/**
 * One FCM data message as the push service and the notification builder read it; the fields are
 * parsed by {@link PushContainer}.
 */
public class PPGCMContainer {

	private final Context mContext;
	private PushContainer container;

	public PPGCMContainer(Context context) {
		mContext = context;
	}

	public void setGCMMessage(JSONObject message) {
		// Each message replaces the previous container; available() then reflects only the last
		// one.
		container = new PushContainer(mContext, message);
	}

	public boolean available() {
		return container != null && container.isAvailable();
	}

	/**
	 * The getters need setGCMMessage first, because container is null until then. Check
	 * available() before reading.
	 */
	public String getType() {
		return container.getType();
	}

	public String getTitle() {
		return container.getTitleForHtml().toString();
	}

	public String getContent() {
		return container.getContentForHtml().toString();
	}

	public String getURL() {
		return container.getUrl();
	}

	/**
	 * -2 (min) to 2 (max); adding 3 gives the matching NotificationManager importance.
	 */
	public int getNotificationPriority() {
		// For example, the default priority 0 gives importance 3, and 2 gives 5.
		return container.getPriority();
	}
}
