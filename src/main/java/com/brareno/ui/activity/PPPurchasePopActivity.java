package com.brareno.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.ErrorCode;
import com.brareno.core.model.purchase.GoogleIAPResult;
import com.brareno.ui.R;
import com.brareno.ui.internal.GoogleplayUtil;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.Utility;

import java.util.List;

/**
 * A paid purchase whose verification failed to reach the server: asks to send it again. Retry
 * answers the purchase callback, cancel the purchase-fail callback; either way back to the caller.
 */
public class PPPurchasePopActivity extends PPBaseActivity {
	private String inappId;
	private long time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inappId = getIntent().getStringExtra("inapp_id");
		// Defaults to 0 when absent; it is passed back unchanged in every fail answer.
		time = getIntent().getLongExtra("time", 0L);
		// Not cancelable, so only the two buttons can end the dialog.
		new AlertDialog.Builder(this)
				.setMessage(R.string.pp_purchase_retry_verify)
				.setCancelable(false)
				.setPositiveButton(R.string.pp_retry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						retry();
					}
				})
				.setNegativeButton(R.string.pp_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel reports API_ERR_PAY_NEED_VERIFY (-1100), since the purchase is
						// still unverified.
						JSONManager.invokeOnPurchaseFail(inappId, time, new MarketFailException(ErrorCode.API_ERR_PAY_NEED_VERIFY));
						finish();
					}
				})
				.show();
	}

	private void retry() {
		Intent intent = getIntent();
		// The stored purchase data and signature are turned into the orders sent for verification.
		String orders = Utility.convertToGoogleOrder(intent.getStringExtra("purchase_data"), intent.getStringExtra("signature"));
		PPCore.getInstance().registerProductOfGooglePlayMarketV3(Long.toString(System.currentTimeMillis()), orders, new ApiCallbackAdapter<List<GoogleIAPResult>>() {
			@Override
			public void onError(Throwable e) {
				JSONManager.invokeOnPurchaseFail(inappId, time, e);
				finish();
			}

			@Override
			public void onSuccess(List<GoogleIAPResult> result) {
				for (GoogleIAPResult rst : result) {
					// Orders verified before are skipped, so one order is never reported to the
					// game twice.
					if (rst.getIsEffected()) {
						continue;
					}
					if (rst.getResult()) {
						// The token is stored before the game is told, so it is already there
						// under payId when the game acts on the purchase.
						GoogleplayUtil.purchaseTokenMap.put(rst.getPayId(), rst.getGooglePurchaseToken());
						JSONManager.invokeOnPurchase(rst.getProductId(), rst.getOrderId(), rst.getProductType(), rst.getPayId(),
								rst.getDeveloperPayload(), rst.getUserPayload(), rst.getPurchaseToken(), rst.getTime(), false);
					} else {
						// A failed verification is reported with this screen's own inappId and
						// time, not the order's values.
						JSONManager.invokeOnPurchaseFail(inappId, time, new MarketFailException(ErrorCode.API_ERR_PAY_VERIFY));
					}
				}
				// Closes only after the whole list. An empty list closes with no answer at all.
				finish();
			}
		});
	}
}
