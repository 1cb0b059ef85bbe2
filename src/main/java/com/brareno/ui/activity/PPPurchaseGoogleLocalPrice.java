package com.brareno.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.brareno.core.exception.MarketFailException;
import com.brareno.core.model.ErrorCode;
import com.brareno.ui.PP;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.googleplay.Backing;
import com.brareno.ui.internal.googleplay.IabResult;
import com.brareno.ui.internal.googleplay.Inventory;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the store's prices of the products in "INAPP_ID" and answers the delegate's
 * onPriceLocalization with their details (productId, price, ...), or onPriceLocalizationFail when
 * the store fails or does not know one of them (its id as the value). Landscape.
 */
public class PPPurchaseGoogleLocalPrice extends PPBaseActivity {
	private Backing mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The ids are both the query and the order of the answer array.
		final ArrayList<String> ids = getIntent().getStringArrayListExtra("INAPP_ID");
		mHelper = new Backing(this);
		mHelper.startSetup(new Backing.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Setup failure and query failure both report API_ERR_PAY_GOOGLE_ERROR with no
					// product id.
					fail(ErrorCode.API_ERR_PAY_GOOGLE_ERROR, null);
					return;
				}
				mHelper.queryInventoryAsync(true, ids, new Backing.QueryInventoryFinishedListener() {
					public void onQueryInventoryFinished(IabResult result, Inventory inv) {
						if (!result.isSuccess()) {
							fail(ErrorCode.API_ERR_PAY_GOOGLE_ERROR, null);
							return;
						}
						List<String> details = new ArrayList<String>();
						// Fails on the first unknown id and reports that id; no partial list is
						// ever sent.
						for (String id : ids) {
							if (inv.getSkuDetails(id) == null) {
								fail(ErrorCode.API_ERR_PAY_GOOGLE_ITEM_UNAVAILABLE, id);
								return;
							}
							details.add(inv.getSkuDetails(id));
						}
						// With no delegate the answer is dropped, but the screen still closes.
						PPDelegate delegate = ((PPImpl) PPImpl.getInstanceIfValid()).getDelegate();
						if (delegate != null) {
							// Each detail's string form is placed between brackets as is, so two
							// products give "[a,b]".
							delegate.onPriceLocalization(JSONManager.composeDelegateMsgWithValue(PP.PP_RESPONSE_CODE_SUCCESS, "[" + TextUtils.join(",", details) + "]"));
						}
						finish();
					}
				});
			}
		});
	}

	/**
	 * productId is null for store failures and is the missing id when a product is unknown.
	 */
	private void fail(ErrorCode code, String productId) {
		PPDelegate delegate = ((PPImpl) PPImpl.getInstanceIfValid()).getDelegate();
		if (delegate != null) {
			delegate.onPriceLocalizationFail(JSONManager.composeDelegateMsg(new MarketFailException(code), productId));
		}
		finish();
	}
}
