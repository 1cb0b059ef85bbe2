package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.android.vending.billing.BillingHost;
import com.android.vending.billing.BillingServiceStandIn;
import com.brareno.ui.activity.PPPurchaseActivity;
import com.brareno.ui.activity.PPPurchaseGoogleplayInputActivity;
import com.brareno.ui.activity.PPPurchasePopActivity;
import com.brareno.ui.internal.googleplay.Backing;
import com.unity3d.player.UnityPlayer;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Google Play purchases through the SDK's purchase screens, the store stand-in and the server. */
public class PPImplPurchaseTest extends SdkTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void openShop() throws Exception {
		BillingServiceStandIn.addProduct("gem_100", "inapp", "$0.99", "USD");
		server.addProduct("gem_100", "CONSUMABLE");
		loginGuest();
	}

	private Activity open(Class<? extends Activity> type) {
		// Screens are only started, not shown; this takes the next started intent and builds it,
		// failing if another screen came first.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Buys gem_100 as the game does, up to the store's purchase screen. */
	private Activity startPurchase() throws Exception {
		pp.purchase(game, "gem_100");
		open(PPPurchaseActivity.class);
		return open(PPPurchaseGoogleplayInputActivity.class);
	}

	/** Buys gem_100, paying or not, with the server at port when the store answers. */
	private Activity buy(boolean pay, int port) throws Exception {
		Activity input = startPurchase();
		// The store can answer only after the input screen has asked it for the intent sender.
		await(() -> shadowOf(input).getLastIntentSenderRequest() != null);
		if (pay) {
			// Paying before the answer makes the screen's result a paid purchase.
			BillingHost.payNext();
		}
		// The port is set just before the store answers, so verification goes to that port.
		pointAt(port);
		BillingHost.answerPurchase(input);
		return input;
	}

	private boolean owned() throws Exception {
		Backing store = new Backing(app);
		Boolean[] owned = {null};
		store.startSetup(r -> store.queryInventoryAsync(false, (q, inventory) -> owned[0] = inventory.getPurchase("gem_100") != null));
		await(() -> owned[0] != null);
		return owned[0];
	}

	private void pointAt(int port) {
		pp.setProperties("{\"develop_env_server_port\":" + port + "}");
	}

	private String unity(int index, String method) throws Exception {
		await(() -> UnityPlayer.sent.size() > index);
		assertEquals("GameStore", UnityPlayer.sent.get(index)[0]);
		assertEquals(method, UnityPlayer.sent.get(index)[1]);
		return UnityPlayer.sent.get(index)[2];
	}

	private boolean delegateLogged(String prefix) {
		return ShadowLog.getLogsForTag("PPDelegateNeon").stream().anyMatch(l -> l.msg.startsWith(prefix));
	}

	@Test
	public void unpaidPurchaseFails() throws Exception {
		Activity input = buy(false, server.getPort());
		// An unpaid purchase sends OnFailed to Unity with an empty message.
		assertEquals("", unity(0, "OnFailed"));
		assertTrue(delegateLogged("[onPurchaseFail]"));
		assertTrue(input.isFinishing());
	}

	@Test
	public void paidPurchaseVerifiesAndFinishPurchaseConsumesIt() throws Exception {
		buy(true, server.getPort());
		JSONObject value = new JSONObject(unity(0, "OnQuery")).getJSONObject("value");
		assertEquals("gem_100", value.getString("product_id"));
		String payId = value.getString("pay_id");

		assertTrue(owned());
		pp.finishPurchase(value.getString("order_id"), payId);
		// Consumption finishes later; polls up to 100 times before requiring the item to be gone.
		for (int i = 0; i < 100 && owned(); i++) {
			Thread.sleep(10);
		}
		assertFalse(owned());
		Answer again = await(call(a -> pp.request("/payment/finish", "{\"pay_id\":\"" + payId + "\"}", "POST", true, null, a)));
		// The server refuses to finish the same pay_id twice.
		assertEquals("ALREADY_FINISHED", new JSONObject(again.error).getString("code"));
	}

	@Test
	public void unverifiedItemStopsANewPurchaseUntilTheRetryAppliesIt() throws Exception {
		// A port bound and then closed, so nothing is listening and the paid item stays
		// unverified.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		buy(true, closed.getLocalPort());
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(PPPurchasePopActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		pointAt(server.getPort());

		// A new purchase while an unverified item is pending shows the not-effectuated dialog and
		// fails.
		startPurchase();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.pp_googleplay_iab_not_effectuate), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		unity(0, "OnFailed");

		ShadowLog.clear();
		// The retry, now against the running server, verifies the kept item and sends OnQuery as
		// Unity's second message.
		pp.retryUnfinishedPurchase(null);
		assertEquals("gem_100", new JSONObject(unity(1, "OnQuery")).getJSONObject("value").getString("product_id"));
		await(() -> delegateLogged("[onRetryUnfinishedPurchaseEnd]"));
		assertTrue(delegateLogged("[onRetryUnfinishedPurchaseStart]") && delegateLogged("[onRetryPurchase]"));

		Answer applied = await(call(pp::retryUnfinishedPurchase));
		// Nothing is left to retry, so a second retry answers an empty list.
		assertEquals(0, new JSONArray(new JSONObject(applied.ok).get("value").toString()).length());
	}
}
