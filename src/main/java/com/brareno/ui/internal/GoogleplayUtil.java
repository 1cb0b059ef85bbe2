/*
 * Clears pending Google Play in-app purchases by chaining the Backing billing helper with the
 * PPCore server client. finishPurchase tells the server a payId is complete, then sets up billing,
 * queries owned items and consumes the one that matches an order ID or a stored purchase token.
 * The two retryUnfinishedTransaction methods collect every owned purchase and send them to the
 * server as an "orders" JSON batch. For each purchase the server accepts, they record its token
 * per payId in purchaseTokenMap and report it through a delegate or a callback. Each flow runs as
 * nested asynchronous steps: billing setup, then inventory query, then a server call or
 * consumption.
 */
package com.brareno.ui.internal;

import android.text.TextUtils;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPCallback;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.model.purchase.GoogleIAPResult;
import com.brareno.ui.internal.googleplay.Backing;
import com.brareno.ui.internal.googleplay.IabResult;
import com.brareno.ui.internal.googleplay.Inventory;
import com.brareno.ui.internal.googleplay.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleplayUtil {
    private static final String TAG_FINISH = "pplus_gg_finish";
    private static final String TAG_RETRY = "pplus_gg_retry";
    // key:payId, value:purchaseToken
    public static final Map<String,String> purchaseTokenMap = new HashMap<String,String>();

    /**
     * The server notification and Google consumption run independently: the server call is fired
     * without waiting, and consumption proceeds whether or not payId is null. A purchase matches
     * when its order ID equals purchaseId, or when the token that a retry stored in
     * purchaseTokenMap under payId equals its token. Only the first match is consumed, and its map
     * entry is removed.
     */
    public static void finishPurchase(final String purchaseId, final String payId) {
        PPLog.d(TAG_FINISH, "[finishPurchase] purchaseId:" + purchaseId + ",payId:" + payId);
        final PPCore ppCore = PPCore.getInstance();
        // With no core instance there is no context for the billing helper, so neither the server
        // call nor consumption happens.
        if (ppCore == null) {
            PPLog.e(TAG_FINISH, "ppCore is null");
            return;
        }

        // A null payId skips only the server step; the Google consume path below still runs using
        // purchaseId alone.
        if (payId != null) {
            //pp 는 payId 로, 구글은 purchaseToken 으로 처리
            PPCore.getInstance().finishPurchase(payId,
                    new ApiCallbackAdapter<Boolean>() {
                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            PPLog.d(TAG_FINISH, "finishPurchase error! pay_id:" + payId);
                        }

                        @Override
                        public void onSuccess(Boolean result) {
                            super.onSuccess(result);
                            PPLog.d(TAG_FINISH, "finishPurchase success! pay_id:" + payId);
                        }
                    });
        }

        // A new billing helper is created per call. Its setup must succeed before
        // queryInventoryAsync may be used, which is why the query is nested inside the setup
        // listener.
        final Backing mHelperUtil = new Backing(ppCore.getCtx());
        PPLog.d(TAG_FINISH, "IabHelper :::::::::: " + mHelperUtil);
        //1.구글 빌링 초기화
        mHelperUtil.startSetup(new Backing.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                PPLog.d(TAG_FINISH, "startSetup onIabSetupFinished : " + result);
                // On setup failure the flow only logs and stops, so nothing is consumed and the
                // map entry is kept.
                if (!result.isSuccess()) {
                    PPLog.e(TAG_FINISH, "startSetup error : " + result);
                    return;
                }
                //2.구글 서버 아이템 조회
                mHelperUtil.queryInventoryAsync(false, new Backing.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result,
                                                         Inventory inv) {
                        if (result.isSuccess()) {
                            PPLog.d(TAG_FINISH, "queryInventoryAsync size : " + inv.getAllPurchases().size());
                            boolean isFind = false;
                            for (Purchase p : inv.getAllPurchases()) {
                                // Only one-time in-app items are consumption candidates; other
                                // item types are passed over.
                                if (!p.getItemType().equals("inapp")) {
                                    continue;
                                }
                                //orderId 또는 payId 에 저장된 purchaseToken 으로 일치 여부 확인
                                String purchaseToken = purchaseTokenMap.get(payId);
                                // The isEmpty check keeps a missing token from ever matching.
                                // Example: with purchaseId "A", a purchase whose order ID is "B"
                                // but whose token equals the "t1" stored for payId still matches,
                                // through the token.
                                if (p.getOrderId().equals(purchaseId) || (!TextUtils.isEmpty(purchaseToken) && purchaseToken.equals(p.getToken()))) {
                                    // The entry is removed before consumption starts, so it is
                                    // gone even if consumeAsync later reports failure.
                                    purchaseTokenMap.remove(payId);

                                    //3.구글 서버 아이템 소모성아이템 삭제
                                    mHelperUtil.consumeAsync(p, new Backing.OnConsumeFinishedListener() {
                                        @Override
                                        public void onConsumeFinished(
                                                Purchase purchase, IabResult result) {
                                            if (!result.isSuccess()) {
                                                PPLog.d(TAG_FINISH, "consumeAsync error : " + result);
                                                return;
                                            }
                                            PPLog.d(TAG_FINISH, "consumeAsync success. purchase process termination.");
                                        }
                                    });
                                    // Together with the break, this means at most one purchase is
                                    // consumed per call. isFind only decides whether the not-found
                                    // message is logged.
                                    isFind = true;
                                    break;
                                }
                            }
                            if (!isFind) {
                                PPLog.d(TAG_FINISH, "queryInventoryAsync not find.");
                            }
                        } else {
                            PPLog.e(TAG_FINISH, "queryInventoryAsync error : " + result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Each exit path, whether early failure, empty inventory, JSON error, server error or success,
     * calls Utility.callDelegateOnRetryUnfinishedPurchaseEnd. The delegate therefore learns that
     * the retry ended no matter where the chain stops.
     */
    public static void retryUnfinishedTransaction() {
        PPLog.d(TAG_RETRY, "[retryUnfinishedTransaction]");
        final PPCore ppCore = PPCore.getInstance();
        if (ppCore == null) {
            PPLog.e(TAG_RETRY, "ppCore or ppImpl is null");
            Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
            return;
        }

        // As in finishPurchase, the inventory query waits inside the setup listener, because the
        // helper cannot be queried before setup succeeds.
        final Backing mHelperUtil = new Backing(ppCore.getCtx());
        //구글 빌링 초기화
        mHelperUtil.startSetup(new Backing.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                PPLog.d(TAG_RETRY, "startSetup onIabSetupFinished : " + result);
                if (!result.isSuccess()) {
                    PPLog.e(TAG_RETRY, "startSetup error : " + result);
                    Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                    return;
                }
                //구글 서버 아이템 조회
                mHelperUtil.queryInventoryAsync(false, new Backing.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        if (!result.isSuccess()) {
                            PPLog.e(TAG_RETRY, "queryInventoryAsync error : " + result);
                            Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                            return;
                        }
                        // Every owned purchase is sent, of any item type. There is no inapp filter
                        // here, unlike finishPurchase.
                        List<Purchase> listPurchase = inv.getAllPurchases();
                        PPLog.d(TAG_RETRY, "Purchase count : " + listPurchase.size());
                        // With nothing owned, no server call is made and the flow ends at once.
                        if (listPurchase.isEmpty()) {
                            Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                            return;
                        }
                        // Starts as null and is passed back into each getAccArrayParamsOne call as
                        // the running accumulator, along with each purchase's original JSON and
                        // signature.
                        JSONArray orderArray = null;
                        for (Purchase purchase : listPurchase) {
                            PPLog.d("google purchase order id:" + purchase.getOrderId() + ", item type:" + purchase.getItemType());
                            orderArray = Utility.getAccArrayParamsOne(orderArray, purchase.getOriginalJson(), purchase.getSignature());
                        }

                        JSONObject ordersJSONObject = new JSONObject();
                        try {
                            // Wraps the batch as {"orders": [...]}, the shape sent to the server
                            // as a string below.
                            ordersJSONObject.put("orders", orderArray);
                        } catch (JSONException e) {
                            PPLog.e(TAG_RETRY, "JSONException error : " + e.toString());
                            Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                            return;
                        }
                        String orders = ordersJSONObject.toString();

                        //userid 현재 사용안함.
                        String member = "notelk";
                        PPCore.getInstance().registerProductOfGooglePlayMarketV3(member, orders,
                                new ApiCallbackAdapter<List<GoogleIAPResult>>() {
                                    @Override
                                    public void onError(Throwable e) {
                                        super.onError(e);
                                        // Timeouts and request failures get no special handling;
                                        // every error ends with the same end-delegate call.
                                        if (e instanceof TimeoutException) {
                                            //ignore..
                                        } else if (e instanceof RequestFailException) {
                                        }
                                        Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                                    }

                                    @Override
                                    public void onSuccess(List<GoogleIAPResult> result) {
                                        super.onSuccess(result);
                                        for (GoogleIAPResult pg : result) {
                                            PPLog.d(TAG_RETRY, "pp registerMarketV3 result:" + pg.toString());
                                            //이미 반영된 결제는 건너뜀
                                            if(pg.getIsEffected()) {
                                                continue;
                                            }

                                            if(pg.getResult()) {
                                                // The Google token is stored under the payId so that
                                                // a later finishPurchase with that payId can find
                                                // this purchase by token even when the order IDs
                                                // differ.
                                                purchaseTokenMap.put(pg.getPayId(), pg.getGooglePurchaseToken());

                                                // Each accepted purchase is reported on its own
                                                // call, carrying the server's product, order, pay
                                                // and payload fields.
                                                JSONManager.invokeOnRetryPurchase(pg.getProductId(), pg.getOrderId(),
                                                        pg.getProductType(), pg.getPayId(),
                                                        pg.getDeveloperPayload(),
                                                        pg.getUserPayload(),
                                                        pg.getPurchaseToken(),
                                                        pg.getTime(),false);
                                            }
                                            else {
                                                // A rejected result is only logged; no token is
                                                // stored, so finishPurchase can match that purchase
                                                // only by order ID.
                                                PPLog.d(TAG_RETRY, "pp registerMarketV3 result error! productId:" + pg.getProductId());
                                            }
                                        }
                                        // Runs once after the loop, even when every result was
                                        // skipped or rejected.
                                        Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                                    }
                                });
                    }
                });
            }
        });
    }

    /**
     * Same flow as the delegate version, but each exit reports through invokeOnRetryPurchase with
     * the caller's callback. Every failure path passes null. Success passes a list that may be
     * empty when all results were already applied or rejected.
     */
    public static void retryUnfinishedTransaction(final PPCallback callback) {
        PPLog.d(TAG_RETRY, "[retryUnfinishedTransaction]");
        final PPCore ppCore = PPCore.getInstance();
        if (ppCore == null) {
            PPLog.e(TAG_RETRY, "ppCore or ppImpl is null");
            // Passing null rather than an empty list lets the receiver tell a failed retry from
            // one that found nothing to report.
            JSONManager.invokeOnRetryPurchase(null, callback);
            return;
        }

        final Backing mHelperUtil = new Backing(ppCore.getCtx());
        // Setup must finish successfully before the inventory can be queried, so the query is
        // nested in this listener.
        mHelperUtil.startSetup(new Backing.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                PPLog.d(TAG_RETRY, "startSetup onIabSetupFinished : " + result);
                if (!result.isSuccess()) {
                    PPLog.e(TAG_RETRY, "startSetup error : " + result);
                    JSONManager.invokeOnRetryPurchase(null, callback);
                    return;
                }
                mHelperUtil.queryInventoryAsync(false, new Backing.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        if (!result.isSuccess()) {
                            PPLog.e(TAG_RETRY, "queryInventoryAsync error : " + result);
                            JSONManager.invokeOnRetryPurchase(null, callback);
                            return;
                        }
                        List<Purchase> listPurchase = inv.getAllPurchases();
                        PPLog.d(TAG_RETRY, "Purchase count : " + listPurchase.size());
                        // An empty inventory is reported as null, the same as a failure, rather
                        // than as an empty list.
                        if (listPurchase.isEmpty()) {
                            JSONManager.invokeOnRetryPurchase(null, callback);
                            return;
                        }
                        // Built the same way as in the delegate version: a running accumulator
                        // that starts as null and receives each purchase's JSON and signature.
                        JSONArray orderArray = null;
                        for (Purchase purchase : listPurchase) {
                            PPLog.d("google purchase order id:" + purchase.getOrderId() + ", item type:" + purchase.getItemType());
                            orderArray = Utility.getAccArrayParamsOne(orderArray, purchase.getOriginalJson(), purchase.getSignature());
                        }

                        JSONObject ordersJSONObject = new JSONObject();
                        try {
                            ordersJSONObject.put("orders", orderArray);
                        } catch (JSONException e) {
                            PPLog.e(TAG_RETRY, "JSONException error : " + e.toString());
                            JSONManager.invokeOnRetryPurchase(null, callback);
                            return;
                        }
                        String orders = ordersJSONObject.toString();

                        //userid 현재 사용안함.
                        String member = "notelk";
                        PPCore.getInstance().registerProductOfGooglePlayMarketV3(member, orders,
                                new ApiCallbackAdapter<List<GoogleIAPResult>>() {
                                    @Override
                                    public void onError(Throwable e) {
                                        super.onError(e);
                                        // Timeouts and request failures take the same path as
                                        // other errors and end with a null report.
                                        if (e instanceof TimeoutException) {
                                            //ignore..
                                        } else if (e instanceof RequestFailException) {
                                        }
                                        JSONManager.invokeOnRetryPurchase(null, callback);
                                    }

                                    @Override
                                    public void onSuccess(List<GoogleIAPResult> result) {
                                        super.onSuccess(result);
                                        // Collects one item map per accepted purchase, so all of
                                        // them reach the callback together in a single call
                                        // instead of one call each.
                                        List<Map<String, Object>> verifyList = new ArrayList<Map<String, Object>>();
                                        for (GoogleIAPResult pg : result) {
                                            PPLog.d(TAG_RETRY, "pp registerMarketV3 result:" + pg.toString());

                                            //이미 반영된 결제는 건너뜀
                                            if(pg.getIsEffected()) {
                                                continue;
                                            }

                                            if(pg.getResult()) {
                                                // Recorded before building the list item, so
                                                // finishPurchase can match by token once the
                                                // callback's receiver finishes the payId.
                                                purchaseTokenMap.put(pg.getPayId(), pg.getGooglePurchaseToken());

                                                verifyList.add(JSONManager.makePurchaseItem(pg.getProductId(), pg.getOrderId(),
                                                        pg.getProductType(), pg.getPayId(),
                                                        pg.getDeveloperPayload(),
                                                        pg.getUserPayload(),
                                                        pg.getPurchaseToken(),
                                                        pg.getTime(),false));
                                            }
                                            else {
                                                PPLog.d(TAG_RETRY, "pp registerMarketV3 result error! productId:" + pg.getProductId());
                                            }
                                        }
                                        // Called exactly once on the success path, after every
                                        // result has been examined.
                                        JSONManager.invokeOnRetryPurchase(verifyList, callback);
                                    }
                                });
                    }
                });
            }
        });
    }

}
