package com.brareno.ui.internal;

import com.brareno.core.PPCallback;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.ui.PP;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Builds the JSON messages the game gets and hands them on: to the callback the call gave or that
 * waits in CallbackManager, else to the game's PPDelegate. Success is {"code":0,"value":...},
 * failure {"code":...,"message":...}.
 */
public final class JSONManager {
	private JSONManager() {
	}

	/**
	 * Error message for the game: the result code of a MarketFailException or RequestFailException
	 * (a number where it is one; -1 for any other exception) and the exception's message; value, when given, is added as "value".
	 */
	public static String composeDelegateMsg(Throwable e, Object value) {
		JSONObject json = new JSONObject();
		try {
			// Any other exception, and a null e, falls to "-1".
			String code = e instanceof MarketFailException ? ((MarketFailException) e).resultCode
					: e instanceof RequestFailException ? ((RequestFailException) e).resultCode : "-1";
			// A numeric code goes out as a number, e.g. "-1" becomes -1 and "7" becomes 7. A code
			// like "E12" stays a string, and a null code leaves the key out.
			json.put("code", code != null && code.matches("-?\\d+") ? Integer.parseInt(code) : code);
			// A null message is sent as the string "null". With a null e the key is left out.
			json.put("message", e == null ? null : String.valueOf(e.getMessage()));
			if (value != null) {
				json.put("value", value);
			}
		} catch (JSONException ex) {
			PPLog.e("composeDelegateMsg", ex);
		}
		return json.toString();
	}

	/**
	 * Success message; a value that parses as JSON is kept as JSON, anything else as a string.
	 */
	public static String composeDelegateMsgWithValue(int code, String value) {
		JSONObject json = new JSONObject();
		try {
			json.put("code", code);
			// Null and text that does not parse are handled by toJsonValue, so "value" is always
			// written.
			json.put("value", toJsonValue(value));
		} catch (JSONException ex) {
			PPLog.e("composeDelegateMsgWithValue", ex);
		}
		return json.toString();
	}

	private static Object toJsonValue(String value) {
		if (value == null) {
			// JSON null keeps the "value" key, which a plain null put would drop.
			return JSONObject.NULL;
		}
		try {
			// "true" becomes boolean true, "5" the number 5 and "[1]" an array. "1 2" stays a
			// string because text follows the first value.
			JSONTokener tokener = new JSONTokener(value);
			Object parsed = tokener.nextValue();
			if (tokener.more()) {
				return value;
			}
			return parsed;
		} catch (JSONException e) {
			return value;
		}
	}

	/**
	 * Null before initialization or when no delegate is set; the message is then dropped.
	 */
	private static PPDelegate delegate() {
		PPImpl pp = (PPImpl) PPImpl.getInstanceIfValid();
		return pp == null ? null : pp.getDelegate();
	}

	public static void invokeOnLogin() {
		String msg = composeDelegateMsgWithValue(PP.PP_RESPONSE_CODE_SUCCESS, PPCore.getInstance().getJsonLoginResult());
		// Taking the callback frees the LOGIN kind for the next call. The delegate hears only when
		// no callback was waiting.
		PPCallback callback = CallbackManager.get(CallbackManager.LOGIN);
		if (callback != null) {
			callback.onSuccess(msg);
		} else if (delegate() != null) {
			delegate().onLogin(msg);
		}
	}

	public static void invokeOnLoginFail(Throwable e) {
		String msg = composeDelegateMsg(e, null);
		PPCallback callback = CallbackManager.get(CallbackManager.LOGIN);
		if (callback != null) {
			callback.onError(msg);
		} else if (delegate() != null) {
			delegate().onLoginFail(msg);
		}
	}

	public static void invokeOnLogout() {
		// "true" parses to a JSON boolean, not a string.
		String msg = composeDelegateMsgWithValue(PP.PP_RESPONSE_CODE_SUCCESS, "true");
		PPCallback callback = CallbackManager.get(CallbackManager.LOGOUT);
		if (callback != null) {
			callback.onSuccess(msg);
		} else if (delegate() != null) {
			delegate().onLogout(msg);
		}
	}

	public static void invokeOnLogoutFail(Throwable e) {
		String msg = composeDelegateMsg(e, null);
		PPCallback callback = CallbackManager.get(CallbackManager.LOGOUT);
		if (callback != null) {
			callback.onError(msg);
		} else if (delegate() != null) {
			delegate().onLogoutFail(msg);
		}
	}

	public static void invokeOnExportContacts(Long count, PPCallback callback) {
		// A null count gives "null", which is sent as JSON null.
		String msg = composeDelegateMsgWithValue(PP.PP_RESPONSE_CODE_SUCCESS, String.valueOf(count));
		if (callback != null) {
			callback.onSuccess(msg);
		} else if (delegate() != null) {
			delegate().onExportContacts(msg);
		}
	}

