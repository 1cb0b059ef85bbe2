package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.server.PlatformServerStandIn;
import com.prilevik.game.fantasyworld.PPDelegateNeon;
import com.prilevik.game.fantasyworld.UnityPlayerActivity;
import com.renrotec.platform.platHelper;

import java.time.Duration;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The game's start (PPApplication, then the launcher) and its properties. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PPImplStartTest.DeviceTextToast.class)
public class PPImplStartTest {
	/** A text toast with the view a device gives it (a layout holding the TextView). */
	@Implements(Toast.class)
	public static class DeviceTextToast extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			// Keeps Robolectric's text toast and adds a view, so code that reads the toast's view
			// finds a layout holding a TextView.
			Toast toast = ShadowToast.makeText(context, text, duration);
			LinearLayout layout = new LinearLayout(context);
			layout.addView(new TextView(context));
			toast.setView(layout);
			return toast;
		}
	}

	@Test
	public void launchStartsTheSdkWithTheGamesDelegateAndProperties() {
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		// The launcher has already built the SDK. This reads that instance back.
		PPImpl pp = (PPImpl) PPImpl.getInstanceIfValid();

		assertTrue(pp.getDelegate() instanceof PPDelegateNeon);
		PPConfig config = PPCore.getInstance().getConfig();
		assertEquals(PPConfig.ApiServer.NEON_QA, config.targetServer);
		assertEquals(PPConfig.ScreenOrientation.SENSOR_LANDSCAPE, config.optionalConfig.screenOrientation);
		assertEquals(LogLevel.DEBUG, config.optionalConfig.logLevel);
		assertEquals("YOUR_GCM_SENDER_ID", config.optionalConfig.gcmSenderId);
		// The environment toast appears within 300 ms of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("\nNEON_QA environment\n", ShadowToast.getTextOfLatestToast());
		// GMT+09:00 is 9 × 3600 = 32400 seconds, returned as a string.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
		assertEquals("32400", pp.getTimeZoneOffset());
	}

	@Test
	public void setPropertiesMapsEnumNumbersAndNamesAndKeepsKeysBeforeAFault() {
		PP pp = PPImpl.getInstanceIfValid();
		// Names and numbers both map to enums. "warn" maps to WARN and "REAL" maps by name. The
		// number 2 maps to PORTRAIT and lands in csboardOrientation.
		pp.setProperties("{\"log_level\":\"warn\",\"android_screen_orientation\":2,\"target_server\":\"REAL\"}");
		PPConfig config = PPCore.getInstance().getConfig();
		assertEquals(LogLevel.WARN, config.optionalConfig.logLevel);
		assertEquals(PPConfig.ScreenOrientation.PORTRAIT, config.optionalConfig.csboardOrientation);
		assertEquals(PPConfig.ApiServer.REAL, config.targetServer);

		// An unknown server name stops the parse. app_key before it is kept, while target_server
		// and log_level after it keep their old values.
		pp.setProperties("{\"app_key\":\"k2\",\"target_server\":\"MOON\",\"log_level\":0}");
		config = PPCore.getInstance().getConfig();
		assertEquals("k2", config.appKey);
		assertEquals(PPConfig.ApiServer.REAL, config.targetServer);
		assertEquals(LogLevel.WARN, config.optionalConfig.logLevel);
		// Malformed JSON changes nothing.
		pp.setProperties("{\"app_key\":\"k3\",");
		assertEquals("k2", PPCore.getInstance().getConfig().appKey);
	}

	@Test
	public void anInstalledCrackToolFromTheServersListIsWarnedOfAndEndsTheProcess() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PlatformServerStandIn server = new PlatformServerStandIn(0, "");
		server.setCrackApps("com.crack.other", "com.crack.tool");
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		ComponentName tool = new ComponentName("com.crack.tool", "com.crack.tool.Main");
		// The tool only counts as installed once it has a launcher activity.
		packages.addActivityIfNotPresent(tool);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(tool, launcher);
		// The warning is the package name followed by the error string.
		String warning = "com.crack.tool " + app.getString(R.string.pp_error_crackapp);
		String properties = "{\"target_server\":1,\"develop_env_server_host\":\"http://127.0.0.1\",\"develop_env_server_port\":"
				+ server.getPort() + "}";

		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		PPImpl.getInstanceIfValid().setProperties(properties);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		SdkTestBase.await(() -> ShadowToast.showedToast(warning));
		// The application's own setProperties checks too; both answers are in before the clock moves.
		SdkTestBase.await(() -> ShadowLog.getLogsForTag("pplus").stream().filter(l -> l.msg.startsWith("App : ")).count() == 2);
		// The kill comes after a delay, so it has not happened yet. Five seconds of looper time
		// reach it.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		ShadowProcess.clearKilledProcesses();
		ShadowToast.reset();
		// With the tool removed, the same check shows no warning and no kill within six seconds.
		packages.removeActivity(tool);
		PPImpl.getInstanceIfValid().setProperties(properties);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		server.stop();
		assertFalse(ShadowToast.showedToast(warning));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void neonHelpersAdvertiseTermQueriesAnswer() {
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		// Advertise term on, night term off. The helper queries must leave both as set.
		PPImpl.getInstanceIfValid().setAdvertisePolicyLocal(true, false);
		platHelper.IsAdvertiseTerm();
		platHelper.IsAdvertiseNightTerm();
		assertTrue(PPImpl.getInstanceIfValid().isAdvertiseTerm());
		assertFalse(PPImpl.getInstanceIfValid().isAdvertiseNightTerm());
	}
}
