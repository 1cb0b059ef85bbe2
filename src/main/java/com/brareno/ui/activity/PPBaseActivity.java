package com.brareno.ui.activity;

import android.app.Activity;

/**
 * Base of the SDK's screens.
 */
public class PPBaseActivity extends Activity {
}
