package com.brareno.ui.internal.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its purchase JSON, the store's signature of it, and the item
 * type ("inapp" or "subs").
 */
public class Purchase {
    private final String mItemType;
    final String mSku;
    private final String mOrderId;
    private final String mToken;
    private final long mPurchaseTime;
    private final String mOriginalJson;
    private final String mSignature;

    /**
     * Throws JSONException on malformed JSON or when productId or purchaseToken is missing;
     * orderId and purchaseTime are optional and become "" and 0.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        mSku = o.getString("productId");
        mOrderId = o.optString("orderId");
        mToken = o.getString("purchaseToken");
        mPurchaseTime = o.optLong("purchaseTime");
        // Kept verbatim because the store's signature covers this exact text; JSON rebuilt from o
        // need not match it.
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getToken() {
        return mToken;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
