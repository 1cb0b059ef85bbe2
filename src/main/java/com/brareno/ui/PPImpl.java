/*
 * Acts as the SDK's UI-level entry point and is created through the static initialize method.
 * initialize boots PPCore with a default QA config. setProperties then turns a JSON string into
 * typed values, and setPropertiesToCore rebuilds PPCore's config from them. Most other methods
 * either start an Activity (purchase, login, customer center, terms, price lookup) or forward to
 * PPCore, Utility or PPPushRemote. Those forwards turn ApiCallback results into JSON strings for
 * PPCallback through JSONManager. Shared state sits in static fields and in PPCore, and
 * CallbackManager slots keep at most one pending callback per login, logout or policy flow.
 * Successful logins end in loginPostProcessWithGlobal or loginProcess, which restart push
 * registration, can retry unfinished purchases and resync push topics, so initialize must have run
 * before any of them.
 */
package com.brareno.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.ApiCallback;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.LogLevel;
import com.brareno.core.PPCallback;
import com.brareno.core.PPCallbackAdapter;
import com.brareno.core.PPConfig;
import com.brareno.core.PlatformCode;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.ReferrerReceiver;
import com.brareno.core.internal.model.ImageCallbackAdapter;
import com.brareno.core.internal.model.RegisterTokenResult;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Inspection;
import com.brareno.core.model.Member;
import com.brareno.core.model.SnsService;
import com.brareno.device.PPDevice;
import com.brareno.google.android.gcm.GCMRegistrar;
import com.brareno.push.PPPushRemote;
import com.brareno.ui.activity.PPCustomerCenter;
import com.brareno.ui.activity.PPPurchaseActivity;
import com.brareno.ui.activity.PPPurchaseGoogleLocalPrice;
import com.brareno.ui.activity.PPPurchaseGoogleLocalPrice_port;
import com.brareno.ui.activity.PPTermsAndPolicy;
import com.brareno.ui.activity.login.GamePlayLogin;
import com.brareno.ui.activity.login.GamePlayLogin_DMQ;
import com.brareno.ui.activity.login.PPPublisherPolicy;
import com.brareno.ui.internal.CallbackManager;
import com.brareno.ui.internal.ExtendedToastInfo;
import com.brareno.ui.internal.GoogleplayUtil;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.LoginAsyncTask;
import com.brareno.ui.internal.ResourceUtil;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final class with a private constructor, so the only way to get an instance is initialize, which
 * stores it in the static instance field.
 */
public final class PPImpl implements PP {
	public static final int RESULT_OK_ALREADY_PURCHASED = 1123899;
	public static final int RESULT_CODE_DISCONNECTED_PURCHASE_TRANSACTION = 1123900;
	public static final int RESULT_CODE_ERR_MOBILE_GAMEAUTH = 1123901;

	public static boolean loginAPICalled = false; 
	public static boolean dashboardAPIalled = false;
	/**
	 * Defaults to true; setPropertiesToCore overwrites it when the property map has the key
	 * enable_camera_gallery_profile, and the value must then be a JSON boolean because it is cast
	 * to Boolean.
	 */
	public static boolean enableCameraGalleryProfile = true;
	/**
	 * Receives the store application ids picked out by setPropertiesToCore. initializePurchase can
	 * swap in a caller's map, and later put calls then write into that map, so it must accept
	 * writes.
	 */
	private Map<String, Object> purchaseInitMap = new HashMap<String, Object>();

	/**
	 * Returns the field itself rather than a copy, so callers see, and can change, the same map
	 * that setPropertiesToCore fills.
	 */
	public Map<String, Object> getPurchaseInitMap() {
		return purchaseInitMap;
	}
	
	/**
	 * Order matters here: the main-looper post runs first, then PPCore.init with app id 1, test
	 * keys and the QA server, and setPropertiesToCore later rebuilds that config. The delegate
	 * field is still null at this point, so PPCore.init receives null until setMainDelegate is
	 * called.
	 */
	private PPImpl(Context ctx, Handler handler) {
		Log.i("pplus_ui", String.format("PP-Ui initialize, Version : %s", "1.8 190416"));
		errorHandlingForUnity();		
		PPConfig.OptionalConfig opConfig = new PPConfig.OptionalConfig();
		PPConfig defaultConfig = new PPConfig(1, "test_app_key", "test_app_secret", PPConfig.ApiServer.QA, false, opConfig);
		PPCore.init(ctx, defaultConfig, handler, delegate);
		
		// ResourceUtil is given the same context as PPCore, so UI resource lookups made through it
		// use the context that created this instance.
		ResourceUtil.init(ctx);
		
		// inspectionCache is static, so each new initialize clears whatever an earlier instance
		// left there.
		inspectionCache = null;
		// The returned id is thrown away here; the call only reads the advertising id from the
		// freshly initialized core, and any exception is caught inside getAdvertisingID.
		getAdvertisingID();
	}
	
	private static Inspection inspectionCache;
	/**
	 * Filled by the first successful listCrackApps response and reused for the rest of the
	 * process; nothing in this class clears it.
	 */
	private static List<String> crackAppListCache;
	/**
	 * Set only by initialize; every later call overwrites it with a new instance.
	 */
	private static PP instance;
	
	/**
	 * Synchronized on the class, the same lock initialize holds, so a reader never sees a
	 * half-assigned instance; returns null before the first initialize.
	 */
	synchronized public static PP getInstanceIfValid() {
		return instance;
	}	
	
	/**
	 * Joins the decimal System.nanoTime value with a random number from 0 to 999 that has no zero
	 * padding. For example, nanoTime 123456789 and random 42 give "12345678942", so the length of
	 * the result varies.
	 */
	public String generateTransactionID() {
		return "" + System.nanoTime() + (int)(Math.random() * 1000);
	}
	
	public boolean isLogin() {
		return PPCore.getInstance().isLoggedIn();
	}
	
	/**
	 * Null until setMainDelegate runs.
	 */
	private PPDelegate delegate;

	public PPDelegate getDelegate() {
		return delegate;
	}
	
    /**
     * Replaces the whole map, so store ids that setPropertiesToCore stored earlier are gone unless
     * the new map holds them too.
     */
    public void initializePurchase(final Map<String, Object> purchaseInitMap) {
    	this.purchaseInitMap = purchaseInitMap;
    }
	
	@Override
	public boolean purchase(Activity act, String storeInAppId) {
		// Short form: not a first payment and no user payload.
		return purchase(act, storeInAppId, false);
	}

	/**
	 * Returns true only when PPPurchaseActivity was started, not when a purchase finished. When no
	 * member is logged in, it logs an error and returns false without opening any screen.
	 */
	@Override
	public boolean purchase(Activity act, String storeInAppId, boolean isFirstPay) {
		boolean result = false;
		 
    	if (!PPCore.getInstance().isLoggedIn()) {
	        PPLog.e("pplus", "you should log in brareno first, to call PP api");
    	} else {
	        // The activity reads the product id from INAPP_ID and the first-payment flag from
	        // FIRST_PAY_YN.
	        Intent i = new Intent(act, PPPurchaseActivity.class);
			i.putExtra("INAPP_ID", storeInAppId);
			i.putExtra("FIRST_PAY_YN", isFirstPay);
	        act.startActivity(i);
			result = true;
    	}
    	
    	return result;
	}
	

	@Override
	public boolean purchase(Activity act, String storeInAppId, String userPayload) {
		boolean result = false;
		 
    	if (!PPCore.getInstance().isLoggedIn()) {
	        PPLog.e("pplus", "you should log in brareno first, to call PP api");
    	} else {
	        Intent i = new Intent(act, PPPurchaseActivity.class);
			i.putExtra("INAPP_ID", storeInAppId);
			i.putExtra("FIRST_PAY_YN", false);
	        i.putExtra("USER_PAYLOAD", userPayload);
	        act.startActivity(i);
			result = true;
    	}
    	
    	return result;
	}		
	
