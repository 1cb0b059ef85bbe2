package com.brareno.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brareno.base.manager.PPLoggerManager;

import com.brareno.core.ApiCallback;
import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.model.RegisterTokenResult;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Member;
import com.brareno.core.model.purchase.GoogleIAPRequest;
import com.brareno.core.model.purchase.GoogleIAPResult;
import com.brareno.google.android.gcm.GCMRegistrar;
import com.brareno.server.PlatformServerStandIn;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PPCoreTest {
	private PlatformServerStandIn server;
	private PPCore core;

	@Before
	public void setUp() throws Exception {
		server = new PlatformServerStandIn(0, "/api");
		PPCore.init(RuntimeEnvironment.getApplication(), config(server.getPort()), new Handler(Looper.getMainLooper()), null);
		core = PPCore.getInstance();
		PPCore.setRequestTimeout(5000);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** DEV with the develop_env settings, as PPImpl.setPropertiesToCore makes it. */
	private static PPConfig config(int port) {
		PPConfig.OptionalConfig op = new PPConfig.OptionalConfig();
		op.developEnvServerHost = "127.0.0.1";
		op.developEnvServerPort = port;
		op.developEnvUrlPrefix = "/api";
		return new PPConfig(7, "key", "secret", PPConfig.ApiServer.DEV, false, op);
	}

	/** Runs a call and answers its result, or the error it failed with; answers come on the main looper. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Object await(Consumer<ApiCallback> call) throws InterruptedException {
		final Object[] answer = new Object[1];
		call.accept(new ApiCallback() {
			@Override
			public void onSuccess(Object result) {
				answer[0] = result == null ? "null" : result;
			}

			@Override
			public void onError(Throwable e) {
				answer[0] = e;
			}
		});
		for (int i = 0; answer[0] == null && i < 1000; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return answer[0];
	}

	@Test
	public void configuredLogLevelIsTheLevelRead() {
		PPConfig config = config(1);
		config.optionalConfig.logLevel = LogLevel.ERROR;
		core.setConfig(config);
		assertFalse(PPCore.isLoggable(LogLevel.WARN));
		assertTrue(PPCore.isLoggable(LogLevel.ERROR));
		assertEquals(Log.ERROR, PPLoggerManager.getLogLevel());
	}

	private Member guestLogin() throws InterruptedException {
		return (Member) await(cb -> core.loginByGuest_share(cb, "1.8", true, true, false, false, "t1"));
	}

	@Test
	public void guestLoginFindsSameMemberAndLogoutClearsSession() throws Exception {
		Member first = guestLogin();
		JSONObject login = new JSONObject(core.getJsonLoginResult());
		assertEquals(first.getMemberId(), login.getJSONObject("member").getLong("member_id"));
		assertEquals(first.getNickname(), login.getJSONObject("member").getString("nickname"));
		assertTrue(login.getLong("callTime") > 0);
		assertEquals(first.getMemberId(), guestLogin().getMemberId());
		assertTrue(core.isLoggedIn());

		assertEquals(true, await(cb -> core.logoutWithGooglePlay(cb)));
		assertFalse(core.isLoggedIn());
		assertEquals(0, core.getMemerId());
		assertTrue(await(cb -> core.setPushAllow(cb, true)) instanceof RequestFailException);
	}

	@Test
	public void providerLoginFindsMemberBySnsUser() throws Exception {
		Member a = (Member) await(cb -> core.loginByProviderSns(cb, "1.8", "googleplay", "tok", "user1", null, true, true, false, false, "t"));
		Member again = (Member) await(cb -> core.loginByProviderSns(cb, "1.8", "googleplay", "tok2", "user1", null, true, true, false, false, "t"));
		Member other = (Member) await(cb -> core.loginByProviderSns(cb, "1.8", "googleplay", "tok", "user2", null, true, true, false, false, "t"));
		assertEquals("googleplay", a.getRegPath());
		assertEquals(a.getMemberId(), again.getMemberId());
		assertNotEquals(a.getMemberId(), other.getMemberId());
		assertNotEquals(a.getMemberId(), guestLogin().getMemberId());
	}

	@Test
	public void oldMemberCheckNeedsTheRightPassword() throws Exception {
		server.addOldMember("old@example.com", "secret");
		assertTrue(await(cb -> core.checkOldMember(cb, "old@example.com", "wrong")) instanceof RequestFailException);
		assertTrue(await(cb -> core.checkOldMember(cb, "nobody@example.com", "secret")) instanceof RequestFailException);
		assertEquals("old@example.com", new JSONObject((String) await(cb -> core.checkOldMember(cb, "old@example.com", "secret")))
				.getString("member_id"));
	}

	@Test
	public void pushTokenRegistrationFollowsFlagsAndPushGroup() throws Exception {
		guestLogin();
		assertEquals(true, await(cb -> core.setAdvertisePolicy(true, false, cb)));
		RegisterTokenResult result = (RegisterTokenResult) await(cb -> core.registerGCM("fcm-1", "", true, cb));
		assertTrue(result.isRegister());
		assertTrue(result.isC2dmNotificationYn());
		assertEquals(Arrays.asList("AOS_AD"), Arrays.asList(result.getSubscription()));
		assertEquals(Arrays.asList("AOS_NG"), Arrays.asList(result.getUnsubscription()));
		assertEquals("fcm-1", GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()));

		await(cb -> core.setpushgroup(cb, core.getAccessToken(), "kr", "group-a"));
		assertEquals("group-a", ((JSONObject) await(cb -> core.getpushgroup(cb, core.getAccessToken()))).getString("push_group"));
		await(cb -> core.setPushAllow(cb, false));
		result = (RegisterTokenResult) await(cb -> core.registerGCM("fcm-2", "fcm-1", true, cb));
		assertFalse(result.isC2dmNotificationYn());
		assertEquals(Arrays.asList("group-a"), Arrays.asList(result.getSubscription()));
		assertEquals(Arrays.asList("AOS_AD", "AOS_NG"), Arrays.asList(result.getUnsubscription()));
	}

	@Test
	public void requestAnswersAndFailsOnUnknownPathSlowOrBrokenServer() throws Exception {
		await(cb -> core.request("/game/save", Util.newMap("level", 3), "POST", false, null, cb));
		assertEquals(3, new JSONObject((String) await(cb -> core.request("/game/save", null, "GET", false, null, cb))).getInt("level"));
		assertTrue(await(cb -> core.request("/no/such/path", null, "GET", false, null, cb)) instanceof RequestFailException);

		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			core.setConfig(config(silent.getLocalPort()));
			PPCore.setRequestTimeout(300);
			assertTrue(await(cb -> core.request("/x", null, "GET", false, null, cb)) instanceof TimeoutException);
		}

		HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		failing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		core.setConfig(config(failing.getAddress().getPort()));
		Object error = await(cb -> core.request("/x", null, "GET", false, null, cb));
		failing.stop(0);
		assertEquals("500", ((RequestFailException) error).resultCode);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void unpaidOrderIsNotVerified() throws Exception {
		guestLogin();
		server.addProduct("gem10", "CONSUMABLE");
		assertTrue(await(cb -> core.getGoogleIAPRequestInfoV3("unknown", "tx0", null, cb)) instanceof RequestFailException);
		String payload = ((GoogleIAPRequest) await(cb -> core.getGoogleIAPRequestInfoV3("gem10", "tx1",
				"up", cb))).getDeveloperPayload();
		String purchase = new JSONObject().put("orderId", "GPA.1").put("productId", "gem10").put("developerPayload", payload)
				.put("purchaseToken", "t").toString();
		String orders = new JSONObject().put("orders", new JSONArray().put(new JSONObject().put("purchase_data", purchase)
				.put("signature", ""))).toString();
		List<GoogleIAPResult> results = (List<GoogleIAPResult>) await(cb -> core.registerProductOfGooglePlayMarketV3("t", orders, cb));
		assertFalse(results.get(0).getResult());
		assertTrue(await(cb -> core.finishPurchase("no-such-pay-id", cb)) instanceof RequestFailException);
	}
}
