package com.brareno.ui.internal;

import android.content.Context;

/**
 * Keeps the application context for the SDK's resource look-ups; set by PPImpl and by the push
 * service, which may run in a fresh process.
 */
public final class ResourceUtil {
	private static Context context;

	private ResourceUtil() {
	}

	public static void init(Context ctx) {
		// Keeps the application context rather than the one given, so an activity passed in is not
		// held.
		context = ctx.getApplicationContext();
	}
}
