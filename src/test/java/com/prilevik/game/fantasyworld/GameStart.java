package com.prilevik.game.fantasyworld;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.BillingHost;
import com.brareno.core.PPCallback;
import com.brareno.server.PlatformServerStandIn;
import com.brareno.ui.PP;
import com.brareno.ui.PPImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README), not a test: runs the game in its Android host, Robolectric, with the
 * log on standard output. Robolectric creates PPApplication as Android does for the process; this
 * starts the platform-server stand-in on loopback, makes the billing stand-in bindable as the Play
 * store would be, launches the launcher, and then, as the game's own code would, points the SDK at
 * the stand-in server and logs in as a shared guest. Surefire runs it only when named; the log goes
 * to standard output with -Drobolectric.logging=stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
	@Test
	public void start() throws Exception {
		PlatformServerStandIn server = new PlatformServerStandIn(0, "");
		// The port actually taken, passed to the SDK below.
		System.out.println("platform server stand-in on 127.0.0.1:" + server.getPort());
		// Installed before the launcher starts, so billing is bindable from the game's first bind.
		BillingHost.install(RuntimeEnvironment.getApplication());
		System.out.println("billing stand-in bound for com.android.vending.billing.InAppBillingService.BIND");
		UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		System.out.println("launched " + game.getClass().getName());

		// Taken after the launcher is up, which is when the game's own code would reach it.
		PP pp = PPImpl.getInstanceIfValid();
		pp.setProperties("{\"target_server\":1,\"develop_env_server_host\":\"http://127.0.0.1\",\"develop_env_server_port\":"
				+ server.getPort() + ",\"develop_env_server_urlprefix\":\"\"}");
		// One-element array so the anonymous callback can hand back its answer.
		final String[] answer = new String[1];
		pp.loginByGuest_share("start", game, new PPCallback() {
			@Override
			public void onSuccess(String json) {
				answer[0] = "guest login: " + json;
			}

			@Override
			public void onError(String json) {
				answer[0] = "guest login failed: " + json;
			}
		});
		// Waits at most about 10 s (1000 × 10 ms), idling the main looper so callbacks posted to
		// it run; on timeout null is printed.
		for (int i = 0; answer[0] == null && i < 1000; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println(answer[0]);
		server.stop();
	}
}
