package com.brareno.base;

import com.brareno.base.manager.PPDataCacheManager;

import android.content.Context;

/**
 * First call of every SDK entry point (application, receiver, service): opens the data cache for
 * this process.
 */
public final class PPBase {
	private PPBase() {
	}

	public static void initialize(Context context) {
		PPDataCacheManager.init(context);
	}
}
