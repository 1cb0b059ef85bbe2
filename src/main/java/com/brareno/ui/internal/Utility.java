package com.brareno.ui.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Vibrator;
import android.webkit.WebView;

import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.LogLevel;
import com.brareno.core.PPCallback;
import com.brareno.core.PPConfig;
import com.brareno.core.PlatformCode;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.push.PPPushLocal;
import com.brareno.push.PPPushRemote;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers of the SDK: settings kept on the device (push allow, agreements, sign-in
 * provider), property conversion, local-push alarms, purchase retry and small UI pieces.
 */
public final class Utility {
	private static final String TAG = "pplus_util";
	/** The SDK's own preferences file (PPApplication opens it at start). */
	private static final String PREF_NAME = "pp_shared";
	/** Read by PPPushRemoteImpl.isPushAllow(); stored as "true" / "false". */
	private static final String KEY_PUSH_ALLOW = "isPushAllow";
	private static final String KEY_AGREE_MOBILE_SERVICE = "agree_mobile_service";
	private static final String KEY_AGREE_PRIVACY = "agree_privacy";
	private static final String KEY_AGREE_AD = "agree_ad";
	private static final String KEY_AGREE_AD_NIGHT = "agree_ad_night";
	private static final String KEY_AGREE_AD_TIME = "agree_ad_time";
	private static final String KEY_DEVICE_USED = "device_used";

	private Utility() {
	}