	@Override
	public boolean purchase(Activity act, String storeInAppId, boolean isFirstPay, String userPayload, String ci, String ci_issue_date) {
		boolean result = false;
		 
    	if (!PPCore.getInstance().isLoggedIn()) {
	        PPLog.e("pplus", "you should log in brareno first, to call PP api");
    	} else {
	        Intent i = new Intent(act, PPPurchaseActivity.class);
			i.putExtra("INAPP_ID", storeInAppId);
			i.putExtra("FIRST_PAY_YN", isFirstPay);
	        i.putExtra("USER_PAYLOAD", userPayload);
	    	i.putExtra("ci", ci);
	    	i.putExtra("ci_issue_date", ci_issue_date);
	        act.startActivity(i);
			result = true;
    	}
    	
    	return result;
	}		
	
	@Override
	@Deprecated
    public void finishPurchase(String purchaseId) {
        // Passes a null payId, so transactionId must be non-empty or the two-argument
        // finishPurchase throws IllegalArgumentException.
        finishPurchase(purchaseId, null);
    }
	
	@Override
	public void retryUnfinishedPurchase(PPCallback callback) {
		// A null callback picks the overload of Utility.checkUnfinishedTransaction that takes no
		// callback; both login post-processing paths use that form.
		if (callback == null) {
	        // unfinished purchase가 있으면 process 한다.
			Utility.checkUnfinishedTransaction();
		} else {
			Utility.checkUnfinishedTransaction(callback);
		}
	}
	
	@Override
	public boolean openCustomerCenter(Activity act) {
        Intent intent = new Intent(act, PPCustomerCenter.class);
        // setFlags replaces any earlier flags with just SINGLE_TOP, so a customer center already
        // on top of the stack is reused instead of stacked again. The method always returns true.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		act.startActivity(intent);
		return true;
	}
	
	@Override
	public boolean openCustomerCenter(Activity act,String nation_cd) {
        Intent intent = new Intent(act, PPCustomerCenter.class);
        // The only difference from the one-argument overload is the nation_cd extra, passed
        // unchanged.
        intent.putExtra("nation_cd", nation_cd);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		act.startActivity(intent);
		return true;
	}

	/**
	 * FCM 토큰을 받아 푸시 서버에 등록한다.
	 *
	 * @param context
	 *            [in] unity activity
	 * @param regiId
	 *            [in] GCM 등록 ID
	 * @param givenCallback
	 *            [in] 등록 결과 콜백 (null이면 기본 콜백 사용)
	 */
	public void registerDeviceTokenToPushServer(final Context context, final String regiId,
			ApiCallback<RegisterTokenResult> givenCallback) {
		final ApiCallback<RegisterTokenResult> callback;

		// With no callback given, a default one is built. On success it stores the server's
		// push-allow flag, subscribes to every topic in getSubscription and unsubscribes from
		// every topic in getUnsubscription; null or empty arrays are skipped.
		if (givenCallback == null) {
			callback = new ApiCallbackAdapter<RegisterTokenResult>() {

				@Override
			public void onError(Throwable e) {
				PPLog.e("registerDeviceTokenToPushServer is fialed");
			}

			@Override
			public void onSuccess(RegisterTokenResult result) {
				PPLog.e("registerDeviceTokenToPushServer is success");
				Utility.savePushAllow(result.isC2dmNotificationYn());
				PPLog.d("register token : " + result.toString());
				Utility.savePushAllow(result.isC2dmNotificationYn());
						String[] subscriptions = result.getSubscription();
						String[] unsubscriptions = result.getUnsubscription();
			
						if (subscriptions != null && subscriptions.length > 0) {
							PPLog.e("subscription 시작");
							for (int i = 0; i < subscriptions.length; i++) {
								PPLog.e(subscriptions[i]);
								PPPushRemote.Factory.getInstance()
										.subscribeToTopic(subscriptions[i]);
							}
							PPLog.e("subscription 끝");
						}
			
						if (unsubscriptions != null && unsubscriptions.length > 0) {

							PPLog.e("unsubscription 시작");
							for (int i = 0; i < unsubscriptions.length; i++) {
								PPLog.e(unsubscriptions[i]);
								PPPushRemote.Factory.getInstance()
										.unsubscribeFromTopic(unsubscriptions[i]);
							}
							PPLog.e("unsubscription 끝");
						}
			}
			};
		} else {
			callback = givenCallback;
		}

		// Registration waits for an FCM token: this adapter overrides only onSuccess, so
		// PPCore.registerGCM runs only once a token arrives. It gets both that token and the
		// regiId passed in.
		PPPushRemote.Factory.getInstance().requestFcmToken(context,
				new PPCallbackAdapter<String>() {
					@Override
					public void onSuccess(String value) {
						PPCore.getInstance().registerGCM(value, regiId, true,
								callback);
					}

				});
	}

	/**
	 * GCM 서비스 시작
	 */
	public void startGCMService(final Context context) {
		// TextUtils.isEmpty treats both null and "" as missing, so without a sender id the method
		// only logs and push registration never starts.
		if (TextUtils.isEmpty(PPCore.getInstance().getConfig().optionalConfig.gcmSenderId)) {
			Log.v("pplus", "GCM: senderID is null");
		} else {
			doGCMService(context);
		}
	}

	/**
	 * GCM 서비스 시작
	 */
	public void doGCMService(final Context context) {
		// Repeats the sender-id check, so calling this directly with no sender id also just logs
		// and returns.
		if (TextUtils.isEmpty(PPCore.getInstance().getConfig().optionalConfig.gcmSenderId)) {
			Log.v("pplus", "GCM: if you want use GCM, set Sender ID");
		} else {
			PPLog.e("dogcmservice else");
			// Passes the GCMRegistrar id as regiId together with its own callback, so the default
			// callback in registerDeviceTokenToPushServer is not used on this path.
			registerDeviceTokenToPushServer(context,GCMRegistrar.getRegistrationId(context),
							new ApiCallbackAdapter<RegisterTokenResult>() {

								@Override
								public void onError(Throwable e) {
									PPLog.e("register token is failed");
								}

								@Override
								public void onSuccess(RegisterTokenResult result) {
									PPLog.d("register token : " + result.toString());

									// The push-allow flag is stored before the topic loops run, so
									// a failure while subscribing leaves the flag already saved.
									Utility.savePushAllow(result.isC2dmNotificationYn());
									String[] subscriptions = result.getSubscription();
									String[] unsubscriptions = result.getUnsubscription();
				
									if (subscriptions != null && subscriptions.length > 0) {
										PPLog.e("subscription 시작");
										for (int i = 0; i < subscriptions.length; i++) {
											PPLog.e(subscriptions[i]);
											PPPushRemote.Factory.getInstance()
													.subscribeToTopic(subscriptions[i]);
										}
										PPLog.e("subscription 끝");
									}
				
									if (unsubscriptions != null && unsubscriptions.length > 0) {
										PPLog.e("unsubscription 시작");
										for (int i = 0; i < unsubscriptions.length; i++) {
											PPLog.e(unsubscriptions[i]);
											PPPushRemote.Factory.getInstance()
													.unsubscribeFromTopic(unsubscriptions[i]);
										}
										PPLog.e("unsubscription 끝");
									}
								}

							});
		}
	}

	public String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	@Override
	public long exportContacts(final PPCallback callback) {
		// The long is whatever PPCore.exportContacts returns right away; the export result itself
		// comes back later through JSONManager.
		return PPCore.getInstance().exportContacts(
				new ApiCallbackAdapter<Long>() {
					@Override
					public void onSuccess(Long result) {
						JSONManager.invokeOnExportContacts(result, callback);
					}

					@Override
					public void onError(Throwable e) {
						JSONManager.invokeOnExportContactsFail(e, callback);
					}
				});
	}

	@Override
	public void request(final String path, final String jsonParam,
			final String method, boolean requireAccessToken, final String extraInfo, final PPCallback callback) {
		// The JSON text becomes a map before the core call; path and extraInfo are handed back to
		// JSONManager with the result so the caller can match a response to its request.
		Map<String, Object> param = Utility.convertJSONString(jsonParam);

		PPCore.getInstance().request(path, param, method,
				requireAccessToken, extraInfo, 
				new ApiCallbackAdapter<String>() {
					@Override
					public void onSuccess(String result) {
						JSONManager.invokeOnRequest(path, extraInfo, result,
								callback);
					}

					@Override
					public void onError(Throwable e) {
						JSONManager.invokeOnRequestFail(path, extraInfo, e, callback);
					}
				});
	}

	@Override
	public Bitmap getContactsProfileImage(String profileImageId) {
		return PPCore.getInstance().getContactsProfileImage(profileImageId);
	}

