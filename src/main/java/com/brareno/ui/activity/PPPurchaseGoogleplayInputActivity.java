/*
 * Runs one in-app purchase of a single store item through the Backing billing helper, showing only
 * a centered spinner while it works. After onCreate validates the SDK instance,
 * initExtraAndGoogleIAP chains asynchronous steps, each started inside the previous callback:
 * helper setup, an inventory query that rejects items already held, a server request that returns
 * the developer payload and product type, and a consumable or subscription purchase flow. A
 * successful purchase goes to verifyPurchaseToServer, which registers the signed order with the
 * server and reports results through JSONManager. Failures are mapped to MarketFailException codes
 * and reported through callDelegateAndFinish. The fields set in initExtraAndGoogleIAP are read by
 * these later callbacks, and the helper is disposed in onDestroy.
 */
package com.brareno.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.LogLevel;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.model.ErrorCode;
import com.brareno.core.model.purchase.GoogleIAPRequest;
import com.brareno.core.model.purchase.GoogleIAPResult;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.GoogleplayUtil;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.internal.googleplay.Backing;
import com.brareno.ui.internal.googleplay.IabResult;
import com.brareno.ui.internal.googleplay.Inventory;
import com.brareno.ui.internal.googleplay.Purchase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Expects the extra INAPP_ID (non-empty) and optionally USER_PAYLOAD; when the bundle, the SDK
 * instance or the item ID is missing, the activity finishes without sending any purchase callback.
 */
public class PPPurchaseGoogleplayInputActivity extends PPBaseActivity {


    private final String TAG = "pplus_gg_payment";

    // (arbitrary) request code for the purchase flow
    private final int REQ_PURCHASE = 100;
    /**
     * Request code for the PPPurchasePopActivity screen, started after a verification timeout or
     * request failure; its result only finishes this activity.
     */
    private final int REQ_INCOMPLETE = 101;

    /**
     * Product types matched against the server's getUseType value: SUBSCRIPTION_GLOBAL is folded
     * into PRODUCT_SUBS, and a null or empty type becomes PRODUCT_CUNS.
     */
    private final String PRODUCT_SUBS = "SUBSCRIPTION";
    private final String PRODUCT_CUNS = "CONSUMABLE";
    private final String PRODUCT_NONCUNS = "NONCONSUMABLE";

    /**
     * Created only after the extras pass validation, so it stays null when the activity finishes
     * early; onActivityResult and onDestroy check for that.
     */
    private Backing mHelper;

    private String storeInAppId;

    private String mProductType;

    /**
     * Sent with the server payload request and forwarded to the retry screen if verification
     * cannot reach the server.
     */
    private String userPayload;
    private List additionalSkuList;

    // UI
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PPLog.d(TAG, "onCreate");
        // On failure the activity closes before any view or helper exists.
        if (!Utility.checkValidInstance(true)) {
            finish();
            return;
        }

        additionalSkuList = new ArrayList();

        // initialize view
        setWidget();

