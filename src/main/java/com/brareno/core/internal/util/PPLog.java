package com.brareno.core.internal.util;

import android.util.Log;

import com.brareno.core.LogLevel;
import com.brareno.core.internal.PPCore;

/**
 * Static SDK log, written when the configured {@link LogLevel} allows it (see
 * {@link PPCore#isLoggable(LogLevel)}).
 */
public final class PPLog {
	/**
	 * Tag used by the overloads that take no tag of their own.
	 */
	private static final String TAG = "pplus";

	private PPLog() {
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		// The level is checked on every call, so a change to the configured level takes effect at
		// once.
		if (PPCore.isLoggable(LogLevel.DEBUG)) {
			Log.d(tag, msg);
		}
	}

	public static void w(String msg) {
		w(TAG, msg);
	}

	public static void w(String tag, String msg) {
		if (PPCore.isLoggable(LogLevel.WARN)) {
			Log.w(tag, msg);
		}
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		if (PPCore.isLoggable(LogLevel.ERROR)) {
			Log.e(tag, msg);
		}
	}

	public static void e(String msg, Throwable e) {
		e(TAG, msg, e);
	}

	/**
	 * Log.e adds the throwable's stack trace after the message.
	 */
	public static void e(String tag, String msg, Throwable e) {
		if (PPCore.isLoggable(LogLevel.ERROR)) {
			Log.e(tag, msg, e);
		}
	}
}
