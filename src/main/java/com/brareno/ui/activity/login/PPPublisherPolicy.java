package com.brareno.ui.activity.login;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.brareno.base.exception.PPCancelException;
import com.brareno.core.PPCallback;
import com.brareno.ui.PP;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.activity.PPBaseActivity;
import com.brareno.ui.internal.CallbackManager;
import com.brareno.ui.internal.JSONManager;

/**
 * The terms to agree: mobile service and privacy are required, advertising and night advertising
 * optional. Agreeing stores the agreements and answers the pending policy check.
 */
public class PPPublisherPolicy extends PPBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_publisher_policy);
		findViewById(R.id.pp_policy_agree).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				agree();
			}
		});
	}

	private boolean isChecked(int id) {
		return ((CheckBox) findViewById(id)).isChecked();
	}

	private void agree() {
		// Both required boxes must be ticked; otherwise a toast is shown and the screen stays
		// open.
		if (!isChecked(R.id.pp_policy_mobile_service) || !isChecked(R.id.pp_policy_privacy)) {
			Toast.makeText(this, R.string.pp_policy_required, Toast.LENGTH_SHORT).show();
			return;
		}
		boolean ad = isChecked(R.id.pp_policy_advertise);
		boolean night = isChecked(R.id.pp_policy_night_advertise);
		PPImpl pp = (PPImpl) PPImpl.getInstanceIfValid();
		// Stored before the pending check is answered, so the game already sees the agreement
		// recorded.
		pp.setPublisherPolicy(true);
		pp.setAdvertisePolicyLocal(ad, night);
		// The choices are always kept locally, but they go through setAdvertisePolicy only while a
		// member is logged in.
		if (pp.isLogin()) {
			pp.setAdvertisePolicy(ad, night);
		}
		// The pending check may be absent; agreeing still stores the choices and closes the
		// screen.
		PPCallback callback = CallbackManager.get(CallbackManager.CHECK_TERM_AND_POLICY);
		if (callback != null) {
			callback.onSuccess(JSONManager.composeDelegateMsgWithValue(PP.PP_RESPONSE_CODE_SUCCESS, "true"));
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back counts as refusing: the pending check gets a cancel error before the screen closes.
		PPCallback callback = CallbackManager.get(CallbackManager.CHECK_TERM_AND_POLICY);
		if (callback != null) {
			callback.onError(JSONManager.composeDelegateMsg(new PPCancelException(), null));
		}
		super.onBackPressed();
	}
}
