package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

/**
 * The host's part for the billing stand-in, as Android does it with the Play store installed:
 * serves BillingServiceStandIn under the store's bind intent, and carries a purchase screen's
 * result back to the activity that opened it.
 */
public final class BillingHost {
    private BillingHost() {
    }

    /** Makes a fresh (empty, unpaid) billing stand-in bindable under the store's intent. */
    public static void install(Application app) {
        // Clearing first keeps products and purchases from an earlier test out of this one.
        BillingServiceStandIn.clear();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        BillingServiceStandIn service = Robolectric.buildService(BillingServiceStandIn.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), service.onBind(bind));
    }

    /** Marks the next purchase as paid. */
    public static void payNext() {
        BillingServiceStandIn.payNext();
    }

    /** Whether the store offers billing at all. */
    public static void setSupported(boolean isSupported) {
        BillingServiceStandIn.setSupported(isSupported);
    }

    /** Runs the store's purchase screen that caller's purchase flow opened and returns its result to caller. */
    public static void answerPurchase(Activity caller) {
        // The purchase flow started an intent sender for a result; the caller's onActivityResult
        // expects that request code.
        int requestCode = shadowOf(caller).getLastIntentSenderRequest().requestCode;
        Intent screen = shadowOf(caller.getApplication()).getNextStartedActivity();
        // Building the screen runs it at once; its result code and intent are read back without
        // showing anything.
        Activity store = Robolectric.buildActivity(BillingServiceStandIn.PurchaseScreen.class, screen).create().get();
        shadowOf(caller).callOnActivityResult(requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
    }
}
