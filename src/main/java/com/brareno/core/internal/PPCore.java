package com.brareno.core.internal;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;

import com.brareno.base.PPBase;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.core.ApiCallback;
import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.PlatformCode;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.internal.model.RegisterTokenResult;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Member;
import com.brareno.core.model.SnsService;
import com.brareno.core.model.YN;
import com.brareno.core.model.purchase.GoogleIAPRequest;
import com.brareno.core.model.purchase.GoogleIAPResult;
import com.brareno.google.android.gcm.GCMRegistrar;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.internal.GoogleAdidTask;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SDK core: config, session and the platform-server calls. Each call runs its HTTP request on a
 * background thread and answers its {@link ApiCallback} on the handler given to {@link #init}.
 */
public final class PPCore {
	private static volatile PPCore instance;
	/**
	 * Request timeout in milliseconds.
	 */
	private static int requestTimeout = 10000;
	private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "pp-core");
		thread.setDaemon(true);
		return thread;
	});

	private final Context ctx;
	private final Handler handler;
	private volatile PPConfig config;
	private volatile PPDelegate statusListener;

	private volatile Member loginMember;
	private volatile String accessToken;
	private volatile String jsonLoginResult;
	private volatile SnsService loginSns;
	private volatile boolean intentionalLogout;

	private String externalSessionId;
	private PlatformCode externalPlatformCode;
	private String externalAccessToken;
	private String externalNickName;
	private String externalProfileImgUrl;
	private String sessionExtraString;

	private PPCore(Context ctx, PPConfig config, Handler handler, PPDelegate statusListener) {
		this.ctx = ctx;
		this.handler = handler;
		this.statusListener = statusListener;
		setConfig(config);
	}

	/**
	 * Starts the core (and the base SDK) with a config; answers of server calls go to handler.
	 */
	public static synchronized void init(Context ctx, PPConfig config, Handler handler, PPDelegate statusListener) {
		PPBase.initialize(ctx);
		instance = new PPCore(ctx, config, handler, statusListener);
	}

	public static PPCore getInstance() {
		return instance;
	}

	/**
	 * True when messages of the level are logged under the configured log level.
	 */
	public static boolean isLoggable(LogLevel level) {
		return PPLoggerManager.getLogLevel() <= level.priority;
	}

	/**
	 * @param timeout request timeout in milliseconds
	 */
	public static void setRequestTimeout(int timeout) {
		requestTimeout = timeout;
	}

	public static int getRequestTimeout() {
		return requestTimeout;
	}

	public PPConfig getConfig() {
		return config;
	}

	/**
	 * Installs the config; its log level becomes the level of {@link PPLog} and every SDK logger.
	 */
	public void setConfig(PPConfig config) {
		this.config = config;
		PPLoggerManager.setLogLevel(config.optionalConfig.logLevel.priority);
	}

	public Context getCtx() {
		return ctx;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * The listener hears when a login connects an SNS account and when a logout or an expired
	 * session disconnects it.
	 */
	public void setStatusListener(PPDelegate statusListener) {
		this.statusListener = statusListener;
	}

	public void setIntentionalLogout(boolean intentionalLogout) {
		this.intentionalLogout = intentionalLogout;
	}

	public void setExternalSessionId(String externalSessionId) {
		this.externalSessionId = externalSessionId;
	}

	public String getExternalSessionId() {
		return externalSessionId;
	}

	public void setExternalPlatformCode(PlatformCode externalPlatformCode) {
		this.externalPlatformCode = externalPlatformCode;
	}

	/**
	 * The external platform's code, null when none is set.
	 */
	public String getExternalPlatformCode() {
		return externalPlatformCode == null ? null : externalPlatformCode.platformCode;
	}

	public void setExternalAccessToken(String externalAccessToken) {
		this.externalAccessToken = externalAccessToken;
	}

	public void setExternalNickName(String externalNickName) {
		this.externalNickName = externalNickName;
	}

	public void setExternalProfileImgUrl(String externalProfileImgUrl) {
		this.externalProfileImgUrl = externalProfileImgUrl;
	}

	public void setSessionExtraString(String sessionExtraString) {
		this.sessionExtraString = sessionExtraString;
	}

	public boolean isLoggedIn() {
		return accessToken != null;
	}

	public Member getLoginMember() {
		return loginMember;
	}

	/**
	 * The logged-in member's id, 0 when nobody is logged in.
	 */
	public long getMemberId() {
		Member member = loginMember;
		return member == null ? 0 : member.getMemberId();
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * The last login answer: {@code member}, {@code access_token} and {@code callTime}, the time
	 * (ms) the login was called.
	 */
	public String getJsonLoginResult() {
		return jsonLoginResult;
	}

	public YN isRootedDevice() {
		boolean rooted = Build.TAGS != null && Build.TAGS.contains("test-keys");
		for (String path : new String[] { "/system/bin/su", "/system/xbin/su", "/sbin/su" }) {
			rooted |= new File(path).exists();
		}
		return YN.getYN(rooted);
	}

	/**
	 * The advertising id, "" when it cannot be had; waits up to about a second.
	 */
	public String getAdid() throws Exception {
		return GoogleAdidTask.getADIDSync(ctx);
	}

	/**
	 * Photo of the device contact with that id, null when it has none.
	 */
	public Bitmap getContactsProfileImage(String profileImageId) {
		InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(ctx.getContentResolver(),
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(profileImageId)));
		Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
		Util.closeQuietly(in);
		return bitmap;
	}

	public void loginByGuest_share(ApiCallback<Member> callback, String sdkVersion, boolean agreeMobileService, boolean agreePrivacy,
			boolean agreeAD, boolean agreeADNight, String threadName) {
		guestLogin(callback, "/members/login/guest/share", sdkVersion, agreeMobileService, agreePrivacy, agreeAD, agreeADNight,
				threadName);
	}

	/**
	 * Same as {@link #loginByGuest_share}, through the server's fallback (tq) login.
	 */
	public void loginByGuest_share_tq(ApiCallback<Member> callback, String sdkVersion, boolean agreeMobileService, boolean agreePrivacy,
			boolean agreeAD, boolean agreeADNight, String threadName) {
		guestLogin(callback, "/members/login/guest/share_tq", sdkVersion, agreeMobileService, agreePrivacy, agreeAD, agreeADNight,
				threadName);
	}

	private void guestLogin(ApiCallback<Member> callback, String path, String sdkVersion, boolean agreeMobileService,
			boolean agreePrivacy, boolean agreeAD, boolean agreeADNight, String threadName) {
		login(callback, path, SnsService.guest, Util.newMap("udid", getUdid(), "sdk_version", sdkVersion,
				"agree_mobile_service", agreeMobileService, "agree_privacy", agreePrivacy, "agree_ad", agreeAD, "agree_ad_night",
				agreeADNight, "thread_name", threadName));
	}

	public void loginByProviderSns(ApiCallback<Member> callback, String sdkVersion, String provider, String snsAccessToken,
			String snsUserSrl, String accessTokenSecret, boolean agreeMobileService, boolean agreePrivacy, boolean agreeAD,
			boolean agreeADNight, String threadName) {
		SnsService sns = null;
		for (SnsService s : SnsService.values()) {
			if (s.name().equalsIgnoreCase(provider)) {
				sns = s;
			}
		}
		login(callback, "/members/login/sns", sns, Util.newMap("provider", provider, "sns_access_token", snsAccessToken,
				"sns_user_srl", snsUserSrl, "access_token_secret", accessTokenSecret, "sdk_version", sdkVersion,
				"agree_mobile_service", agreeMobileService, "agree_privacy", agreePrivacy, "agree_ad", agreeAD, "agree_ad_night",
				agreeADNight, "thread_name", threadName));
	}

	private void login(ApiCallback<Member> callback, final String path, final SnsService sns, final Map<String, Object> params) {
		final long callTime = System.currentTimeMillis();
		call(callback, () -> {
			JSONObject answer = new JSONObject(RequestProcessor.execute("POST", path, params, null));
			answer.put("callTime", callTime);
			Member member = PPGsonManager.getInstance().fromJson(answer.getJSONObject("member").toString(), Member.class);
			jsonLoginResult = answer.toString();
			loginMember = member;
			loginSns = sns;
			accessToken = answer.getString("access_token");
			intentionalLogout = false;
			notifyStatus(sns, true);
			return member;
		});
	}

	/**
	 * Checks an old (pre-platform) account's id and password; answers the server's JSON.
	 */
	public void checkOldMember(ApiCallback<String> callback, String memberId, String memberPw) {
		call(callback, () -> post("/members/old/check", false, "member_id", memberId, "member_pw", memberPw));
	}

	/**
	 * Logs out on the server; the session is cleared here even when the server call fails.
	 */
	public void logoutWithGooglePlay(ApiCallback<Boolean> callback) {
		intentionalLogout = true;
		call(callback, () -> {
			try {
				post("/members/logout", true);
				return true;
			} finally {
				SnsService sns = loginSns;
				clearSession();
				notifyStatus(sns, false);
			}
		});
	}

	/**
	 * Registers the FCM token for the member; the token is then kept for
	 * {@link GCMRegistrar#getRegistrationId}.
	 *
	 * @param oldRegistrationId the token registered before, "" when none
	 */
	public void registerGCM(String token, String oldRegistrationId, boolean register, ApiCallback<RegisterTokenResult> callback) {
		call(callback, () -> {
			String answer = post("/push/token", true, "push_token", token, "old_push_token", oldRegistrationId, "register", register);
			GCMRegistrar.setRegistrationId(ctx, token);
			return PPGsonManager.getInstance().fromJson(answer, RegisterTokenResult.class);
		});
	}

	public void setPushAllow(ApiCallback<String> callback, boolean allow) {
		call(callback, () -> post("/push/allow", true, "allow", allow));
	}

	public void setAdvertisePolicy(boolean adTermsAgree, boolean adNightAgree, ApiCallback<Boolean> callback) {
		call(callback, () -> {
			post("/members/ad_policy", true, "ad_terms_agree", adTermsAgree, "ad_night_agree", adNightAgree);
			return true;
		});
	}

	public void setpushgroup(ApiCallback<String> callback, String accessToken, String pushServer, String pushGroup) {
		call(callback, () -> RequestProcessor.execute("POST", "/push/group", Util.newMap("push_server", pushServer, "push_group", pushGroup),
				accessToken));
	}

	public void getpushgroup(ApiCallback<JSONObject> callback, String accessToken) {
		call(callback, () -> new JSONObject(RequestProcessor.execute("GET", "/push/group", null, accessToken)));
	}

	public void sendReferrer(String referrer, String timestamp, ApiCallback<String> callback) {
		call(callback, () -> post("/members/referrer", isLoggedIn(), "udid", getUdid(), "referrer", referrer, "timestamp", timestamp));
	}

	/**
	 * The packages the platform counts as crack tools.
	 */
	public void listCrackApps(ApiCallback<List<String>> callback) {
		call(callback, () -> {
			JSONArray apps = new JSONObject(RequestProcessor.execute("GET", "/apps/crack", null, null)).getJSONArray("apps");
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < apps.length(); i++) {
				list.add(apps.getString(i));
			}
			return list;
		});
	}

	/**
	 * Sends the device contacts (name and phone number) to the server.
	 *
	 * @return how many contacts were read; the callback gets how many the server stored
	 */
	public long exportContacts(ApiCallback<Long> callback) {
		final JSONArray contacts = new JSONArray();
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				contacts.put(new JSONObject().put("name", cursor.getString(0)).put("phone", cursor.getString(1)));
			}
		} catch (Exception e) {
			PPLog.e("reading contacts failed", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		call(callback, () -> new JSONObject(post("/members/contacts", true, "contacts", contacts)).getLong("count"));
		return contacts.length();
	}

	/**
	 * Generic call of a server path; answers the body.
	 *
	 * @param extraInfo not sent; the caller's own tag of the call
	 */
	public void request(String path, Map<String, Object> param, String method, boolean requireAccessToken, String extraInfo,
			ApiCallback<String> callback) {
		call(callback, () -> RequestProcessor.execute(method, path, param, requireAccessToken ? accessToken : null));
	}

	/**
	 * Sends a log event to the platform's log store; nothing is answered.
	 */
	public void executeElk(String appId, String memberId, String event, String threadName, String market) {
		call(null, () -> post("/log/elk", false, "app_id", appId, "member_id", memberId, "event", event, "thread_name", threadName,
				"market", market));
	}

	public void executeElk_CustomSend(String type, String message) {
		call(null, () -> post("/log/elk/custom", false, "type", type, "message", message));
	}

	/**
	 * Asks the server for the payload of a new purchase transaction of the product.
	 */
	public void getGoogleIAPRequestInfoV3(String productId, String transactionId, String userPayload,
			ApiCallback<GoogleIAPRequest> callback) {
		call(callback, () -> PPGsonManager.getInstance().fromJson(post("/payment/google/v3/payload", true, "product_id", productId,
				"transaction_id", transactionId, "user_payload", userPayload), GoogleIAPRequest.class));
	}

	/**
	 * Has the server verify Google Play orders ({@code {"orders": [...]}}); one result per order.
	 */
	public void registerProductOfGooglePlayMarketV3(String threadName, String orders, ApiCallback<List<GoogleIAPResult>> callback) {
		call(callback, () -> {
			String results = new JSONObject(post("/payment/google/v3/verify", true, "thread_name", threadName, "orders", orders))
					.getJSONArray("results").toString();
			return PPGsonManager.getInstance().fromJson(results, new TypeToken<List<GoogleIAPResult>>() {}.getType());
		});
	}

	/**
	 * Tells the server the game has given the purchase's item; a purchase is finished once.
	 */
	public void finishPurchase(String payId, ApiCallback<Boolean> callback) {
		call(callback, () -> {
			post("/payment/finish", true, "pay_id", payId);
			return true;
		});
	}

	private String post(String path, boolean withToken, Object... keysAndValues) throws PPException {
		return RequestProcessor.execute("POST", path, Util.newMap(keysAndValues), withToken ? accessToken : null);
	}

	private interface Call<T> {
		T run() throws Exception;
	}

	/**
	 * Runs the call off the calling thread and answers the callback on the handler. A server
	 * answer that cannot be read fails as {@link RequestFailException}; INVALID_TOKEN (the session
	 * has ended on the server) also ends the session here and, unless the member logged out, tells
	 * the status listener.
	 */
	private <T> void call(final ApiCallback<T> callback, final Call<T> call) {
		executor.execute(() -> {
			try {
				final T result = call.run();
				if (callback != null) {
					handler.post(() -> callback.onSuccess(result));
				}
			} catch (Exception e) {
				final Exception error = e instanceof PPException ? e : new RequestFailException("-1", e.toString());
				if (error instanceof RequestFailException && "INVALID_TOKEN".equals(((RequestFailException) error).resultCode) && isLoggedIn()) {
					SnsService sns = loginSns;
					clearSession();
					if (!intentionalLogout) {
						notifyStatus(sns, false);
					}
				}
				PPLog.w("pplus_api", "call failed: " + error);
				if (callback != null) {
					handler.post(() -> callback.onError(error));
				}
			}
		});
	}

	private void clearSession() {
		accessToken = null;
		loginMember = null;
		jsonLoginResult = null;
		loginSns = null;
	}

	private void notifyStatus(final SnsService sns, final boolean connected) {
		final PPDelegate listener = statusListener;
		if (listener != null && sns != null) {
			handler.post(() -> listener.onSnsConnectStatusChanged(sns, connected));
		}
	}

	/**
	 * This device's guest id, made once and kept apart from the SDK cache, which a logout may
	 * clear.
	 */
	private String getUdid() {
		SharedPreferences prefs = ctx.getSharedPreferences("pp_device", Context.MODE_PRIVATE);
		String udid = prefs.getString("udid", null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			prefs.edit().putString("udid", udid).commit();
		}
		return udid;
	}
}