	/**
	 * Static, so it changes the core timeout without needing this instance; the request_timeout
	 * property in setPropertiesToCore reaches the same PPCore setter.
	 */
	public static void setRequestTimeout(int timeout) {
		PPCore.setRequestTimeout(timeout);
	}

	@Override
	public void checkPublisherPolicy(Activity activity, PPCallback callback) {
		if (Utility.isAgreeAllEula()) {
			if (callback != null) {
				callback.onSuccess(JSONManager.composeDelegateMsgWithValue(PP_RESPONSE_CODE_SUCCESS,
						"true"));
			}
		} else {
			if (callback != null) {
				// A second call while the slot is taken returns here without opening another
				// policy screen, and its callback is dropped. A null callback skips the slot
				// entirely and still opens the screen.
				if (CallbackManager.inUse(CallbackManager.CHECK_TERM_AND_POLICY)) {
					return;
				}
				CallbackManager.put(CallbackManager.CHECK_TERM_AND_POLICY, callback);
			}
			Intent i = new Intent(activity, PPPublisherPolicy.class);
			activity.startActivity(i);
		}
	}

	@Override
	public void checkPublisherPolicy(Activity activity, PPCallback callback, String nation_cd) {
		if (Utility.isAgreeAllEula()) {
			if (callback != null) {
				callback.onSuccess(JSONManager.composeDelegateMsgWithValue(PP_RESPONSE_CODE_SUCCESS,
						"true"));
			}
		} else {
			if (callback != null) {
				if (CallbackManager.inUse(CallbackManager.CHECK_TERM_AND_POLICY)) {
					return;
				}
				CallbackManager.put(CallbackManager.CHECK_TERM_AND_POLICY,
						callback);
			}
			Intent i = new Intent(activity, PPPublisherPolicy.class);
			i.putExtra("nation_cd", nation_cd);
			activity.startActivity(i);
		}
	}

	@Override
	public void setPublisherPolicy(boolean agree) {
		// Only the mobile-privacy agreement is written; the other EULA flags that isAgreeAllEula
		// checks are left as they were.
		Utility.setAgreePolicyMobilePrivacy(agree);
	}
	
	public void callDelegateLoginSuccess() {
		// loginProcess runs first, so push registration and any purchase retry are already under
		// way before the delegate hears about the login.
		loginProcess();
		// Delegate call login success.
		JSONManager.invokeOnLogin();
	}

	private void loginProcess() {
		
		// Clears the intentional-logout flag, so this login counts as a normal session.
		PPCore.getInstance().setIntentionalLogout(false);
		
		Member member = PPCore.getInstance().getLoginMember();
		// Clears a cookie through UIHelper for the member that just logged in.
		UIHelper.clearFacebookCookie(PPCore.getInstance()
				.getCtx(), member);

		// gcm 서비스 시작
		((PPImpl)PPImpl.getInstanceIfValid()).startGCMService(PPCore.getInstance().getCtx());

		// Off unless use_retry_unfinished_purchase_onlogin set this option through
		// setPropertiesToCore.
		if(PPCore.getInstance().getConfig().optionalConfig.useRetryUnfinishedPurchaseOnlogin){
			// unfinished purchase가 있으면 process 한다.
			PPImpl.getInstanceIfValid().retryUnfinishedPurchase(null);
		}
	}

	public void welcomeToast() {
		Member member = PPCore.getInstance().getLoginMember();
		// Shows the welcome toast only when no external session id is set. It needs a logged-in
		// member, because the nickname and profile URL are read from it.
		if (PPCore.getInstance().getExternalSessionId() == null) {
			// Slide down notification 
			showToast(new ExtendedToastInfo(R.drawable.pp_user_icon_small, PPCore.getInstance().getCtx().getString(
					R.string.pp_login_success, member.getNickname()), member
					.getProfileImgUrl(), true));
		}
	}

	public void callDelegateLoginFail(Throwable e) {
		// Delegate call login fail.
		JSONManager.invokeOnLoginFail(e);
	}

	@Override
	public void setMainDelegate(PPDelegate delegate) {
		// The same object becomes PPCore's status listener, so one delegate gets both the
		// callbacks from this class and the core's status events.
		this.delegate = delegate;
		PPCore.getInstance().setStatusListener(delegate);
	}

