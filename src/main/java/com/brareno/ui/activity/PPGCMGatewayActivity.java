package com.brareno.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.brareno.ui.internal.UIHelper;

/**
 * Opened by a push notification: clears it, then opens its URL or brings the game to the front.
 */
public class PPGCMGatewayActivity extends PPBaseActivity {
	public enum MSGTYPE { AD, GAME, GIFT, FIGHT, ALARM }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The notification is cleared first, whichever way the push is then opened.
		UIHelper.cancelNotification(this, intent.getStringExtra("gcm_noti_id"));
		String url = intent.getStringExtra("gcm_url");
		if (!TextUtils.isEmpty(url)) {
			UIHelper.openUrl(this, url);
		} else {
			Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
			// With CLEAR_TOP and SINGLE_TOP, a running game comes to the front instead of a second
			// copy being stacked.
			launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(launch);
		}
		// This screen never stays visible; it only routes the push.
		finish();
	}
}
