package com.brareno.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.BillingHost;
import com.brareno.core.PPCallback;
import com.brareno.server.PlatformServerStandIn;
import com.brareno.ui.internal.CallbackManager;
import com.google.firebase.messaging.FirebaseMessaging;
import com.prilevik.game.fantasyworld.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The game as it starts (PPApplication, then the launcher), pointed at the platform-server
 * stand-in on loopback, with the billing stand-in bound as the store would be.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected PlatformServerStandIn server;
	protected UnityPlayerActivity game;
	protected PPImpl pp;

	/** A game callback that keeps its answer. */
	protected static class Answer implements PPCallback {
		public String ok;
		public String error;

		@Override
		public void onSuccess(String json) {
			ok = json;
		}

		@Override
		public void onError(String json) {
			error = json;
		}

		boolean answered() {
			return ok != null || error != null;
		}
	}

	@Before
	public void startGame() throws Exception {
		for (int kind = 0; kind < 3; kind++) {
			CallbackManager.get(kind);
		}
		// Topics and Unity messages are shared across tests. Clearing them keeps each test's
		// checks to its own calls.
		FirebaseMessaging.getInstance().topics.clear();
		UnityPlayer.sent.clear();
		server = new PlatformServerStandIn(0, "");
		// Bound before the launcher starts the SDK, as the store would be.
		BillingHost.install(RuntimeEnvironment.getApplication());
		game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		pp = (PPImpl) PPImpl.getInstanceIfValid();
		pp.setProperties("{\"target_server\":\"DEV\",\"develop_env_server_host\":\"http://127.0.0.1\","
				+ "\"develop_env_server_port\":" + server.getPort() + "}");
	}

	@After
	public void stopServer() throws InterruptedException {
		awaitTokenRegistrations();
		server.stop();
	}

	/**
	 * Waits for the token registrations that logins started, so none answers into the next test
	 * (a server stopped mid-answer gives an empty one).
	 */
	public static void awaitTokenRegistrations() throws InterruptedException {
		// Each "dogcmservice else" line marks a started registration. The wait ends once as many
		// "register token" lines exist.
		await(() -> tokenRegistrations() >= ShadowLog.getLogsForTag("pplus").stream().filter(l -> l.msg.equals("dogcmservice else")).count());
	}

	/** Runs the main looper until the condition holds (server answers come through it). */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Ten-second limit. fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep lets worker threads progress between looper runs.
			Thread.sleep(5);
		}
	}

	protected static Answer await(Answer answer) throws InterruptedException {
		await(answer::answered);
		return answer;
	}

	/** A guest login, and the push-token registration it goes on with (its answer sets topics). */
	protected Answer loginGuest() throws InterruptedException {
		// Counting first lets the wait tell this login's registration from earlier ones.
		long registered = tokenRegistrations();
		Answer answer = await(call(a -> pp.loginByGuest_share("t1", game, a)));
		await(() -> tokenRegistrations() > registered);
		return answer;
	}

	private static long tokenRegistrations() {
		return ShadowLog.getLogsForTag("pplus").stream().filter(l -> l.msg.startsWith("register token")).count();
	}

	protected static Answer call(java.util.function.Consumer<Answer> call) {
		// The answer is returned before the call has answered. Pass it to await to wait for it.
		Answer answer = new Answer();
		call.accept(answer);
		return answer;
	}
}
