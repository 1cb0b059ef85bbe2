package com.renrotec.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.prilevik.game.fantasyworld.UnityPlayerActivity;
import com.renrotec.cardcore.ShortCut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	/**
	 * JUnit makes a new instance per test method, so each test gets a fresh activity.
	 */
	private final UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

	@Test
	public void shortCutIsBroadcastOnceOnly() {
		ShortCut.getInstance().createOnce(activity);
		// The second call must broadcast nothing.
		ShortCut.getInstance().createOnce(activity);

		int installs = 0;
		for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
				installs++;
				assertEquals("Fantasy World", sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
			}
		}
		assertEquals(1, installs);
	}

	@Test
	public void utilityReadsAssetsClipboardAndVersion() {
		// Read from the channel.txt asset checked on the next line.
		assertEquals(1001, Utility.getChannelId());
		assertArrayEquals("1001".getBytes(), Utility.readAsset("channel.txt"));
		assertFalse(Utility.existsAsset("missing.txt"));

		Utility.setClipboard("gift code");
		assertEquals("gift code", Utility.getClipboard());

		assertEquals("1.0.0", Utility.getVersionName());
		assertEquals(1, Utility.getVersionCode());

		// Without READ_PHONE_STATE, getIMEI answers with ANDROID_ID.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", Utility.getIMEI());
	}

	@Test
	public void iniReadsTypedValues() {
		Ini ini = new Ini(new StringReader("[game]\nname = Fantasy\nsound = Yes\nlevel = 12\n[net]\nport=80\n"));

		assertTrue(ini.sectionExists("net"));
		assertEquals("Fantasy", ini.getString("game", "name"));
		// "Yes" reads as true.
		assertTrue(ini.getBoolean("game", "sound"));
		assertEquals(12, ini.getInt("game", "level"));
		assertEquals(80, ini.getInt("net", "port"));
		// Missing keys give defaults: "Error" for strings, false for booleans, 0 for ints.
		assertEquals("Error", ini.getString("net", "name"));
		assertFalse(ini.getBoolean("net", "sound"));
		assertEquals(0, ini.getInt("net", "level"));

		// A key before the first section header does not stop later sections from being read.
		assertEquals("2", new Ini(new StringReader("a = 1\n[s]\nb = 2\n")).getString("s", "b"));
	}

	@Test
	public void loadingShowsAndHides() {
		Loading.show(activity, "Loading");
		Dialog first = ShadowDialog.getLatestDialog();
		// A second show replaces the first dialog; hide must close both.
		Loading.show(activity, "Loading");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		Loading.hide();
		assertFalse(dialog.isShowing() || first.isShowing());
	}
}
