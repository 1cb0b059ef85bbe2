package com.renrotec.cardcore;

import android.app.Activity;

/**
 * The game's activity as the card-core helpers reach it; the launcher sets instance.
 */
public class CoreActivity extends Activity {
	/**
	 * Null until the launcher's onCreate runs; nothing here clears it again.
	 */
	public static CoreActivity instance;
}
