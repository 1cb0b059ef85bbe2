package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.webkit.WebView;

import com.brareno.ui.activity.PPCustomerCenter;
import com.google.android.gms.ads.identifier.AdvertisingIdHost;
import com.google.android.gms.ads.identifier.AdvertisingIdServiceStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowLog;

/** Server requests, contacts, the customer centre, the advertising id and tracking events. */
public class PPImplServiceTest extends SdkTestBase {

	@Test
	public void requestAnswersTheServersJsonOrItsError() throws Exception {
		loginGuest();
		// Stores a value at /notes/1 for the GET below to read back.
		await(call(a -> pp.request("/notes/1", "{\"text\":\"hi\"}", "POST", true, "x0", a)));
		JSONObject ok = new JSONObject(await(call(a -> pp.request("/notes/1", null, "GET", true, "x1", a))).ok);
		assertEquals("/notes/1", ok.getString("path"));
		// extra_info is the caller's tag. It is echoed in answers and errors alike.
		assertEquals("x1", ok.getString("extra_info"));
		assertEquals("hi", ok.getJSONObject("value").getString("text"));

		// Nothing is stored at /notes/2, so the server answers NOT_FOUND.
		JSONObject error = new JSONObject(await(call(a -> pp.request("/notes/2", "{}", "GET", true, "x2", a))).error);
		assertEquals("NOT_FOUND", error.getString("code"));
		assertEquals("x2", error.getString("extra_info"));
	}

	/** The phone numbers of the device's address book. */
	private static class Phones extends BaseCursor {
		/**
		 * Rows are name/number pairs. Only moving, string reads and close are forwarded to the
		 * matrix.
		 */
		private final MatrixCursor rows = new MatrixCursor(new String[] {"name", "number"});

		/**
		 * Names and numbers alternate. An odd count throws ArrayIndexOutOfBoundsException on the
		 * last name.
		 */
		Phones(String... nameAndNumber) {
			for (int i = 0; i < nameAndNumber.length; i += 2) {
				rows.addRow(new Object[] {nameAndNumber[i], nameAndNumber[i + 1]});
			}
		}

		@Override
		public boolean moveToNext() {
			return rows.moveToNext();
		}

		@Override
		public String getString(int column) {
			return rows.getString(column);
		}

		@Override
		public void close() {
			rows.close();
		}
	}

	@Test
	public void exportContactsSendsTheAddressBook() throws Exception {
		loginGuest();
		shadowOf(game.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new Phones("Ann", "010-1111", "Bo", "010-2222"));
		Answer answer = new Answer();
		// The returned count and the server's echoed value must both be 2.
		assertEquals(2, pp.exportContacts(answer));
		assertEquals(2, new JSONObject(await(answer).ok).getInt("value"));
	}

	@Test
	public void customerCentreOpensTheHelpPageGoesBackAndTellsItsClose() throws Exception {
		String memberId = new JSONObject(loginGuest().ok).getJSONObject("value").getJSONObject("member").getString("member_id");
		pp.openCustomerCenter(game);
		Intent intent = shadowOf(game).getNextStartedActivity();
		ActivityController<PPCustomerCenter> centre = Robolectric.buildActivity(PPCustomerCenter.class, intent).setup();
		WebView web = centre.get().findViewById(R.id.pp_customer_webview);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/matrix/www/mobile/help?app_id=0&member_id=" + memberId));
		// user_name is the guest member id plus "_guest".
		assertTrue(url, url.contains("&user_name=" + memberId + "_guest&store_cd=GOOGLEPLAY"));

		// With history to go back to, Back steps the web view back and leaves the screen open.
		shadowOf(web).setCanGoBack(true);
		centre.get().onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(centre.get().isFinishing());
		// Clears earlier log lines so get(0) below is the close message.
		ShadowLog.clear();
		// A url with close=true is taken over. The screen finishes and the delegate is told code
		// 0, value 3.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url + "&close=true"));
		assertTrue(centre.get().isFinishing());
		assertEquals("onViewClose : {\"code\":0,\"value\":3}", ShadowLog.getLogsForTag("PPDelegateNeon").get(0).msg);
	}

	@Test
	@Config(shadows = AdvertisingIdHost.PlayServicesPresent.class)
	public void trackingEventsCarryTheDevicesAdvertisingId() throws Exception {
		AdvertisingIdHost.install(game.getApplication());
		String id = AdvertisingIdServiceStandIn.getId();
		pp.getAdvertisingID();
		// The lookup runs on a worker; its answer lands on the main looper for the next call.
		await(() -> ShadowLog.getLogsForTag("pplus").stream().anyMatch(l -> l.msg.equals("doInBackground: mADID : " + id)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(id, pp.getAdvertisingID());

		// An empty category is only logged as "no category", so only the second event reaches the
		// server.
		pp.logTrackingEvent("", "open");
		pp.logTrackingEvent("install", "open");
		await(() -> ShadowLog.getLogsForTag("pplus").stream().anyMatch(l -> l.msg.startsWith("logTrackingEvent success:")));
		// Reads back the tracking event the server received.
		JSONObject event = new JSONObject(await(call(a -> pp.request("/members/analytics/referrer/ANDROID", null, "GET", false, null, a))).ok)
				.getJSONObject("value");
		assertEquals(id, event.getString("tracking_id"));
		assertEquals(0, event.getInt("app_id"));
		assertEquals("install", event.getString("category"));
		assertEquals("open", event.getString("action"));
		assertTrue(ShadowLog.getLogsForTag("pplus").stream().anyMatch(l -> l.msg.equals("logTrackingEvent no category")));
	}
}