	private static SharedPreferences prefs() {
		// PPCore must be set up, since every preference read or write here goes through its
		// context.
		return PPCore.getInstance().getCtx().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	// push allow

	public static void savePushAllow(boolean allow) {
		// Written through PPDataCacheManager as "true" or "false", not into pp_shared.
		PPDataCacheManager.putString(KEY_PUSH_ALLOW, Boolean.toString(allow));
	}

	public static boolean isPushAllow() {
		// Read back through the push module, not from the stored key directly.
		return PPPushRemote.Factory.getInstance().isPushAllow();
	}

	public static void saveLocalPushAllow(boolean allow) {
		PPPushLocal.Factory.getInstance().setPushAllow(allow);
	}

	public static boolean isLocalPushAllow() {
		return PPPushLocal.Factory.getInstance().isPushAllow();
	}

	/**
	 * For receivers in a fresh process; the caller has already set up the SDK base with context.
	 */
	public static boolean isLocalPushAllow(Context context) {
		// context is not used; this reads the same instance as the overload without it.
		return isLocalPushAllow();
	}

	// agreements

	public static void setAgreePolicyMobilePrivacy(boolean agree) {
		// One agreement sets both keys in one edit, so isAgreeAllEula sees them change together.
		prefs().edit().putBoolean(KEY_AGREE_MOBILE_SERVICE, agree).putBoolean(KEY_AGREE_PRIVACY, agree).apply();
	}

	public static boolean isAgreeMobileServiceEula() {
		return prefs().getBoolean(KEY_AGREE_MOBILE_SERVICE, false);
	}

	public static boolean isAgreePrivacyEula() {
		return prefs().getBoolean(KEY_AGREE_PRIVACY, false);
	}

	public static boolean isAgreeAllEula() {
		return isAgreeMobileServiceEula() && isAgreePrivacyEula();
	}

	/**
	 * Advertising agreements after the server took them; time in seconds.
	 */
	public static void setAgreeAdvertise(boolean adTermsAgree, boolean adNightAgree, long time) {
		// Only stored locally here; time is written unchanged.
		setAgreeAdvertiseLocal(adTermsAgree, adNightAgree, time);
	}

	public static void setAgreeAdvertiseLocal(boolean adTermsAgree, boolean adNightAgree, long time) {
		// apply writes to disk later, but reads in this process see the new values at once.
		prefs().edit().putBoolean(KEY_AGREE_AD, adTermsAgree).putBoolean(KEY_AGREE_AD_NIGHT, adNightAgree)
				.putLong(KEY_AGREE_AD_TIME, time).apply();
	}

	public static boolean isAdvertiseTerm() {
		return prefs().getBoolean(KEY_AGREE_AD, false);
	}

	public static boolean isAdvertiseNightTerm() {
		return prefs().getBoolean(KEY_AGREE_AD_NIGHT, false);
	}

	public static void setSnsOAuthProvider(String key, String value) {
		// The caller picks the key, and it shares pp_shared with the keys above.
		prefs().edit().putString(key, value).apply();
	}

	public static void removeSnsOAuthProvider(String key) {
		prefs().edit().remove(key).apply();
	}

	public static void setDeviceUsed(boolean used) {
		prefs().edit().putBoolean(KEY_DEVICE_USED, used).apply();
	}

	// properties

	/**
	 * Turns the number (the enum's ordinal) or the name (any case) given for an enum-valued
	 * property into the enum that PPImpl.setPropertiesToCore casts to; other keys are returned as
	 * they are.
	 *
	 * @throws JSONException when an enum-valued property names no constant, so setProperties stops
	 *             there and keeps the keys read before
	 */
	public static Object checkEnumProperties(String key, Object value) throws JSONException {
		Class<? extends Enum<?>> type = enumTypeOf(key);
		if (type == null) {
			return value;
		}
		Enum<?>[] constants = type.getEnumConstants();
		// Only an Integer within range is taken as an ordinal, e.g. 1 gives the second constant. A
		// Long or out-of-range number falls through to a name match on its digits and then throws.
		if (value instanceof Integer && (Integer) value >= 0 && (Integer) value < constants.length) {
			return constants[(Integer) value];
		}
		for (Enum<?> constant : constants) {
			// A null value is compared as the text "null".
			if (constant.name().equalsIgnoreCase(String.valueOf(value))) {
				return constant;
			}
		}
		throw new JSONException(key + ": no " + type.getSimpleName() + " " + value);
	}

	private static Class<? extends Enum<?>> enumTypeOf(String key) {
		if ("log_level".equals(key)) {
			return LogLevel.class;
		} else if ("target_server".equals(key)) {
			return PPConfig.ApiServer.class;
		} else if ("android_screen_orientation".equals(key) || "android_csboard_orientation".equals(key)) {
			return PPConfig.ScreenOrientation.class;
		} else if ("android_target_market".equals(key)) {
			return PPConfig.PG.class;
		} else if ("external_platform_code".equals(key)) {
			return PlatformCode.class;
		}
		return null;
	}

	/**
	 * Request parameters from a JSON object string; keys read before a fault are kept, and an empty
	 * or null string gives an empty map.
	 */
	public static Map<String, Object> convertJSONString(String jsonString) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (jsonString == null || jsonString.length() == 0) {
			return map;
		}
		try {
			JSONObject json = new JSONObject(jsonString);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Values keep their JSON types: nested objects stay JSONObject and null stays
				// JSONObject.NULL.
				map.put(key, json.get(key));
			}
		} catch (JSONException e) {
			PPLog.e("convertJSONString", e);
		}
		return map;
	}

	// local push alarms

	public static void registerAlarm(Context context, int alarmId, long intervalMillis, String jsonStr) {
		PPPushLocal.Factory.getInstance().registerPush(context, alarmId, intervalMillis, jsonStr);
	}

	public static void registerAlarm_fcm(Context context, int alarmId, long intervalMillis, String jsonStr) {
		registerAlarm(context, alarmId, intervalMillis, jsonStr);
	}

	public static void cancelAlarm(int alarmId) {
		// Cancels with the core's context, so PPCore must be set up, while registerAlarm uses the
		// caller's context.
		PPPushLocal.Factory.getInstance().cancelPush(PPCore.getInstance().getCtx(), alarmId);
	}

	public static void cancelAlarm_fcm(int alarmId) {
		cancelAlarm(alarmId);
	}

	public static void vibrate(long time) {
		Vibrator vibrator = (Vibrator) PPCore.getInstance().getCtx().getSystemService(Context.VIBRATOR_SERVICE);
		// Nothing happens when the system gives no vibrator service.
		if (vibrator != null) {
			vibrator.vibrate(time);
		}
	}

	// purchases

	/**
	 * Retries the owned, unregistered purchases; the delegate is told the start, each purchase
	 * applied (onRetryPurchase) and the end.
	 */
	public static void checkUnfinishedTransaction() {
		PPDelegate delegate = delegate();
		if (delegate != null) {
			// The start is told before the retry runs. The end comes through
			// callDelegateOnRetryUnfinishedPurchaseEnd.
			delegate.onRetryUnfinishedPurchaseStart();
		}
		GoogleplayUtil.retryUnfinishedTransaction();
	}

	public static void checkUnfinishedTransaction(PPCallback callback) {
		// With a callback the delegate is not told the start.
		GoogleplayUtil.retryUnfinishedTransaction(callback);
	}

	public static void callDelegateOnRetryUnfinishedPurchaseEnd() {
		PPDelegate delegate = delegate();
		if (delegate != null) {
			delegate.onRetryUnfinishedPurchaseEnd();
		}
	}

	private static PPDelegate delegate() {
		PPImpl pp = (PPImpl) PPImpl.getInstanceIfValid();
		return pp == null ? null : pp.getDelegate();
	}

	/**
	 * Adds one order (the purchase's original JSON and its signature) to the array, creating the
	 * array on the first call.
	 */
	public static JSONArray getAccArrayParamsOne(JSONArray array, String purchaseData, String signature) {
		if (array == null) {
			// A null array starts a new one. Otherwise the order is appended to the given array,
			// which is also returned.
			array = new JSONArray();
		}
		try {
			JSONObject order = new JSONObject();
			order.put("purchase_data", purchaseData);
			order.put("signature", signature);
			array.put(order);
		} catch (JSONException e) {
			PPLog.e("getAccArrayParamsOne", e);
		}
		return array;
	}

	/**
	 * The orders JSON registerProductOfGooglePlayMarketV3 takes, for one purchase: {"orders":
	 * [{"purchase_data":..., "signature":...}]}; "" when it cannot be built.
	 */
	public static String convertToGoogleOrder(String purchaseData, String signature) {
		// Either part null gives "" rather than an order with a missing field.
		if (purchaseData == null || signature == null) {
			return "";
		}
		try {
			return new JSONObject().put("orders", getAccArrayParamsOne(null, purchaseData, signature)).toString();
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * Whether the SDK has been initialised (PPImpl.initialize); when not, and logError, says so in
	 * the log.
	 */
	public static boolean checkValidInstance(boolean logError) {
		// Both the UI instance and the core must exist.
		boolean valid = PPImpl.getInstanceIfValid() != null && PPCore.getInstance() != null;
		if (!valid && logError) {
			PPLog.e(TAG, "PP is not initialized: call PPImpl.initialize first");
		}
		return valid;
	}

	// web views

	public static void clearWebView(WebView view) {
		view.stopLoading();
		// true also deletes the cached files on disk, not only those in memory.
		view.clearCache(true);
	}

	/**
	 * Asks whether to go on to a page whose certificate failed; the listener gets
	 * BUTTON_POSITIVE (proceed) or BUTTON_NEGATIVE (cancel).
	 */
	public static void showSSLErrorPopup(Activity activity, SslError error, DialogInterface.OnClickListener listener) {
		// Not cancelable, so the listener always gets one of the two buttons.
		new AlertDialog.Builder(activity)
				.setTitle(R.string.pp_alert)
				.setMessage(activity.getString(R.string.pp_ssl_error, error.getUrl()))
				.setPositiveButton(R.string.pp_confirm, listener)
				.setNegativeButton(R.string.pp_cancel, listener)
				.setCancelable(false)
				.show();
	}
}
