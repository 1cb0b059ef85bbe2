package com.brareno.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.brareno.ui.internal.UIHelper;

/**
 * Base of the SDK's screens: each turns to the orientation the config gives the SDK screens.
 */
public class PPBaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs right after super.onCreate and before any subclass sets its content, so every SDK
		// screen rotates first.
		UIHelper.doRotateScreen(this, UIHelper.getScreenOrientation());
	}
}
