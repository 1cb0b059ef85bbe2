package com.brareno.ui.internal;

import android.app.Activity;
import android.os.AsyncTask;

import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.PPCallback;
import com.brareno.ui.PP;
import com.brareno.ui.PPImpl;

import java.util.Map;

/**
 * The background login of PPImpl.loginByGamePlayIdGuestCache: a guest-share login (no screen)
 * whose answer is kept under KEY_SHARED_LOGIN_INFO, so the next call can return it at once, and
 * then passed to the game's callback. Params: a map with "activity" and "callback".
 */
public class LoginAsyncTask extends AsyncTask<Map<String, Object>, Void, Void> {
	public static final String KEY_SHARED_LOGIN_INFO = "KEY_SHARED_LOGIN_INFO";

	@Override
	protected Void doInBackground(Map<String, Object>... params) {
		final Activity activity = (Activity) params[0].get("activity");
		final PPCallback callback = (PPCallback) params[0].get("callback");
		// Without an initialized SDK the task ends here and the callback is never answered.
		PP pp = PPImpl.getInstanceIfValid();
		if (pp == null) {
			return null;
		}
		pp.loginByGuest_share(Long.toString(System.currentTimeMillis()), activity, new PPCallback() {
			@Override
			public void onSuccess(String json) {
				// Only a success is cached; a failure leaves any earlier KEY_SHARED_LOGIN_INFO in
				// place.
				PPDataCacheManager.putString(KEY_SHARED_LOGIN_INFO, json);
				if (callback != null) {
					callback.onSuccess(json);
				}
			}

			@Override
			public void onError(String json) {
				if (callback != null) {
					callback.onError(json);
				}
			}
		});
		return null;
	}
}
