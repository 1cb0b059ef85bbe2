package com.brareno.core.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the install referrer the store broadcasts, with the time it came (seconds), in
 * "referrer_shared_preference" until {@code PPImpl} has sent it to the platform server.
 */
public class ReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		context.getSharedPreferences("referrer_shared_preference", Context.MODE_PRIVATE).edit()
				.putString("referrer", referrer == null ? "" : referrer)
				.putString("timestamp", Long.toString(System.currentTimeMillis() / 1000)).commit();
	}
}
