package com.brareno.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.brareno.base.manager.PPLoggerManager;
import com.brareno.core.ApiCallback;
import com.brareno.core.LogLevel;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.ui.SdkTestBase;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** The core's session, server answers and error paths, with the game started and pointed at the stand-in server. */
public class PPCoreTest extends SdkTestBase {

	/** Runs a core call and answers its result, or the error it failed with. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Object result(Consumer<ApiCallback> call) throws InterruptedException {
		// A one-element array so the anonymous callback can set it; the wait ends once it is
		// non-null.
		final Object[] answer = new Object[1];
		call.accept(new ApiCallback() {
			@Override
			public void onSuccess(Object result) {
				// A null success becomes the string "null" so the wait still ends.
				answer[0] = result == null ? "null" : result;
			}

			@Override
			public void onError(Throwable e) {
				answer[0] = e;
			}
		});
		await(() -> answer[0] != null);
		return answer[0];
	}

	private long memberId(Answer login) throws Exception {
		return new JSONObject(login.ok).getJSONObject("value").getJSONObject("member").getLong("member_id");
	}

	@Test
	public void logoutEndsTheSessionAndTheDeviceKeepsItsGuestMember() throws Exception {
		PPCore core = PPCore.getInstance();
		long member = memberId(loginGuest());
		assertEquals(member, core.getMemberId());
		assertTrue(new JSONObject(core.getJsonLoginResult()).getLong("callTime") > 0);

		pp.logoutWithGooglePlay(game, null);
		await(() -> !pp.isLogin());
		assertEquals(0, core.getMemberId());
		// With the session ended, a call that needs the login fails instead of going through.
		assertTrue(result(cb -> core.setPushAllow(cb, true)) instanceof RequestFailException);

		pp.logoutByProviderSns();
		// The guest member stays with the device, so a fresh guest login answers the same member
		// id.
		assertEquals(member, memberId(loginGuest()));
	}

	@After
	public void restoreTimeout() {
		// pointAt sets a 300 ms timeout; putting it back to 10000 ms keeps later tests from being
		// cut short.
		PPCore.setRequestTimeout(10000);
	}

	private void pointAt(int port) {
		pp.setProperties("{\"develop_env_server_port\":" + port + ",\"develop_env_server_urlprefix\":\"/api\",\"request_timeout\":300}");
	}

	@Test
	public void silentServerTimesOutAndErrorStatusFails() throws Exception {
		PPCore core = PPCore.getInstance();
		// Backlog 1 and never accepted: the connection opens but nothing answers, so the 300 ms
		// timeout fires.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			pointAt(silent.getLocalPort());
			assertTrue(result(cb -> core.request("/x", null, "GET", false, null, cb)) instanceof TimeoutException);
		}

		HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		failing.createContext("/api/x", exchange -> {
			// Status 500 with no body (-1); the core reports the status as resultCode "500".
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		pointAt(failing.getAddress().getPort());
		Object error = result(cb -> core.request("/x", null, "GET", false, null, cb));
		failing.stop(0);
		assertEquals("500", ((RequestFailException) error).resultCode);
	}

	@Test
	public void configuredLogLevelIsTheLevelRead() {
		// Level 3 reads as ERROR: WARN is not loggable and the logger manager uses Log.ERROR.
		pp.setProperties("{\"log_level\":3}");
		assertFalse(PPCore.isLoggable(LogLevel.WARN));
		assertTrue(PPCore.isLoggable(LogLevel.ERROR));
		assertEquals(Log.ERROR, PPLoggerManager.getLogLevel());
	}
}
