package com.brareno.ui.activity.login;

import android.content.Intent;
import android.os.Bundle;

import com.brareno.base.exception.PPCancelException;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Member;
import com.brareno.core.model.SnsService;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.PPBaseActivity;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

/**
 * Signs in with Google Play Games, then logs in to the platform with that account ("loginout" =
 * "login"); the result goes to the pending login callback, else to the delegate. Opened after a
 * logout ("logout"), it signs the account out of Google sign-in and logs nobody in.
 */
public class GamePlayLogin extends PPBaseActivity {
	private static final int REQ_SIGN_IN = 9001;
	/** Games sign-in that also asks for the account id, the user the platform knows it by. */
	private static final GoogleSignInOptions GAMES_SIGN_IN = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
			.requestId().build();
	private String threadName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Logout only signs out of Google sign-in; it calls no callback or delegate.
		if ("logout".equals(getIntent().getStringExtra("loginout"))) {
			GoogleSignIn.getClient(this, GAMES_SIGN_IN).signOut();
			finish();
			return;
		}
		threadName = getIntent().getStringExtra("thread_name");
		// Without a thread name, one is made from the current time, so the login request always
		// carries one.
		if (threadName == null) {
			threadName = Long.toString(System.currentTimeMillis());
		}
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		// An account that already holds the games scopes logs in without showing the sign-in
		// screen.
		if (GoogleSignIn.hasPermissions(account, GAMES_SIGN_IN.getScopeArray())) {
			login(account);
		} else {
			startActivityForResult(GoogleSignIn.getClient(this, GAMES_SIGN_IN).getSignInIntent(), REQ_SIGN_IN);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked, so every result is read as the sign-in answer.
		try {
			login(GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class));
		} catch (ApiException e) {
			// A cancelled sign-in is reported as PPCancelException; any other failure passes the
			// ApiException on.
			fail(resultCode == RESULT_CANCELED ? new PPCancelException() : e);
		}
	}

	private void login(GoogleSignInAccount account) {
		PPCore.getInstance().loginByProviderSns(new ApiCallbackAdapter<Member>() {
			@Override
			public void onSuccess(Member result) {
				// The provider is stored only after the platform login succeeds.
				Utility.setSnsOAuthProvider("snsOAuthProvider", SnsService.googleplay.name());
				PPImpl pp = (PPImpl) PPImpl.getInstanceIfValid();
				pp.callDelegateLoginSuccess();
				pp.welcomeToast();
				finish();
			}

			@Override
			public void onError(Throwable e) {
				fail(e);
			}
		}, UIHelper.getSDKVersion(), SnsService.googleplay.name(), account.getIdToken(), account.getId(), null,
				Utility.isAgreeMobileServiceEula(), Utility.isAgreePrivacyEula(), Utility.isAdvertiseTerm(), Utility.isAdvertiseNightTerm(), threadName);
	}

	/**
	 * Every failure path reports the login failure and then closes the screen.
	 */
	private void fail(Throwable e) {
		((PPImpl) PPImpl.getInstanceIfValid()).callDelegateLoginFail(e);
		finish();
	}
}