	public static void invokeOnExportContactsFail(Throwable e, PPCallback callback) {
		String msg = composeDelegateMsg(e, null);
		if (callback != null) {
			callback.onError(msg);
		} else if (delegate() != null) {
			delegate().onExportContactsFail(msg);
		}
	}

	public static void invokeOnRequest(String path, String extraInfo, String result, PPCallback callback) {
		// path and extra_info go into success and failure messages alike; a null one is left out.
		String msg = withRequest(composeDelegateMsgWithValue(PP.PP_RESPONSE_CODE_SUCCESS, result), path, extraInfo);
		if (callback != null) {
			callback.onSuccess(msg);
		} else if (delegate() != null) {
			delegate().onRequest(msg);
		}
	}

	public static void invokeOnRequestFail(String path, String extraInfo, Throwable e, PPCallback callback) {
		String msg = withRequest(composeDelegateMsg(e, null), path, extraInfo);
		if (callback != null) {
			callback.onError(msg);
		} else if (delegate() != null) {
			delegate().onRequestFail(msg);
		}
	}

	private static String withRequest(String msg, String path, String extraInfo) {
		try {
			JSONObject json = new JSONObject(msg);
			json.put("path", path);
			json.put("extra_info", extraInfo);
			return json.toString();
		} catch (JSONException e) {
			// Falls back to the message without path and extra_info.
			return msg;
		}
	}

	/**
	 * One purchase as the game reads it. isTest is not sent.
	 */
	public static Map<String, Object> makePurchaseItem(String productId, String orderId, String productType,
			String payId, String developerPayload, String userPayload, String purchaseToken, long time,
			boolean isTest) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("product_id", productId);
		item.put("order_id", orderId);
		item.put("product_type", productType);
		item.put("pay_id", payId);
		item.put("developer_payload", developerPayload);
		item.put("user_payload", userPayload);
		item.put("purchase_token", purchaseToken);
		item.put("time", time);
		return item;
	}

	private static String purchaseMsg(Map<String, Object> item) {
		JSONObject json = new JSONObject();
		try {
			json.put("code", 0);
			json.put("value", new JSONObject(item));
		} catch (JSONException e) {
			PPLog.e("purchaseMsg", e);
		}
		return json.toString();
	}

	public static void invokeOnPurchase(String productId, String orderId, String productType, String payId,
			String developerPayload, String userPayload, String purchaseToken, long time, boolean isTest) {
		String msg = purchaseMsg(makePurchaseItem(productId, orderId, productType, payId, developerPayload,
				userPayload, purchaseToken, time, isTest));
		// Purchases reach only the delegate; no waiting callback is taken here.
		if (delegate() != null) {
			delegate().onPurchase(msg);
		}
	}

	public static void invokeOnRetryPurchase(String productId, String orderId, String productType, String payId,
			String developerPayload, String userPayload, String purchaseToken, long time, boolean isTest) {
		String msg = purchaseMsg(makePurchaseItem(productId, orderId, productType, payId, developerPayload,
				userPayload, purchaseToken, time, isTest));
		if (delegate() != null) {
			delegate().onRetryPurchase(msg);
		}
	}

	/**
	 * Answers a retry with a callback: the list of purchases applied now (possibly empty), or an
	 * error when the retry failed or found nothing to send (null list).
	 */
	public static void invokeOnRetryPurchase(List<Map<String, Object>> list, PPCallback callback) {
		// Without a callback the result is dropped.
		if (callback == null) {
			return;
		}
		if (list == null) {
			// Only a null list is an error; an empty list is a success with value [].
			callback.onError(composeDelegateMsg(new Exception("no unfinished purchase applied"), null));
			return;
		}
		JSONArray array = new JSONArray();
		for (Map<String, Object> item : list) {
			array.put(new JSONObject(item));
		}
		// The array is written out and parsed back by toJsonValue, so value arrives as a JSON
		// array, not a string.
		callback.onSuccess(composeDelegateMsgWithValue(PP.PP_RESPONSE_CODE_SUCCESS, array.toString()));
	}

	/**
	 * Purchase failure: the error plus the product id and the purchase time (0 when nothing was
	 * bought).
	 */
	public static void invokeOnPurchaseFail(String productId, long time, Throwable e) {
		String msg = composeDelegateMsg(e, null);
		try {
			JSONObject json = new JSONObject(msg);
			json.put("product_id", productId);
			// time is kept even when it is 0; a null productId is left out.
			json.put("time", time);
			msg = json.toString();
		} catch (JSONException ex) {
			PPLog.e("invokeOnPurchaseFail", ex);
		}
		if (delegate() != null) {
			delegate().onPurchaseFail(msg);
		}
	}

	/**
	 * Tells the game an SDK screen closed; kind is one of PP.PP_VIEW_KIND_*.
	 */
	public static void invokeOnViewClose(int kind) {
		if (delegate() != null) {
			// The kind goes out as a JSON number, e.g. value 2.
			delegate().onViewClose(composeDelegateMsgWithValue(PP.PP_RESPONSE_CODE_SUCCESS, String.valueOf(kind)));
		}
	}
}
