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
import com.brareno.core.internal.model.RegisterTokenResult;
import com.brareno.core.model.purchase.GoogleIAPRequest;
import com.brareno.core.model.purchase.GoogleIAPResult;
import com.brareno.ui.SdkTestBase;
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
import org.junit.Test;

/** The core's session, server answers and error paths, with the game started and pointed at the stand-in server. */
public class PPCoreTest extends SdkTestBase {

	/** Runs a core call and answers its result, or the error it failed with. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Object result(Consumer<ApiCallback> call) throws InterruptedException {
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
		assertEquals(member, core.getMemerId());
		assertTrue(new JSONObject(core.getJsonLoginResult()).getLong("callTime") > 0);

		pp.logoutWithGooglePlay(game, null);
		await(() -> !pp.isLogin());
		assertEquals(0, core.getMemerId());
		assertTrue(result(cb -> core.setPushAllow(cb, true)) instanceof RequestFailException);

		pp.logoutByProviderSns();
		assertEquals(member, memberId(loginGuest()));
	}

	@Test
	public void tokenRegistrationAnswersTheMembersPushFlagAndTopics() throws Exception {
		PPCore core = PPCore.getInstance();
		loginGuest();
		assertEquals(true, result(cb -> core.setAdvertisePolicy(true, false, cb)));
		RegisterTokenResult registered = (RegisterTokenResult) result(cb -> core.registerGCM("fcm-1", "", true, cb));
		assertTrue(registered.isRegister() && registered.isC2dmNotificationYn());
		assertEquals(Arrays.asList("AOS_AD"), Arrays.asList(registered.getSubscription()));
		assertEquals(Arrays.asList("AOS_NG"), Arrays.asList(registered.getUnsubscription()));

		result(cb -> core.setpushgroup(cb, core.getAccessToken(), "kr", "group-a"));
		result(cb -> core.setPushAllow(cb, false));
		registered = (RegisterTokenResult) result(cb -> core.registerGCM("fcm-2", "fcm-1", true, cb));
		assertFalse(registered.isC2dmNotificationYn());
		assertEquals(Arrays.asList("group-a"), Arrays.asList(registered.getSubscription()));
		assertEquals(Arrays.asList("AOS_AD", "AOS_NG"), Arrays.asList(registered.getUnsubscription()));
	}

	@After
	public void restoreTimeout() {
		PPCore.setRequestTimeout(10000);
	}

	private void pointAt(int port) {
		pp.setProperties("{\"develop_env_server_port\":" + port + ",\"develop_env_server_urlprefix\":\"/api\",\"request_timeout\":300}");
	}

	@Test
	public void silentServerTimesOutAndErrorStatusFails() throws Exception {
		PPCore core = PPCore.getInstance();
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			pointAt(silent.getLocalPort());
			assertTrue(result(cb -> core.request("/x", null, "GET", false, null, cb)) instanceof TimeoutException);
		}

		HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		failing.createContext("/api/x", exchange -> {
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
	@SuppressWarnings("unchecked")
	public void onlyIssuedProductsGetAPayloadAndUnpaidOrdersAreNotVerified() throws Exception {
		PPCore core = PPCore.getInstance();
		loginGuest();
		server.addProduct("gem10", "CONSUMABLE");
		assertTrue(result(cb -> core.getGoogleIAPRequestInfoV3("unknown", "tx0", null, cb)) instanceof RequestFailException);
		GoogleIAPRequest request = (GoogleIAPRequest) result(cb -> core.getGoogleIAPRequestInfoV3("gem10", "tx1", "up", cb));
		assertEquals("CONSUMABLE", request.getUseType());

		String purchase = new JSONObject().put("orderId", "GPA.1").put("productId", "gem10")
				.put("developerPayload", request.getDeveloperPayload()).put("purchaseToken", "t").toString();
		String orders = new JSONObject().put("orders", new JSONArray().put(new JSONObject().put("purchase_data", purchase)
				.put("signature", ""))).toString();
		List<GoogleIAPResult> results = (List<GoogleIAPResult>) result(cb -> core.registerProductOfGooglePlayMarketV3("t", orders, cb));
		assertFalse(results.get(0).getResult());
		assertTrue(result(cb -> core.finishPurchase("no-such-pay-id", cb)) instanceof RequestFailException);
	}

	@Test
	public void configuredLogLevelIsTheLevelRead() {
		pp.setProperties("{\"log_level\":3}");
		assertFalse(PPCore.isLoggable(LogLevel.WARN));
		assertTrue(PPCore.isLoggable(LogLevel.ERROR));
		assertEquals(Log.ERROR, PPLoggerManager.getLogLevel());
	}
}
