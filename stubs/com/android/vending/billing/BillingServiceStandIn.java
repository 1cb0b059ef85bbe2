package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Google Play billing service (package com.android.vending, bound with
 * "com.android.vending.billing.InAppBillingService.BIND") that Backing talks to. Not the store: a
 * catalogue of products its caller fills, the purchases owned per item type, consume. It answers
 * unpaid: its purchase screen ({@link PurchaseScreen}) ends cancelled by the user and nothing is
 * owned, unless a test's own call to {@link #payNext()} (package-private: tests reach it through
 * BillingHost) marks the next purchase as paid; only such orders pass {@link #isPaidOrder(String)}.
 * It makes no signatures (the signature is empty).
 * The app never creates it: the host provides it under the store's bind intent.
 */
public class BillingServiceStandIn extends Service {
    private static final Map<String, JSONObject> catalogue = new HashMap<>();
    private static final Map<String, Map<String, JSONObject>> owned = new HashMap<>();
    private static final Set<String> paidOrders = Collections.synchronizedSet(new HashSet<String>());
    private static boolean supported = true;
    private static boolean payNext;

    /** Empties the store: no products, nothing owned or paid, billing supported. */
    public static void clear() {
        catalogue.clear();
        owned.clear();
        paidOrders.clear();
        supported = true;
        payNext = false;
    }

    /** Adds a product of type "inapp" or "subs" with its display price and currency code. */
    public static void addProduct(String sku, String type, String price, String currency) {
        try {
            // Details hold no description or price_amount_micros, both of which the Play store's
            // SKU details carry.
            catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
                    .put("price_currency_code", currency).put("title", sku));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Whether the store offers billing at all (false: every call answers 3, billing unavailable). */
    static void setSupported(boolean isSupported) {
        supported = isSupported;
    }

    /** Marks the next purchase as paid (a test's own call; nothing else pays). */
    static void payNext() {
        payNext = true;
    }

    public static boolean isPaidOrder(String orderId) {
        return paidOrders.contains(orderId);
    }

    private static Map<String, JSONObject> owned(String type) {
        if (!owned.containsKey(type)) {
            owned.put(type, new HashMap<String, JSONObject>());
        }
        return owned.get(type);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return supported ? 0 : 3;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<>();
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    JSONObject product = catalogue.get(sku);
                    if (product != null && type.equals(product.optString("type"))) {
                        details.add(product.toString());
                    }
                }
                Bundle bundle = response(supported ? 0 : 3);
                bundle.putStringArrayList("DETAILS_LIST", details);
                return bundle;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                JSONObject product = catalogue.get(sku);
                int code = !supported ? 3 : product == null || !type.equals(product.optString("type")) ? 4 : owned(type).containsKey(sku) ? 7 : 0;
                Bundle bundle = response(code);
                if (code == 0) {
                    Intent screen = new Intent(BillingServiceStandIn.this, PurchaseScreen.class).putExtra("packageName", packageName)
                            .putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload);
                    bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingServiceStandIn.this, 0, screen,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
                return bundle;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type) {
                ArrayList<String> data = new ArrayList<>();
                for (JSONObject purchase : owned(type).values()) {
                    data.add(purchase.toString());
                }
                Bundle bundle = response(supported ? 0 : 3);
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                // No INAPP_PURCHASE_ITEM_LIST or INAPP_CONTINUATION_TOKEN is returned, unlike the
                // Play store's v3 getPurchases.
                bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.nCopies(data.size(), "")));
                return bundle;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                for (Map.Entry<String, JSONObject> entry : owned("inapp").entrySet()) {
                    if (entry.getValue().optString("purchaseToken").equals(purchaseToken)) {
                        owned("inapp").remove(entry.getKey());
                        return 0;
                    }
                }
                return supported ? 8 : 3;
            }
        };
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    /**
     * The store's purchase screen that a buy intent opens. Unpaid, it ends cancelled by the user;
     * after payNext() it records the purchase as owned and paid and returns its JSON.
     */
    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent in = getIntent();
            if (!payNext) {
                setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
                finish();
                return;
            }
            payNext = false;
            String orderId = "GPA." + UUID.randomUUID();
            JSONObject purchase;
            try {
                purchase = new JSONObject().put("orderId", orderId).put("packageName", in.getStringExtra("packageName"))
                        .put("productId", in.getStringExtra("sku")).put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0).put("developerPayload", in.getStringExtra("developerPayload"))
                        .put("purchaseToken", UUID.randomUUID().toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            owned(in.getStringExtra("type")).put(in.getStringExtra("sku"), purchase);
            paidOrders.add(orderId);
            setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                    .putExtra("INAPP_DATA_SIGNATURE", ""));
            finish();
        }
    }
}
