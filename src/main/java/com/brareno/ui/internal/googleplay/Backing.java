package com.brareno.ui.internal.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing (v3) through the store's bound billing service. Every listener is
 * answered on the main thread. Results carry the store's response codes or these own codes:
 * -1001 the store could not be reached, -1002 a bad answer, -1005 the user cancelled the purchase,
 * -1008 the purchase screen could not be opened.
 */
public class Backing {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_ERROR = -1008;
    private static final String TAG = "Backing";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    /**
     * The async calls run their work and listener on the main looper, whatever thread started
     * them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    /**
     * Set once connected; null before setup, after a disconnect and after dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public Backing(Context ctx) {
        // Application context, so the service binding is not tied to one activity's lifetime.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Every result passes here, so debug logging covers them all.
     */
    private IabResult result(int response, String message) {
        if (mDebugLog) {
            Log.d(TAG, message + " (response: " + response + ")");
        }
        return new IabResult(response, message);
    }

    /** Binds the store's billing service and checks that it offers billing. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The package is set because an implicit intent cannot bind a service on newer Android
        // versions.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // The connection is kept so dispose can unbind it.
        boolean bound = mContext.bindService(intent, mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    // Billing API version 3 for "inapp"; a null stub counts as billing unavailable
                    // (3).
                    response = mService == null ? response : mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                listener.onIabSetupFinished(result(response, "Setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls then hit a NullPointerException and report -1001.
                mService = null;
            }
        }, Context.BIND_AUTO_CREATE);
        if (!bound) {
            // Posted, so the listener is answered after startSetup returns, not inside it.
            mHandler.post(() -> listener.onIabSetupFinished(result(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.")));
        }
    }

    /** Unbinds the billing service; the helper is not used afterwards. */
    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            // Cleared after unbinding, so a second dispose does nothing.
            mServiceConn = null;
        }
        mService = null;
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    /**
     * Queries the purchases owned (inapp and subs) and, with querySkuDetails, the product details
     * of moreSkus (for Inventory.getSkuDetails).
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        mHandler.post(() -> {
            Inventory inv = new Inventory();
            int response = BILLING_RESPONSE_RESULT_OK;
            try {
                String[] types = {"inapp", "subs"};
                // Stops at the first type whose answer is not OK; "subs" is then not asked.
                for (int t = 0; response == BILLING_RESPONSE_RESULT_OK && t < types.length; t++) {
                    String type = types[t];
                    Bundle owned = mService.getPurchases(3, mContext.getPackageName(), type);
                    // A missing code reads as 0, which is OK.
                    response = owned.getInt("RESPONSE_CODE");
                    List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // A null list with an OK code throws NullPointerException and reports -1001.
                    for (int i = 0; response == 0 && i < data.size(); i++) {
                        Purchase purchase = new Purchase(type, data.get(i), signatures.get(i));
                        // Keyed by sku, so a "subs" purchase with the same sku replaces the
                        // "inapp" one.
                        inv.mPurchaseMap.put(purchase.mSku, purchase);
                    }
                    // Details are asked for each type, so moreSkus is sent for both "inapp" and
                    // "subs".
                    if (querySkuDetails && moreSkus != null && response == 0) {
                        Bundle skus = new Bundle();
                        skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(moreSkus));
                        Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), type, skus);
                        response = details.getInt("RESPONSE_CODE");
                        for (String json : details.getStringArrayList("DETAILS_LIST")) {
                            // A detail without productId makes the whole query -1002.
                            inv.mSkuMap.put(new JSONObject(json).getString("productId"), json);
                        }
                    }
                }
            } catch (RemoteException | NullPointerException e) {
                // NullPointerException covers a missing service (mService null) and missing lists.
                response = IABHELPER_REMOTE_EXCEPTION;
            } catch (JSONException e) {
                response = IABHELPER_BAD_RESPONSE;
            }
            // inv holds whatever was read before a failure.
            listener.onQueryInventoryFinished(result(response, "Inventory"), inv);
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, "inapp", requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, "subs", requestCode, listener, extraData);
    }

    /** Opens the store's purchase screen; its result must come back through handleActivityResult. */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            // extraData is the developer payload that the store returns inside the purchase data.
            Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
            int response = buy.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(result(response, "Unable to buy item"), null);
                return;
            }
            // This state is kept only after the store accepts the request, for
            // handleActivityResult to use.
            mRequestCode = requestCode;
            mPurchasingItemType = itemType;
            mPurchaseListener = listener;
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // The result comes back to the activity's onActivityResult with requestCode, which
            // must pass it to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | NullPointerException e) {
            // Also reached when the service is missing or the answer has no BUY_INTENT.
            listener.onIabPurchaseFinished(result(IABHELPER_REMOTE_EXCEPTION, "Billing service not reachable"), null);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so that a stray result for this request is ignored.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(result(IABHELPER_UNKNOWN_ERROR, "Failed to send intent."), null);
        }
    }

    /** Ends a purchase flow with the purchase screen's result; false when it is not its request. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only one flow is tracked. Another request code, or a flow already answered, is not
        // handled.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before answering, so a second result for the same flow is not delivered.
        mPurchaseListener = null;
        // RESULT_CANCELED wins over any code in data; a missing RESPONSE_CODE extra counts as OK
        // (0).
        int response = resultCode == Activity.RESULT_CANCELED ? IABHELPER_USER_CANCELLED
                : data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        Purchase purchase = null;
        try {
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // An error while building the Purchase turns the result into -1002 with no
                // purchase.
                purchase = new Purchase(mPurchasingItemType, data.getStringExtra("INAPP_PURCHASE_DATA"),
                        data.getStringExtra("INAPP_DATA_SIGNATURE"));
            }
        } catch (JSONException | NullPointerException e) {
            response = IABHELPER_BAD_RESPONSE;
        }
        listener.onIabPurchaseFinished(result(response, "Purchase"), purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mHandler.post(() -> {
            int response;
            try {
                // The purchase's token names what is consumed; the store's code is passed on
                // unchanged.
                response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
            } catch (RemoteException | NullPointerException e) {
                response = IABHELPER_REMOTE_EXCEPTION;
            }
            // The listener gets the purchase back even when consuming failed.
            listener.onConsumeFinished(purchase, result(response, "Consume"));
        });
    }
}
