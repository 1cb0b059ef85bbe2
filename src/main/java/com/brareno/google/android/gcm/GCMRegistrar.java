package com.brareno.google.android.gcm;

import android.content.Context;

/**
 * Keeps the push token last registered with the platform server.
 */
public final class GCMRegistrar {
	private static final String PREFS = "com.brareno.gcm";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * The registered token, "" when none was registered.
	 */
	public static String getRegistrationId(Context context) {
		// Unset gives an empty string, not null, so callers test for empty.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REG_ID, "");
	}

	public static void setRegistrationId(Context context, String regId) {
		// commit() writes synchronously, so a read right after sees the new token, at the cost of
		// blocking this thread.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_REG_ID, regId).commit();
	}
}
