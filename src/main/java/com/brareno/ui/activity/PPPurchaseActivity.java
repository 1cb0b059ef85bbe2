package com.brareno.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.brareno.core.PPConfig.PG;
import com.brareno.core.internal.PPCore;

/**
 * Routes a purchase to the screen of the configured market.
 */
public class PPPurchaseActivity extends PPBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (PPCore.getInstance().getConfig().optionalConfig.pg == PG.GOOGLEPLAY) {
			Intent intent = new Intent(this, PPPurchaseGoogleplayInputActivity.class);
			// All extras of the calling intent are passed on unchanged.
			intent.putExtras(getIntent());
			startActivity(intent);
		}
		// Finishes in every case; with any other PG, no purchase screen opens.
		finish();
	}
}
