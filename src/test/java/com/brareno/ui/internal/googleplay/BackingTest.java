package com.brareno.ui.internal.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingHost;
import com.android.vending.billing.BillingServiceStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BackingTest {
    private final Object[] answer = new Object[2];
    private Activity activity;
    private Backing backing;

    /** The caller's activity, passing purchase results to Backing as PPPurchaseGoogleplayInputActivity does. */
    public static class Caller extends Activity {
        Backing helper;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            helper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Before
    public void setUp() {
        BillingHost.install(RuntimeEnvironment.getApplication());
        BillingServiceStandIn.addProduct("gem_100", "inapp", "$0.99", "USD");
        BillingServiceStandIn.addProduct("vip_month", "subs", "$4.99", "USD");
        activity = Robolectric.buildActivity(Caller.class).setup().get();
        backing = ((Caller) activity).helper = new Backing(activity);
    }

    private IabResult setup() {
        backing.startSetup(result -> answer[0] = result);
        shadowOf(Looper.getMainLooper()).idle();
        return (IabResult) answer[0];
    }

    private Inventory inventory(boolean details, String... skus) {
        backing.queryInventoryAsync(details, Arrays.asList(skus), (result, inv) -> {
            assertTrue(result.toString(), result.isSuccess());
            answer[1] = inv;
        });
        shadowOf(Looper.getMainLooper()).idle();
        return (Inventory) answer[1];
    }

    private Purchase buy(String sku, boolean subscription) {
        Backing.OnIabPurchaseFinishedListener listener = (result, info) -> {
            answer[0] = result;
            answer[1] = info;
        };
        if (subscription) {
            backing.launchSubscriptionPurchaseFlow(activity, sku, 100, listener, "payload");
        } else {
            backing.launchPurchaseFlow(activity, sku, 100, listener, "payload");
        }
        BillingHost.answerPurchase(activity);
        return (Purchase) answer[1];
    }

    @Test
    public void setupAnswersOkOrBillingUnavailable() {
        assertTrue(setup().isSuccess());
        BillingServiceStandIn.setSupported(false);
        assertEquals(3, setup().getResponse());
    }

    @Test
    public void unpaidPurchaseIsCancelledAndNothingOwned() {
        setup();
        assertNull(buy("gem_100", false));
        assertEquals(-1005, ((IabResult) answer[0]).getResponse());
        assertTrue(inventory(false).getAllPurchases().isEmpty());
    }

    @Test
    public void paidPurchaseIsOwnedUntilConsumed() throws Exception {
        setup();
        BillingServiceStandIn.payNext();
        Purchase purchase = buy("gem_100", false);
        assertTrue(((IabResult) answer[0]).isSuccess());
        assertEquals("inapp", purchase.getItemType());
        assertEquals(purchase.getOrderId(), new JSONObject(purchase.getOriginalJson()).getString("orderId"));
        assertEquals("payload", new JSONObject(purchase.getOriginalJson()).getString("developerPayload"));
        assertTrue(BillingServiceStandIn.isPaidOrder(purchase.getOrderId()));
        assertEquals("", purchase.getSignature());
        assertEquals(purchase.getToken(), inventory(false).getPurchase("gem_100").getToken());
        backing.launchPurchaseFlow(activity, "gem_100", 100, (result, info) -> answer[0] = result, "payload");
        assertEquals(7, ((IabResult) answer[0]).getResponse());

        backing.consumeAsync(purchase, (p, result) -> answer[0] = result);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((IabResult) answer[0]).isSuccess());
        assertTrue(inventory(false).getAllPurchases().isEmpty());
    }

    @Test
    public void subscriptionComesBackAsSubs() {
        setup();
        BillingServiceStandIn.payNext();
        assertEquals("subs", buy("vip_month", true).getItemType());
        assertEquals("subs", inventory(false).getPurchase("vip_month").getItemType());
    }

    @Test
    public void productDetailsForListOfIds() throws Exception {
        setup();
        Inventory inv = inventory(true, "gem_100", "vip_month", "unknown");
        assertEquals("$0.99", new JSONObject(inv.getSkuDetails("gem_100")).getString("price"));
        assertEquals("subs", new JSONObject(inv.getSkuDetails("vip_month")).getString("type"));
        assertNull(inv.getSkuDetails("unknown"));
    }
}
