package com.brareno.base.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small key-value cache of the SDK over SharedPreferences; {@link com.brareno.base.PPBase#initialize}
 * opens it.
 */
public final class PPDataCacheManager {
	private static final String PREF_NAME = "pp_data_cache";
	private static SharedPreferences sPrefs;

	private PPDataCacheManager() {
	}

	public static synchronized void init(Context context) {
		sPrefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(String key, String defValue) {
		return sPrefs.getString(key, defValue);
	}

	public static void putString(String key, String value) {
		sPrefs.edit().putString(key, value).apply();
	}

	public static int getInt(String key, int defValue) {
		return sPrefs.getInt(key, defValue);
	}

	public static void putInt(String key, int value) {
		sPrefs.edit().putInt(key, value).apply();
	}

	public static long getLong(String key, long defValue) {
		return sPrefs.getLong(key, defValue);
	}

	public static void putLong(String key, long value) {
		sPrefs.edit().putLong(key, value).apply();
	}

	public static void remove(String key) {
		sPrefs.edit().remove(key).apply();
	}

	public static void clear() {
		sPrefs.edit().clear().apply();
	}
}