        // initialize extra data
        initExtraAndGoogleIAP();
    }

    /**
     * Builds the whole UI in code: one FrameLayout holding a wrap_content ProgressBar centered by
     * gravity, with no layout resource.
     */
    private void setWidget() {

        FrameLayout totalFrame = new FrameLayout(this);

        mProgressBar = new ProgressBar(this);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;

        totalFrame.addView(mProgressBar, lp);

        setContentView(totalFrame);
    }

    private void initExtraAndGoogleIAP() {

        Bundle bundle = getIntent().getExtras();

        PPImpl impl = (PPImpl) PPImpl.getInstanceIfValid();

        if (bundle == null || impl == null) {
            finish();
            return;
        }

        storeInAppId = bundle.getString("INAPP_ID");
        userPayload = bundle.getString("USER_PAYLOAD");

        // Generated once and captured by the nested callbacks, so the same ID goes to the payload
        // request and later to the retry screen.
        final String transactionId = impl.generateTransactionID();

        // An empty or absent item ID ends the activity silently, without a fail callback.
        if (storeInAppId == null || storeInAppId.length() == 0) {
            PPLog.d(TAG, "[initExtraAndGoogleIAP] storeInAppId is invalid");

            finish();
            return;
        }

        PPLog.d(TAG, "[initExtraAndGoogleIAP] storeInAppId:" + storeInAppId);

        // init Google IAP
        mHelper = new Backing(this);
        // Helper debug output follows whether PPCore logs at DEBUG level.
        mHelper.enableDebugLogging(PPCore.isLoggable(LogLevel.DEBUG));

        // Setup is asynchronous; nesting each later step inside the previous callback enforces the
        // order setup, inventory, server payload, purchase.
        mHelper.startSetup(new Backing.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                PPLog.d(TAG, "startSetup onIabSetupFinished : " + result);

                // Setup failures are translated by createMarketException and may be shown to the
                // user before the fail callback.
                if (!result.isSuccess()) {
                    PPLog.e(TAG, "startSetup error : " + result);
                    callDelegateAndFinish(createMarketException(result.getResponse()), true);
                    return;
                }

                // Hooray, IAB is fully set up!  Now, let's get an inventory of stuff we own.
                mHelper.queryInventoryAsync(false, new Backing.QueryInventoryFinishedListener() {
                    public void onQueryInventoryFinished(IabResult result,
                                                         Inventory inventory) {
                        if (!result.isSuccess()) {
                            PPLog.e(TAG, "queryInventoryAsync error : " + result);

                            callDelegateAndFinish(createMarketException(result.getResponse()), true);
                            return;
                        }

                        // Check if item is already owned.
                        Purchase purchase = inventory.getPurchase(storeInAppId);
                        // Example: if storeInAppId is found with item type "inapp", the flow stops
                        // with API_ERR_PAY_NEED_VERIFY and its not-effectuate message; any other
                        // item type yields API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED.
                        if (purchase != null) {

                            PPLog.d(TAG, "google purchase info: storeInAppId:" + storeInAppId
                                    + ", purchase:" + purchase);

                            if (purchase.getItemType().equals("inapp")) {
                                callDelegateAndFinish(new MarketFailException(ErrorCode.API_ERR_PAY_NEED_VERIFY), true);
                            } else {
                                callDelegateAndFinish(new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED), true);
                            }
                            return;
                        }

                        // register for pplus server
                        PPCore.getInstance().getGoogleIAPRequestInfoV3(storeInAppId, transactionId, userPayload, new ApiCallbackAdapter<GoogleIAPRequest>() {
                            // Server request failures bypass the dialog and report straight to
                            // JSONManager with purchase time 0, since no purchase exists yet.
                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);

                                PPLog.e(TAG, "pp payload error : " + e.toString());

                                JSONManager.invokeOnPurchaseFail(storeInAppId, 0l, e);
                                finish();
                            }

                            @Override
                            public void onSuccess(GoogleIAPRequest result) {
                                super.onSuccess(result);

                                String payload = result.getDeveloperPayload();

                                PPLog.d(TAG, "payload : " + payload);

                                // Example: "SUBSCRIPTION_GLOBAL" becomes SUBSCRIPTION and takes
                                // the subscription branch; null or "" becomes CONSUMABLE and takes
                                // launchPurchaseFlow.
                                mProductType = result.getUseType();

                                if ("SUBSCRIPTION_GLOBAL".equals(mProductType)) {
                                    mProductType = PRODUCT_SUBS;
                                }

                                if (mProductType == null || TextUtils.isEmpty(mProductType)) {
                                    mProductType = PRODUCT_CUNS;
                                }

                                // NONCONSUMABLE is refused here; -1004 makes createMarketException
                                // produce API_ERR_USING_NONCONSUMABLE, shown in a dialog.
                                if (mProductType.equals(PRODUCT_NONCUNS)) {
                                    PPLog.e(TAG, "launchPurchaseFlow error : Do not using NONCONSUMABLE type in Android");
                                    callDelegateAndFinish(createMarketException(-1004), true);
                                } else if (mProductType.equals(PRODUCT_CUNS)) {

                                    // The server's developer payload is passed as the last
                                    // argument, and REQ_PURCHASE ties the helper's activity result
                                    // back to onActivityResult.
                                    mHelper.launchPurchaseFlow(PPPurchaseGoogleplayInputActivity.this, storeInAppId,
                                            REQ_PURCHASE, new Backing.OnIabPurchaseFinishedListener() {

                                                @Override
                                                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                                    if (!result.isSuccess()) {
                                                        PPLog.e(TAG, "launchPurchaseFlow error : " + result);
                                                        callDelegateAndFinish(createMarketException(result.getResponse()), true);
                                                    } else {

                                                        PPLog.d(TAG, "launchPurchaseFlow success.");

                                                        verifyPurchaseToServer(info, transactionId);
                                                    }

                                                }
                                            }, payload);

                                } else {

                                    // Every other type, SUBSCRIPTION included, reaches the
                                    // subscription flow with the same request code and payload.
                                    mHelper.launchSubscriptionPurchaseFlow(PPPurchaseGoogleplayInputActivity.this, storeInAppId,
                                            REQ_PURCHASE, new Backing.OnIabPurchaseFinishedListener() {

                                                @Override
                                                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                                    if (!result.isSuccess()) {
                                                        PPLog.e(TAG, "launchSubscriptionPurchaseFlow error : " + result);
                                                        callDelegateAndFinish(createMarketException(result.getResponse()), true);
                                                    } else {
                                                        PPLog.d(TAG, "launchSubscriptionPurchaseFlow success.");

                                                        verifyPurchaseToServer(info, transactionId);
                                                    }
                                                }
                                            }, payload);

                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Translates a helper response code into an SDK error code. -1004 and 1 share
     * API_ERR_USING_NONCONSUMABLE, and any unlisted code, for example 2 or -1002, falls to
     * API_ERR_PAY_GOOGLE_UNKNOWN.
     */
    private MarketFailException createMarketException(int responseCode) {

        MarketFailException mfe;
        switch (responseCode) {
            case -1005:
                mfe = new MarketFailException(ErrorCode.API_ERR_PAY_USER_CANCEL);
                break;
            case -1004:
            case 1:
                mfe = new MarketFailException(ErrorCode.API_ERR_USING_NONCONSUMABLE);
                break;
            case 3:
                mfe = new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED);
                break;
            case 4:
                mfe = new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_ITEM_UNAVAILABLE);
                break;
            case 5:
                mfe = new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_DEVELOPER);
                break;
            case 6:
                mfe = new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_ERROR);
                break;
            case 7:
                mfe = new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED);
                break;
            case 8:
                mfe = new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_ITEM_NOT_OWNED);
                break;
            case 9:
                mfe = new MarketFailException(ErrorCode.API_ERR_DUPLICATED_ASYNCPROCESS);
                break;

            default:
                mfe = new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_UNKNOWN);
                break;
        }

        return mfe;
    }

    /**
     * Reports mfe through invokeOnPurchaseFail with purchase time 0 and finishes. With isShowDiag
     * false, or for user cancel and duplicated async process codes, this happens at once;
     * otherwise a modal dialog is shown and the report waits until the user taps confirm. Every
     * caller in this class passes true.
     */
    private void callDelegateAndFinish(final MarketFailException mfe, boolean isShowDiag) {

        if (isShowDiag == false) {
            JSONManager.invokeOnPurchaseFail(storeInAppId, 0l, mfe);
            finish();
            return;
        }

        // A user cancel or a duplicated async process needs no explanation to the user, so these
        // skip the dialog.
        if (mfe.resultCode.equals(ErrorCode.API_ERR_PAY_USER_CANCEL.code)) {

            JSONManager.invokeOnPurchaseFail(storeInAppId, 0l, mfe);
            finish();
            return;

        } else if (mfe.resultCode.equals(ErrorCode.API_ERR_DUPLICATED_ASYNCPROCESS.code)) {

            JSONManager.invokeOnPurchaseFail(storeInAppId, 0l, mfe);
            finish();
            return;
        } else {
            String errorString;

            // The unsupported and generic messages embed mfe.resultCode through format arguments;
            // the need-verify and already-owned messages are fixed strings.
            if (mfe.resultCode.equals(ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED.code)) {

                errorString = getString(R.string.pp_googleplay_iab_unsupported, mfe.resultCode);
            } else if (mfe.resultCode.equals(ErrorCode.API_ERR_PAY_NEED_VERIFY.code)) {

                errorString = getString(R.string.pp_googleplay_iab_not_effectuate);
            } else if (mfe.resultCode.equals(ErrorCode.API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED.code)) {
                errorString = getString(R.string.pp_googleplay_iab_already_owned_subs_item);
            } else {
                errorString = getString(R.string.pp_googleplay_iab_errcode, mfe.resultCode);
            }

            // If building or showing the dialog throws, the report uses API_ERR_SHOW_DIAG_FAIL
            // instead of mfe, so the caller still gets a fail callback and the activity still
            // closes.
            try {
                showDiag(errorString, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        JSONManager.invokeOnPurchaseFail(storeInAppId, 0l, mfe);
                        finish();
                    }
                });
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                PPLog.e("showDiag ERROR!!!");

                JSONManager.invokeOnPurchaseFail(storeInAppId, 0l, new MarketFailException(ErrorCode.API_ERR_SHOW_DIAG_FAIL));
                finish();
            }
        }
    }


    /**
     * Not cancelable, so back presses and outside taps cannot dismiss it; the confirm button,
     * which runs listener, is the way out.
     */
    private void showDiag(String msg, DialogInterface.OnClickListener listener) {

        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setTitle(R.string.pp_alert)
                .setCancelable(false)
                .setPositiveButton(R.string.pp_confirm, listener)
                .show();
    }

    /**
     * Builds the order string from the purchase's original JSON and signature; an empty result
     * fails with API_ERR_UNKNOWN and the purchase time, before any server call.
     */
    private void verifyPurchaseToServer(final Purchase info, final String tid) {

        final String orders = Utility.convertToGoogleOrder(info.getOriginalJson(), info.getSignature());

        if (orders.length() == 0) {
            PPLog.e(TAG, "convertToGoogleOrder error.");

            JSONManager.invokeOnPurchaseFail(storeInAppId, info.getPurchaseTime(), new MarketFailException(ErrorCode.API_ERR_UNKNOWN));
            finish();
            return;
        }

        // The current time in milliseconds, as a decimal string, becomes thread_name, the shared
        // key linking the three executeElk events of this verification to its registration call.
        final long current_time = System.currentTimeMillis();

        final String thread_name = Long.toString(current_time);

        /*
        * Verify 요청 Elk 보냄
        * */
        PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemberId()), "billing_sdk_call_verify", thread_name, "GoogleMarket");

        PPCore.getInstance().registerProductOfGooglePlayMarketV3(thread_name, orders, new ApiCallbackAdapter<List<GoogleIAPResult>>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);

                /*
        * Error callback 호출 Elk 보냄
        * */
                PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemberId()), "billing_sdk_callback_fail_verify", thread_name, "GoogleMarket");

                // Timeouts and request failures hand the purchase data, signature, item ID,
                // purchase time, transaction ID and user payload to PPPurchasePopActivity and wait
                // for REQ_INCOMPLETE before finishing; any other error is reported as a failure
                // with the purchase time.
                if (e instanceof TimeoutException || e instanceof RequestFailException) {

                    Intent intent = new Intent(PPPurchaseGoogleplayInputActivity.this, PPPurchasePopActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("purchase_data", info.getOriginalJson());
                    intent.putExtra("signature", info.getSignature());
                    intent.putExtra("inapp_id", storeInAppId);
                    intent.putExtra("time", info.getPurchaseTime());
                    intent.putExtra("transaction_id", tid);
                    intent.putExtra("user_payload", userPayload);
                    startActivityForResult(intent, REQ_INCOMPLETE);
                } else {
                    PPLog.d(TAG, "pp registerMarketV3 error : " + e.toString());

                    JSONManager.invokeOnPurchaseFail(storeInAppId, info.getPurchaseTime(), e);
                    finish();
                }
            }

            @Override
            public void onSuccess(List<GoogleIAPResult> result) {
                super.onSuccess(result);

                /*
        * Success callback 호출 Elk 보냄
        * */
                PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemberId()), "billing_sdk_callback_success_verify", thread_name, "GoogleMarket");

                // Each returned result is handled on its own, so one verification can fire several
                // success and fail callbacks. Results flagged as already effected are only logged.
                Iterator<GoogleIAPResult> iter = result.iterator();
                while (iter.hasNext()) {
                    GoogleIAPResult rst = iter.next();

                    if (rst.getIsEffected()) {
                        PPLog.d(TAG, "pp registerMarketV3 result: already item effectuate! product_id:" + rst.getProductId());
                    } else {
                        if (rst.getResult()) {

                            // The Google purchase token is put in purchaseTokenMap under the pay
                            // ID before invokeOnPurchase runs, so the token is already in the map
                            // when the success callback fires.
                            GoogleplayUtil.purchaseTokenMap.put(rst.getPayId(), rst.getGooglePurchaseToken());

                            JSONManager.invokeOnPurchase(rst.getProductId(), rst.getOrderId(), rst.getProductType(), rst.getPayId(),
                                    rst.getDeveloperPayload(), rst.getUserPayload(), rst.getPurchaseToken(), rst.getTime(), false);
                        } else {
                            PPLog.d(TAG, "pp registerMarketV3 result error");

                            // A rejected result is reported under storeInAppId with
                            // API_ERR_PAY_VERIFY, not under the result's own product ID.
                            JSONManager.invokeOnPurchaseFail(storeInAppId, info.getPurchaseTime(), new MarketFailException(ErrorCode.API_ERR_PAY_VERIFY));
                        }
                    }
                }

                // With an empty result list the loop sends no callback and the activity simply
                // closes.
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        PPLog.d(TAG, "onDestroy");
        // mHelper is null when the activity finished before setup began.
        if (mHelper != null) {
            mHelper.dispose();
        }
    }

    /**
     * Back presses are ignored, so the spinner screen cannot be left mid-flow; closing is left to
     * the flow's own finish calls.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Without a helper no purchase flow was started, so there is nothing to route and the
        // activity closes.
        if (mHelper == null) {
            PPLog.e(TAG, "onActivityResult : helper is null.");
            finish();
            return;
        }

        switch (requestCode) {
            // handleActivityResult reports whether the helper consumed the result; unconsumed
            // results fall through to the base class.
            case REQ_PURCHASE:
                // Pass on the activity result to the helper for handling
                if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                    // not handled, so handle it ourselves
                    super.onActivityResult(requestCode, resultCode, data);
                } else {
                    Log.d(TAG, "onActivityResult handled by IABUtil.");
                }
                break;
            // Whatever resultCode the retry screen returns, this activity sends no callback of its
            // own and just closes.
            case REQ_INCOMPLETE:
                finish();
                break;
            default:
                break;
        }
    }


    @Override
    public void finish() {
        super.finish();

    }


}