	// Unity에서 Main Thread의 Handler 객체를 받아오지 못해서 강제로 Main Thread의 Handler 객체를
	// 만들어준다.
	private void errorHandlingForUnity() {
		// 1) Main Thread의 메시지 루퍼 객체를 가져온다.
		final Looper m_Looper = Looper.getMainLooper();
		// 2) Main Thread와 연결된 핸들러 객체를 생성한다.
		Handler m_Handler = new Handler(m_Looper);

		// 3) 핸들러의 post메서드에 Runnable 객체를 매개변수로 호출한다.
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				// 4) 등록된 Runnble객체가 Main Thread에서 호출된다.
				// Before API 16, loading AsyncTask on the main thread makes its internal handler
				// bind to the main looper. It is posted to the main looper because initialize may
				// be called from a Unity thread.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					try {
						Class.forName("android.os.AsyncTask");
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public static synchronized PP initialize(Context ctx, Handler handler) {
		// Screen orientation is reset before construction, so a new instance starts from the
		// orientation UIHelper sets up.
		UIHelper.resetScreenOrientation();
		// Each call builds a new instance and runs PPCore.init again, replacing the instance any
		// earlier call left.
		instance = new PPImpl(ctx, handler);
		return instance;
	}

	/**
	 * 크랙 어플이 있으면 서비서 중지
	 */
	private void checkCrackApps(final Context context, final Handler handler) {
		// The cached list is used when present. Otherwise the list is fetched, cached on success
		// and then checked; an error only goes to the adapter's default handling, so nothing is
		// checked and nothing is cached.
		if (crackAppListCache != null) {
			checkCrackApps(context, handler, crackAppListCache);
		} else {
			PPCore.getInstance().listCrackApps(new ApiCallbackAdapter<List<String>>() {
				@Override
				public void onError(Throwable e) {
					super.onError(e);
				}
		
				@Override
				public void onSuccess(List<String> crackApps_tmp) {
					super.onSuccess(crackApps_tmp);
					PPLog.d("pplus", "App : " + crackApps_tmp);
					crackAppListCache = crackApps_tmp;
					checkCrackApps(context, handler, crackApps_tmp);
				}		
			});
		}
	}

	private void checkCrackApps(final Context context, final Handler handler, List<String> crackApps) {
		// For each listed package, a non-null launch intent means it is installed and can be
		// launched. The first hit shows a long toast and schedules this process to be killed 5000
		// ms later; an empty list does nothing.
		PackageManager pkgMgr = context.getPackageManager();
		for (String crackApp : crackApps) {
			Intent intent = pkgMgr.getLaunchIntentForPackage(crackApp);
			if (intent != null) {
				Toast.makeText(context, crackApp + " " + context.getString(R.string.pp_error_crackapp), Toast.LENGTH_LONG).show();
				
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}, 5000L);
				// Stops at the first match, so only one toast and one kill are ever scheduled per
				// check.
				break;
			}
		}
	}

	@Override
	public void setProperties(String jsonString) {
		
		PPLog.d("pplus", "setProperties called");
		
		// Each JSON value goes through Utility.checkEnumProperties, which can turn it into the
		// enum type that setPropertiesToCore later casts to. If parsing throws a JSONException,
		// the keys already read stay in the map and processing continues.
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject jobj = new JSONObject(jsonString);
			Iterator<String> iterKey = jobj.keys();
			while (iterKey.hasNext()) {
				String key = iterKey.next();
				Object value = jobj.get(key);
				value = Utility.checkEnumProperties(key, value);
				map.put(key, value);
			}
		} catch (JSONException e) {
			PPLog.e("setProperties exception : ", e);
		}
		
		// The receiver check runs before the config changes, so the RuntimeException it can throw
		// leaves the current config untouched.
		checkReferrerReceiver(map);	
		setPropertiesToCore(map);		
		UIHelper.resetScreenOrientation();
			
		// Runs 300 ms later and reads checkCrackTools from the config at that time, so a value
		// just set by android_check_crack_tools takes effect.
		PPCore.getInstance().getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (PPCore.getInstance().getConfig().optionalConfig.checkCrackTools) {
					checkCrackApps(PPCore.getInstance().getCtx(), PPCore.getInstance().getHandler());
				}
			}
		}, 300L);
	}
	
	private void checkReferrerReceiver(Map<String, Object> map) {
		// When android_disable_referrer_receiver_check is a true boolean, the manifest check is
		// skipped.
		if (map.containsKey("android_disable_referrer_receiver_check")) {
			Boolean value = (Boolean)map.get("android_disable_referrer_receiver_check");
			if (value) {
				return;
			}
		}
		
		Class<?> clazz = ReferrerReceiver.class;
		final Context context = PPCore.getInstance().getCtx();
		final ComponentName receiverName = new ComponentName(context, clazz);
		try {
		    // A receiver that is declared but not exported makes this method throw, which aborts
		    // setProperties. A receiver missing from the manifest only logs NameNotFoundException
		    // and lets setup continue.
		    final ActivityInfo receiverInfo = context.getPackageManager().getReceiverInfo(receiverName, 0);
	    	if (!receiverInfo.exported) {
	    		throw new RuntimeException(clazz.getName()+" doesn't have android:exported attribute or android:exported = false");
	    	}
		} catch (PackageManager.NameNotFoundException e) {
			PPLog.e("Install Referrer Receiver check : " + e.getMessage());
			e.printStackTrace();
		}		
	}
	
	public void setPropertiesToCore(Map<String, Object> map) {
		
		// Starts from the current config's values; each key found in the map overrides one field,
		// and absent keys keep their old values.
		PPConfig oldConfig = PPCore.getInstance().getConfig();
		long appId = oldConfig.appId;
		String appKey = oldConfig.appKey;
		String appSecret = oldConfig.appSecret;
		PPConfig.ApiServer targetServer = oldConfig.targetServer;
		boolean adultAuthRequired = oldConfig.adultAuthRequired;
		
		if (map.containsKey("app_id")) {
			// The casts set the input types: app_id and the port or timeout values must be
			// int-sized JSON numbers, and flags must be JSON booleans, or a ClassCastException
			// escapes.
			appId = (Integer)map.get("app_id");
		}
		if (map.containsKey("app_key")) {
			appKey = (String)map.get("app_key");
		}
		if (map.containsKey("app_secret")) {
			appSecret = (String)map.get("app_secret");
		}
		if (map.containsKey("target_server")) {
			targetServer = (PPConfig.ApiServer)map.get("target_server");
		}
		if (map.containsKey("require_age_verification")) {
			adultAuthRequired = (Boolean)map.get("require_age_verification");
		}
		
		// This is the same object the old config holds, so the changes below are visible through
		// oldConfig before setConfig runs.
		PPConfig.OptionalConfig opConfig = oldConfig.optionalConfig;
		if (map.containsKey("log_level")) {
			opConfig.logLevel = (LogLevel)map.get("log_level");
		}
		if (map.containsKey("android_screen_orientation")) {
			opConfig.screenOrientation = (PPConfig.ScreenOrientation)map.get("android_screen_orientation");
			
			// Below API 9, SENSOR_LANDSCAPE is replaced with plain LANDSCAPE; the same rule is
			// applied to csboardOrientation below.
			if (opConfig.screenOrientation == PPConfig.ScreenOrientation.SENSOR_LANDSCAPE && 
					Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				// SENSOR_LANDSCAPE is not supported by API 8 2.2 or less
				opConfig.screenOrientation = PPConfig.ScreenOrientation.LANDSCAPE;
			}
		}
		if (map.containsKey("allow_vm")) {
			opConfig.allowVm = (Boolean)map.get("allow_vm");
		}
		if (map.containsKey("share_udid")) {
			opConfig.shareUdid = (Boolean)map.get("share_udid");
		}
		if (map.containsKey("use_analytics")) {
			opConfig.useAnalytics = (Boolean)map.get("use_analytics");
		}
		if (map.containsKey("use_imei")) {
			opConfig.useImei = (Boolean)map.get("use_imei");
		}
		// An explicit android_csboard_orientation wins. Otherwise the customer-center orientation
		// follows android_screen_orientation when that key is present, and if neither key is
		// present it stays as it was.
		if (map.containsKey("android_csboard_orientation")) {
			opConfig.csboardOrientation = (PPConfig.ScreenOrientation)map.get("android_csboard_orientation");
			
			if (opConfig.csboardOrientation == PPConfig.ScreenOrientation.SENSOR_LANDSCAPE && 
					Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				// SENSOR_LANDSCAPE is not supported by API 8 2.2 or less
				opConfig.csboardOrientation = PPConfig.ScreenOrientation.LANDSCAPE;
			}
		} else if(map.containsKey("android_screen_orientation")) {
			// backward compatibility
			opConfig.csboardOrientation = opConfig.screenOrientation; 
		}
		if (map.containsKey("android_gcm_sender_id")) {
			opConfig.gcmSenderId = (String)map.get("android_gcm_sender_id");
		}
		if (map.containsKey("android_target_market")) {
			opConfig.pg = (PPConfig.PG)map.get("android_target_market");
		}
		if (map.containsKey("android_tstore_application_id")) {
			// Store application ids go into purchaseInitMap, not into the config, for the purchase
			// code to read.
			purchaseInitMap.put("android_tstore_application_id"
					, map.get("android_tstore_application_id"));
		}
		
		if (map.containsKey("android_onestore_application_id")) {
			purchaseInitMap.put("android_onestore_application_id"
					, map.get("android_onestore_application_id"));
		}
		
		// 3pp-sdk - session
		if (map.containsKey("external_platform_session_id")) {
			// The external session values go straight into PPCore setters. welcomeToast skips its
			// toast whenever an external session id is set.
			PPCore.getInstance().setExternalSessionId((String)map.get("external_platform_session_id"));
		}
		if (map.containsKey("external_platform_code")) {
			PPCore.getInstance().setExternalPlatformCode((PlatformCode)map.get("external_platform_code"));
		}
		if (map.containsKey("external_access_token")) {
			PPCore.getInstance().setExternalAccessToken((String)map.get("external_access_token"));
		}
		// 3pp-sdk - player
		if (map.containsKey("external_nickname")) {
			PPCore.getInstance().setExternalNickName((String)map.get("external_nickname"));
		}
		if (map.containsKey("external_profile_img_url")) {
			PPCore.getInstance().setExternalProfileImgUrl((String)map.get("external_profile_img_url"));
		}
		if (map.containsKey("request_timeout")) {
			PPCore.setRequestTimeout((Integer)map.get("request_timeout"));
		}
		if (map.containsKey("display_sdk_version")) {
			UIHelper.displaySDKVersion((Boolean)map.get("display_sdk_version"));
		}
		if (map.containsKey("extra_session_info")) {
			PPCore.getInstance().setSessionExtraString((String)map.get("extra_session_info"));
		}
		if (map.containsKey("android_check_crack_tools")) {
			opConfig.checkCrackTools = (Boolean)map.get("android_check_crack_tools");
		}

		if (map.containsKey("use_retry_unfinished_purchase_onlogin")) {
			opConfig.useRetryUnfinishedPurchaseOnlogin = (Boolean)map.get("use_retry_unfinished_purchase_onlogin");
		}
		if (map.containsKey("enable_camera_gallery_profile")) {
			enableCameraGalleryProfile = (Boolean)map.get("enable_camera_gallery_profile");
		}
		if (map.containsKey("develop_env_server_host")) {
			opConfig.developEnvServerHost = (String)map.get("develop_env_server_host");
		}
		if (map.containsKey("develop_env_server_port")) {
			opConfig.developEnvServerPort = (Integer)map.get("develop_env_server_port");
		}
		if (map.containsKey("develop_env_server_urlprefix")) {
			opConfig.developEnvUrlPrefix = (String)map.get("develop_env_server_urlprefix");
		}
		
		
		// Only now is a new PPConfig built from the merged values and installed in PPCore, so
		// every override above applies at once.
		PPConfig newConfig = new PPConfig(appId, appKey, appSecret, targetServer, adultAuthRequired, opConfig);
		PPCore.getInstance().setConfig(newConfig);
		
		// Toast 출력(서버 정보)
		final PPConfig.ApiServer targetServerTemp = targetServer;
		PPCore.getInstance().getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// On any server other than REAL, REAL_GLOBAL or NEON_REAL, a long toast 300 ms
				// later shows the server name in 40-size text.
				if (targetServerTemp != PPConfig.ApiServer.REAL && 
						targetServerTemp != PPConfig.ApiServer.REAL_GLOBAL &&
						targetServerTemp != PPConfig.ApiServer.NEON_REAL) {
					Toast toast = Toast.makeText(PPCore.getInstance().getCtx(), "\n" + targetServerTemp + " environment\n", Toast.LENGTH_LONG);
					TextView textView = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
					textView.setTextSize(40);
					toast.show();
				}
				
			}
		}, 300L);
		
		// Logs a single marker line built from the SDK version with spaces and dots removed, the
		// target server name and the log level.
		Log.d("pplus", "135A" + UIHelper.getSDKVersion().replace(" ", "").replace(".", "") + targetServer.name() + opConfig.logLevel + "ED");
		
		// The first referrer attempt starts 5000 ms after the config is applied.
		PPCore.getInstance().getHandler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				sendReferrer(1);
				
			}
		}, 5000L);
		
	}

	private void sendReferrer(final int tryCount) {
		// A non-empty timestamp in this preferences file means a referrer was stored. Once the
		// server confirms it, the whole file is cleared; on error the data is kept and this method
		// does not retry.
		SharedPreferences pref = PPCore.getInstance().getCtx().getSharedPreferences("referrer_shared_preference", Context.MODE_PRIVATE);
		String timestamp = pref.getString("timestamp", "");
		if (timestamp.length() > 0) {
			PPLog.d("got install referrer");
			String referrer = pref.getString("referrer", "");
			PPLog.d("referrer: " + referrer + ", timestamp: " + timestamp);
			PPCore.getInstance().sendReferrer(referrer, timestamp, new ApiCallbackAdapter<String>() {
				@Override
				public void onError(Throwable e) {
					PPLog.e("saving install referrer failed", e);
				}
				@Override
				public void onSuccess(String result) {
					PPLog.d("saving install referrer success: " +  result);
					SharedPreferences pref = PPCore.getInstance().getCtx().getSharedPreferences("referrer_shared_preference", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.clear();
					editor.commit();
				}
			});
		} else {
			PPLog.d("no install referrer");
			// With nothing stored yet, it checks again every 5000 ms until tryCount reaches 5.
			// Starting from 1, that makes at most five checks, about 5, 10, 15, 20 and 25 seconds
			// after setPropertiesToCore.
			if (tryCount < 5) {
				PPCore.getInstance().getHandler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						sendReferrer(tryCount + 1);
					}
				}, 5000L);
			}
		}
	}

	public void showToast(ExtendedToastInfo toastInfo) {

		Context ctx = PPCore.getInstance().getCtx();
		View welcomeView = LayoutInflater.from(ctx).inflate(R.layout.pp_noti_welcome, null);

		TextView txtView = (TextView) welcomeView.findViewById(R.id.pp_noti_welcome_text);
		PPConfig.ApiServer targetServer = PPCore.getInstance().getConfig().targetServer;
		// On the real servers the message is shown as is; anywhere else it gets a prefix, for
		// example "[QA, 1] " followed by the message.
		if (targetServer == PPConfig.ApiServer.REAL || targetServer == PPConfig.ApiServer.REAL_GLOBAL
				|| targetServer == PPConfig.ApiServer.NEON_REAL) {
			txtView.setText(toastInfo.msg);
		} else {
			txtView.setText("[" + targetServer.name() + ", "
					+ PPCore.getInstance().getConfig().appId + "] " + toastInfo.msg);
		}
		
		final ImageView profile = (ImageView) welcomeView.findViewById(R.id.pp_noti_welcome_img);
		profile.setImageDrawable(ctx.getResources().getDrawable(toastInfo.imgRes));

		final Toast toast = new Toast(ctx);
		// A short toast at the top of the screen; the layout is wrapped in a padded vertical
		// LinearLayout so the dimension resources set its margins.
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		LinearLayout ll = new LinearLayout(ctx);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(welcomeView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		int sidePadding = PPCore.getInstance().getCtx()
				.getResources().getDimensionPixelSize(R.dimen.pp_noti_side_padding);
		int upperPadding = PPCore.getInstance().getCtx()
				.getResources().getDimensionPixelSize(R.dimen.pp_noti_top_padding);
		ll.setPadding(sidePadding, upperPadding, sidePadding, 0);
		toast.setView(ll);

		// With an image URL, show is called only from onLoad, so the toast appears only after the
		// image callback fires. Without a URL it is shown at once with the drawable resource.
		if (toastInfo.imgUrl != null) {
			ImageGetter.getImage(new ImageCallbackAdapter() {
				@Override
				public void onLoad(Bitmap content) {
					profile.setImageBitmap(content);
					toast.show();
				}
			}, toastInfo.imgUrl, true);
		} else {
			toast.show();
		}
	}

	@Override
	public String getGcmRegistrationId() {
		return GCMRegistrar.getRegistrationId(PPCore.getInstance().getCtx());
	}

	public void changeOrientation(PPConfig.ScreenOrientation newOrientation) {
		// Changes the live config object in place rather than building a new PPConfig, so the next
		// screen that reads screenOrientation sees the change.
		PPCore.getInstance().getConfig().optionalConfig.screenOrientation = newOrientation;
	}

	@Override
	public void registerAlarm(int alarmId,long intervalMillis,String jsonStr)
	{
		PPCore core = PPCore.getInstance();
		// Does nothing if no core instance exists.
		if( core != null )
		{
			Utility.registerAlarm(core.getCtx(),alarmId,intervalMillis,jsonStr);
		}
	}
	

	@Override
	public void registerAlarm_fcm(int alarmId,long intervalMillis,String jsonStr)
	{
		PPCore core = PPCore.getInstance();
		if( core != null )
		{
			Utility.registerAlarm_fcm(core.getCtx(),alarmId,intervalMillis,jsonStr);
		}
	}
	
	@Override
	public void cancelAlarm(int alarmId)
	{
		Utility.cancelAlarm(alarmId);
	}

	@Override
	public void cancelAlarm_fcm(int alarmId)
	{
		Utility.cancelAlarm_fcm(alarmId);
	}
	
	@Override
	public void vibrate(long time)
	{
		Utility.vibrate(time);
	}

	@Override
	public void getSubscribedToTopicPush(String tag) {

	}

	@Override
	public void subscribeToTopicPush(String tag) {
		PPPushRemote.Factory.getInstance().subscribeToTopic(tag);
	}

	@Override
	public void unsubscribeFromTopicPush(String tag) {
		PPPushRemote.Factory.getInstance().unsubscribeFromTopic(tag);
	}

	@Override
	public void setPushAllow(boolean isAllow) {
		// The flag is saved locally first and the AOS_AD topic is switched at once; the server
		// call comes last, and if it fails that is only logged, leaving the local state as set.
		PPLog.d("setPushAllow " + Boolean.toString(isAllow));
		Utility.savePushAllow(isAllow);

		if(isAllow == false)
		{
			PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_AD");
		}
		else
		{
			PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_AD");
		}
		
		PPCore.getInstance().setPushAllow(new ApiCallbackAdapter<String>(){
		    @Override
		    public void onSuccess(String result) {
		    	
		    }
	
		    @Override
		    public void onError(Throwable e) {
				PPLog.e("setAllow request failed" + e.toString());
		    }
		}, isAllow);
	}

	@Override
	public boolean isPushAllow() {
		return Utility.isPushAllow();
	}

	@Override
	public void setLocalPushAllow(boolean isAllow) {
		PPLog.d("setLocalPushAllow " + Boolean.toString(isAllow));
		// Stored locally only: no topic change and no server call.
		Utility.saveLocalPushAllow(isAllow);
	}

	@Override
	public boolean isLocalPushAllow() {
		return Utility.isLocalPushAllow();
	}

	@Override
	public void openTermsAndPolicy(Activity activity) {
		// Orientation is reset before the terms screen opens.
		UIHelper.resetScreenOrientation();
		Intent i = new Intent(activity, PPTermsAndPolicy.class);
		activity.startActivity(i);
	}

	@Override
	public String getTimeZoneOffset() {
		// getRawOffset leaves out daylight saving and is in milliseconds, so it is divided by
		// 1000. For example, UTC+9 gives 32400000 and returns "32400"; UTC-3:30 gives "-12600".
		TimeZone timezone = TimeZone.getDefault();
		PPLog.d("pplus", "[getTimeZoneOffset] timezone:" + timezone.getDisplayName() + ",offset(in seconds):" + timezone.getRawOffset() / 1000 + ",offset(in hours):" + timezone.getRawOffset() / 1000 / 3600);
		return Long.toString(timezone.getRawOffset() / 1000);  
	}
	
    @Override
	public void finishPurchase(String transactionId, String payId) {
		PPLog.w("pplus", "called finishPurchase transaction_id: " + transactionId + ", pay_id:" + payId);
        // At least one of the two ids must be non-empty; with both null or "", it throws before
        // looking at the core.
        if (TextUtils.isEmpty(transactionId) && TextUtils.isEmpty(payId)) {
        	throw new IllegalArgumentException("Transaction id or payId must required.");
        }
    	PPCore core = PPCore.getInstance();
        if (core == null) {
        	PPLog.w("pplus", "PPCore is null");
        } else {
        	// Only the GOOGLEPLAY payment gateway finishes anything; any other gateway leaves this
        	// method without action.
        	switch (core.getConfig().optionalConfig.pg) {
        	case GOOGLEPLAY:
            	GoogleplayUtil.finishPurchase(transactionId, payId);            		
        		break;
			default:
				break;
        	}
        }
	}
    
    @Override
	public void getPriceLocalization(Activity activity, String[] list) {
		
		// A portrait app gets the portrait activity with the opening animation turned off. Every
		// other orientation uses the default activity and transition.
		if (PPCore.getInstance().getConfig().optionalConfig.screenOrientation == PPConfig.ScreenOrientation.PORTRAIT) {
	        // The array is copied into an ArrayList so it can travel as an intent extra under
	        // INAPP_ID. REORDER_TO_FRONT brings an existing instance forward instead of creating a
	        // new one.
	        ArrayList<String> stringList = new ArrayList<String>(Arrays.asList(list));
	        Intent intent = new Intent(activity, PPPurchaseGoogleLocalPrice_port.class);
	        intent.putExtra("INAPP_ID", stringList);
	        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        // 애니메이션 없앰
	        activity.startActivity(intent);
	        activity.overridePendingTransition(0, 0);	
			
		} else {
	        ArrayList<String> stringList = new ArrayList<String>(Arrays.asList(list));
	        Intent intent = new Intent(activity, PPPurchaseGoogleLocalPrice.class);
	        intent.putExtra("INAPP_ID", stringList);
	        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        activity.startActivity(intent);		
	        
		}
	}

	@Override
	public void setAdvertisePolicy(boolean adTermsAgree, boolean adNightAgree) {
		// The short form always shows the confirmation toast.
		setAdvertisePolicy(adTermsAgree, adNightAgree, true);
	}

	@Override
	public void setAdvertisePolicy(boolean adTermsAgree, boolean adNightAgree, boolean showConfirmToast) {
    	
		boolean nightAgree;
		// Night agreement only counts when the main ad terms are agreed. For example, (false,
		// true) is sent as (false, false).
		if (adTermsAgree) {
			nightAgree = adNightAgree;
		} else {
			nightAgree = false;
		}
		
		// Topics are switched before the server answers. With no terms, AOS_AD and AOS_NG are both
		// dropped; with terms but no night, only AOS_AD is kept; with both, both are subscribed.
		if(adTermsAgree == false)
		{
			PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_AD");
			PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_NG");
		}
		else if(adNightAgree == false )
		{
			PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_AD");
			PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_NG");
		}
		else
		{
			PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_AD");
			PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_NG");
		}
		// Stored agreements, the timestamp in seconds and the optional toast are updated only
		// after the server succeeds. After a failure the topics have changed but the stored flags
		// have not.
		PPCore.getInstance().setAdvertisePolicy(adTermsAgree, nightAgree, new ApiCallbackAdapter<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
            	Utility.setAgreeAdvertise(adTermsAgree, nightAgree, System.currentTimeMillis() / 1000);
            	if (showConfirmToast) {
            		UIHelper.makeEulaConfirmToast(PPCore.getInstance().getCtx() ,adTermsAgree, nightAgree);
            	}
            }
        });
	}

	@Override
	public void setAdvertisePolicyLocal(boolean adTermsAgree,
			boolean adNightAgree) {
		// Local-only version: it stores the same adjusted night value, with a timestamp in
		// seconds, but changes no topics and makes no server call.
		Utility.setAgreeAdvertiseLocal(adTermsAgree, adTermsAgree ? adNightAgree : false, System.currentTimeMillis() / 1000);
	}

	@Override
	public boolean isAdvertiseTerm() {
		return Utility.isAdvertiseTerm();
	}

	@Override
	public boolean isAdvertiseNightTerm() {
		return Utility.isAdvertiseNightTerm();
	}
	
	/**
	 * Returns null when the class cannot be found; the exception is printed, not rethrown.
	 */
	private Class<?> loadClass(String cName) {
		Class<?> c;
		try {
			c = Class.forName(cName);
			return c;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override 
	public void loginByGuest_share(final String thread_name, final Activity activity, final PPCallback callback) {
		// The current EULA and ad agreements are read once here and sent with the login request,
		// together with the SDK version and thread_name.
		boolean agreeMobileService = Utility.isAgreeMobileServiceEula();
		boolean agreePrivacy = Utility.isAgreePrivacyEula();
		boolean agreeAD = Utility.isAdvertiseTerm();
		boolean agreeADNight = Utility.isAdvertiseNightTerm();
		
		PPCore.getInstance().loginByGuest_share(new ApiCallbackAdapter<Member>() {
					@Override
					public void onSuccess(Member result) {
						PPLog.d("pplus_login", "registerWithSNS api call success!"
								+ " [loginByGuest_share] ");
						// 멤버 로그인시에 맴버에 대한 정보를 저장합니다.
						Utility.setSnsOAuthProvider("snsOAuthProvider", SnsService.guest.name());
						String value = PPCore.getInstance().getJsonLoginResult();
						String jsonString = JSONManager.composeDelegateMsgWithValue(PP_RESPONSE_CODE_SUCCESS, value);
						callback.onSuccess(jsonString);
						  // Logs an analytics event with the app id, the member id and
						  // thread_name, which lets the events of one login attempt be linked.
						  PPCore.getInstance().executeElk(Long.toString(
				                  PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemberId()), "membership_sdk_callback_success_share",thread_name, "GoogleMarket");	
						
						// Post-processing runs after the caller's callback, so the caller learns
						// the login result before push and topic setup are redone.
						loginPostProcessWithGlobal();
						
					}
					@Override
					public void onError(Throwable e) {
						PPLog.d("pplus_login", "registerWithSNS api call fail!" + " [loginByGuest_share]");
						PPCore.getInstance().executeElk(Long.toString(
				                  PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemberId()), "membership_sdk_callback_fail_share",thread_name, "GoogleMarket");	
						String jsonString = JSONManager.composeDelegateMsg(e, null);
						callback.onError(jsonString);
					}
				}, UIHelper.getSDKVersion(), agreeMobileService, agreePrivacy, agreeAD, agreeADNight,thread_name);
		
	}
	

	@Override 
	public void loginByGuest_share_tq(final String thread_name, final Activity activity, final PPCallback callback) {
		
		boolean agreeMobileService = Utility.isAgreeMobileServiceEula();
		boolean agreePrivacy = Utility.isAgreePrivacyEula();
		boolean agreeAD = Utility.isAdvertiseTerm();
		boolean agreeADNight = Utility.isAdvertiseNightTerm();
		PPCore.getInstance().loginByGuest_share_tq(new ApiCallbackAdapter<Member>() {
					@Override
					public void onSuccess(Member result) {
						PPLog.d("pplus_login", "registerWithSNS api call success!"
								+ " [loginByGuest_share_tq]");
						// 멤버 로그인시에 맴버에 대한 정보를 저장합니다.
						Utility.setSnsOAuthProvider("snsOAuthProvider", SnsService.guest.name());
						String value = PPCore.getInstance().getJsonLoginResult();
						String jsonString = JSONManager.composeDelegateMsgWithValue(PP_RESPONSE_CODE_SUCCESS, value);
						callback.onSuccess(jsonString);
						PPCore.getInstance().executeElk(Long.toString(
				                  PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemberId()), "membership_sdk_callback_success_share",thread_name, "GoogleMarket");
						
						loginPostProcessWithGlobal();
					}
					@Override
					public void onError(Throwable e) {
						PPLog.d("pplus_login", "registerWithSNS api call fail!" + " [loginByGuest_share_tq]");
						PPCore.getInstance().executeElk(Long.toString(
				                  PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemberId()), "membership_sdk_callback_fail_share",thread_name, "GoogleMarket");
						String jsonString = JSONManager.composeDelegateMsg(e, null);
						callback.onError(jsonString);
					}
				}, UIHelper.getSDKVersion(), agreeMobileService, agreePrivacy, agreeAD, agreeADNight,thread_name);
		
	}
	
	@Override
	public void logoutWithGooglePlay(final Activity activity, final PPCallback callback) {
		// Both push flags are reset to true and the stored token is removed before the slot check,
		// so this happens even when a logout is already pending.
		Utility.savePushAllow(true);
		Utility.saveLocalPushAllow(true);
		Utility.removeSnsOAuthProvider("snsOAuthProviderAccessToken");
	
		// Only one logout can be pending. A call made while the LOGOUT slot is taken does nothing
		// more and its callback is dropped.
		if (!CallbackManager.inUse(CallbackManager.LOGOUT)) {
			CallbackManager.put(CallbackManager.LOGOUT, callback);
			PPCore.getInstance().logoutWithGooglePlay(new ApiCallbackAdapter<Boolean>() {
				@Override
				public void onError(Throwable e) {
					JSONManager.invokeOnLogoutFail(e);
					
					// Success and failure both open GamePlayLogin with loginout=logout; only the
					// JSONManager notification differs.
					Intent intent = new Intent(activity, GamePlayLogin.class);
					intent.putExtra("loginout", "logout");
					activity.startActivity(intent);
				}
				
				@Override
				public void onSuccess(Boolean result) {
					JSONManager.invokeOnLogout();
					
					Intent intent = new Intent(activity, GamePlayLogin.class);
					intent.putExtra("loginout", "logout");
					activity.startActivity(intent);
				}
			});
		}
	}
	
	@Override
	public void checkOldMember(String memberid,String memberpw, final PPCallback callback) {
		// On success the server's raw result string is passed on unchanged; errors are wrapped by
		// JSONManager, and a null callback is allowed.
		PPCore.getInstance().checkOldMember(new ApiCallbackAdapter<String>() {
					@Override
					public void onSuccess(String result) {
						PPLog.d("pplus_login", "checkOldMember api call success!");
						if (callback != null)
							callback.onSuccess(result);
					}
					@Override
					public void onError(Throwable e) {
						PPLog.d("pplus_login", "checkOldMember api call fail!");
						if (callback != null) {
							String jsonString = JSONManager.composeDelegateMsg(e, null);
							callback.onError(jsonString);
						}
					}
				}, memberid,memberpw);
		
	}
	
	@Override
	public void loginByGamePlayIdGuest_DMQ(final Activity activity,final PPCallback callback) {
		// Marks the device as used, then tags this attempt with the current time in milliseconds,
		// which is reused by every analytics event it logs.
		Utility.setDeviceUsed(true);
		
		long current_time = System.currentTimeMillis(); 
		
		final String thread_name = Long.toString(current_time);

		        loginByGamePlayId_DMQ(thread_name,activity, new PPCallback()
		        {
		            @Override
		            public void onSuccess(final String jsonString)
		            {
		                Log.d(getClass().getSimpleName(), "Login success check. :" + jsonString);

		                PPCore.getInstance().executeElk(Long.toString(
		                        PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemberId()), "membership_sdk_callback_success_share", thread_name, "GoogleMarket");

		                callback.onSuccess(jsonString);
		            }

		            @Override
		            public void onError(final String jsonString)
		            {
		                Log.d(getClass().getSimpleName(), "Login failed. :" + jsonString);

		                PPCore.getInstance().executeElk(Long.toString(
		                        PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemberId()), "membership_sdk_callback_fail_share", thread_name, "GoogleMarket");

		                // If the first login fails, it falls back to the tq guest login with the
		                // same tag and the caller's callback, so the caller gets the fallback's
		                // result instead of the first error.
		                PPImpl.this.loginByGuest_share_tq(thread_name, activity, callback);
		            }
		        });

	}


	public void send_latency(String jsonString)
	{
		JSONObject jsonparam = new JSONObject();
		try {
            // Reads value.callTime in milliseconds from the result JSON and sends the elapsed time
            // as a string. For example, callTime 1000 read at 1350 sends "350".
            JSONObject value = new JSONObject(jsonString).getJSONObject("value");
            long timeDiff = System.currentTimeMillis() - value.getLong("callTime");

			jsonparam.put("time_diff_value",String.valueOf(timeDiff));
			jsonparam.put("os_type","android");
			jsonparam.put("time_diff_step","time_diff_rtt");

			PPCore.getInstance().executeElk_CustomSend("latency", String.valueOf(jsonparam));
		} catch (Exception e) { PPLog.e("loginByGamePlayId failed to send diff_time"); e.printStackTrace(); }
	}

	@Override
	public void loginByGamePlayIdGuest(final Activity activity,final PPCallback callback) {
		Utility.setDeviceUsed(true);

		long current_time = System.currentTimeMillis();
		final String thread_name = Long.toString(current_time);
		loginByGamePlayId(thread_name,activity, new PPCallback()
		{
			@Override
			public void onSuccess(final String jsonString)
			{
				Log.d(getClass().getSimpleName(), "Login success check. :" + jsonString);

				send_latency(jsonString);

				PPCore.getInstance().executeElk(Long.toString(
						PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemberId()), "membership_sdk_callback_success_share", thread_name, "GoogleMarket");

				callback.onSuccess(jsonString);
			}

			@Override
			public void onError(final String jsonString)
			{
				Log.d(getClass().getSimpleName(), "Login failed. :" + jsonString);
				send_latency(jsonString);

				PPCore.getInstance().executeElk(Long.toString(
						PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemberId()), "membership_sdk_callback_fail_share", thread_name, "GoogleMarket");

				PPImpl.this.loginByGuest_share(thread_name, activity, callback);
			}
		});

	}
	
	@Override
	public String loginByGamePlayIdGuestCache(Activity activity, PPCallback callback) {
		
		// Returns the cached login JSON at once, or null when nothing is cached. A LoginAsyncTask
		// is started alongside it with the activity and callback in a map.
		String jsonString = PPDataCacheManager.getString("KEY_SHARED_LOGIN_INFO", null);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// On API 11 and above, THREAD_POOL_EXECUTOR lets the task run in parallel instead of
			// waiting behind other AsyncTasks; older devices use plain execute.
			new LoginAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Util.newMap("activity", activity, "callback", callback));
		} else {
			new LoginAsyncTask().execute(Util.newMap("activity", activity, "callback", callback));
		}
		
		return jsonString;
	}


    @Override
    public void loginByGamePlayId_DMQ(String thread_name, Activity activity, PPCallback callback)
    {
        // If a login is already pending in the LOGIN slot, this call is ignored and its callback
        // is never stored or called.
        if (!CallbackManager.inUse(CallbackManager.LOGIN))
        {
            CallbackManager.put(CallbackManager.LOGIN, callback);

            Intent intent = new Intent(activity, GamePlayLogin_DMQ.class);
            intent.putExtra("loginout", "login");
            intent.putExtra("thread_name", thread_name);
            activity.startActivity(intent);
        }

    }

	@Override
	public void loginByGamePlayId(String thread_name, Activity activity, PPCallback callback) {
		// Same single-login gate as the DMQ variant, but it opens GamePlayLogin.
		if (!CallbackManager.inUse(CallbackManager.LOGIN)) {
			CallbackManager.put(CallbackManager.LOGIN, callback);
			
			Intent intent = new Intent(activity, GamePlayLogin.class);
			intent.putExtra("loginout", "login");
			intent.putExtra("thread_name", thread_name);
			activity.startActivity(intent);
		}
	}
	
	@Override
	public void loginByProviderSns(final Activity act, final PPCallback callback, String provider,
			String access_token, String sns_user_srl, String access_token_secret) {
		
		// Agreements are read once and a millisecond tag is made, as in the other login paths.
		boolean agreeMobileService = Utility.isAgreeMobileServiceEula();
		boolean agreePrivacy = Utility.isAgreePrivacyEula();
		boolean agreeAD = Utility.isAdvertiseTerm();
		boolean agreeADNight = Utility.isAdvertiseNightTerm();
		long current_time = System.currentTimeMillis(); 
		final String thread_name = Long.toString(current_time);
		
		// When the shared-UDID option is on, a toast is shown and the method returns without any
		// server call or callback.
		if (PPDevice.getShareUdid()) { //통합멤버십을 사용하는 앱에서는 개별멤버십 메소드를 사용하실 수 없습니다.
			Toast.makeText(act, "통합멤버십을 사용하는 앱에서는 개별멤버십 메소드를 사용하실 수 없습니다.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// On success the callback, if any, gets the login JSON after latency is sent. An analytics
		// event and post-processing run even when callback is null.
		PPCore.getInstance().loginByProviderSns(new ApiCallbackAdapter<Member>() {
			@Override
			public void onSuccess(Member result) {
				PPLog.d("pplus_login", "regis[terWithSNS api call success!");
				if (callback != null) {
					String value = PPCore.getInstance().getJsonLoginResult();
					String jsonString = JSONManager.composeDelegateMsgWithValue(PP_RESPONSE_CODE_SUCCESS, value);
					
					send_latency(jsonString);
					callback.onSuccess(jsonString);
				}
				PPCore.getInstance().executeElk(Long.toString(
		                  PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemberId()), "membership_sdk_callback_success_provider",thread_name, "GoogleMarket");

				loginPostProcessWithGlobal();
			}			
			@Override
			public void onError(Throwable e) {
				PPLog.d("pplus_login", "registerWithSNS api call fail!");
				PPCore.getInstance().executeElk(Long.toString(
		                  PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemberId()), "membership_sdk_callback_fail_provider",thread_name, "GoogleMarket");
				if (callback != null) {
					String jsonString = JSONManager.composeDelegateMsg(e, null);
					send_latency(jsonString);
					callback.onError(jsonString);
				}
			}
		}
		, UIHelper.getSDKVersion(), provider, access_token, sns_user_srl, access_token_secret, agreeMobileService, agreePrivacy, agreeAD, agreeADNight,thread_name);
	}
	
	@Override
	public void logoutByProviderSns() {
		// 로그 아웃 시 관련 정보를 제거합니다.
		//일단 캐쉬를 삭제함
		PPDataCacheManager.remove("KEY_SHARED_LOGIN_INFO");
		PPDataCacheManager.clear();
		
	}
	
	@Override
	public void loginPostProcessWithGlobal() {
		PPLog.d("pplus_login", "loginPostProcessWithGlobal called!");
		
		// 로그인 시 GCM 서비스 재실행 합니다.
		((PPImpl)PPImpl.getInstanceIfValid()).startGCMService(PPCore.getInstance().getCtx());
		// 로그인 시 Retry Unfinished Purchase 를 사용합니다.
		if(PPCore.getInstance().getConfig().optionalConfig.useRetryUnfinishedPurchaseOnlogin){
			// unfinished purchase가 있으면 process 한다.
			PPImpl.getInstanceIfValid().retryUnfinishedPurchase(null);
		}
		
		boolean adTermsAgree = Utility.isAdvertiseTerm();
		boolean adNightAgree = Utility.isAdvertiseNightTerm();
		
		// Applies the same AOS_AD/AOS_NG table as setAdvertisePolicy, but from the stored
		// agreements, so topics match them after every login.
		if(adTermsAgree == false)
		{
			PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_AD");
			PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_NG");
		}
		else if(adNightAgree == false )
		{
			PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_AD");
			PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_NG");
		}
		else
		{
			PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_AD");
			PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_NG");
		}
		
		// The QA topic is subscribed only on the QA and NEON_QA servers; every other server
		// unsubscribes, which removes a subscription left from an earlier QA session.
		if(PPCore.getInstance().getConfig().targetServer.equals(PPConfig.ApiServer.QA) || PPCore.getInstance().getConfig().targetServer.equals(PPConfig.ApiServer.NEON_QA))
		{
			PPPushRemote.Factory.getInstance().subscribeToTopic("QA");
		}
		else
		{
			PPPushRemote.Factory.getInstance().unsubscribeFromTopic("QA");
		}
		
		
	}
	
	@Override
	public void setpushgroup(final PPCallback callback, String push_server,String push_group) {
		
		// The current access token is read when the call is made. The cached login info is removed
		// only on success, and only when a callback was given.
		PPCore.getInstance().setpushgroup(new ApiCallbackAdapter<String>() {
			@Override
			public void onSuccess(String result) {
				PPLog.d("pplus_login", "Set_push_group api call success");
				if (callback != null) {
					callback.onSuccess(result);
					PPDataCacheManager.remove("KEY_SHARED_LOGIN_INFO");
				}
			}			
			@Override
			public void onError(Throwable e) {
				PPLog.d("pplus_login", "Set_push_group api call fail!");
		
					if (callback != null) {
						String jsonString = JSONManager.composeDelegateMsg(e, null);
						callback.onError(jsonString);
					}
			}
			
		},PPCore.getInstance().getAccessToken(),push_server, push_group );	

	}
	
	@Override
	public void getpushgroup(final PPCallback callback)
	{
		// Passes the current access token; on success the JSONObject result is turned into a
		// string for the callback.
		PPCore.getInstance().getpushgroup(new ApiCallbackAdapter<JSONObject>(){
			@Override
			public void onSuccess(JSONObject result) {
				PPLog.d("pplus_login", "Get_push_group api call success");
				if (callback != null)
				{
					callback.onSuccess(result.toString());					
				}
			}			
			@Override
			public void onError(Throwable e) {
				PPLog.d("pplus_login", "Get_push_group api call fail!");
		
					if (callback != null) {
						String jsonString = JSONManager.composeDelegateMsg(e, null);
						callback.onError(jsonString);
					}
			}
		}, PPCore.getInstance().getAccessToken());

			
	}
	

	private boolean hasPermission(Activity activity, String permission) {
		// Below API 23 this always returns true; from Marshmallow on it asks the activity whether
		// the permission is granted.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
	

	@Override
	public void logTrackingEvent(String category, String action) {
		// An empty or null category ends the call with only a debug log.
		if (TextUtils.isEmpty(category)) {
			PPLog.d("pplus", "logTrackingEvent no category");
			return;
		}
		// Work runs on a new thread. With no advertising id it returns silently; otherwise it
		// posts tracking_id, app_id, category and action through request(), asking for an access
		// token only when logged in.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					
					PPCore core = PPCore.getInstance();
					JSONObject params = new JSONObject();
					
					String adid = core.getAdid();
					if (TextUtils.isEmpty(adid))
						return;
					params.put("tracking_id", adid);
					
					params.put("app_id", core.getConfig().appId);
					params.put("category", category);
					// JSONObject.put with a null value removes the key, so a null action is simply
					// left out of the posted body.
					params.put("action", action);
					
					getInstanceIfValid().request(
							"/members/analytics/referrer/ANDROID",
							params.toString(),
							"POST",
							core.isLoggedIn(),
							null,
							new PPCallback() {
								
								@Override
								public void onSuccess(String result) {
									PPLog.d("pplus", "logTrackingEvent success:" + result);
								}
								
								@Override
								public void onError(String error) {
									PPLog.d("pplus", "logTrackingEvent fail:" + error);
								}
							});
					
				} catch (Exception e) {
					PPLog.e("pplus", "logTrackingEvent exception:" + e.getMessage());
				}
			}
		}).start();
	}
	
	@Override
	public String getAdvertisingID() {
		// Returns "" when reading the core throws, for example before initialize; otherwise
		// whatever the core returns.
		String adid = "";
		try {
			
			PPCore core = PPCore.getInstance();
			adid = core.getAdid();
		} catch (Exception e) {
			PPLog.d("pplus", "getAdvertisingID exception:" + e.getMessage());
		}
		return adid;
	}
}
