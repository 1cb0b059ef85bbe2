/*
 * Activity that shows the customer-center web site in a WebView, signed in as the current user.
 * onCreate checks that the platform singletons exist, applies the configured orientation, records
 * the login state and, for Google Play builds, the device account, then builds the widgets and
 * loads the help page. loadCustomerCenterUrl puts user, app and device details into a query string
 * and picks the host from the configured target server. The WebView client closes the activity on
 * close=true links, passes policy and popup links to UIHelper, pre-fills the payment inquiry form
 * and answers SSL errors through a single dialog.
 */
package com.brareno.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brareno.core.PPConfig.ApiServer;
import com.brareno.core.PPConfig.PG;
import com.brareno.core.PlatformCode;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Member;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PPCustomerCenter extends PPBaseActivity {
	private WebView webView;
	/**
	 * The last choice made in the SSL dialog: true when the positive button was pressed.
	 */
	private boolean useHttp = false;
	/**
	 * Handlers waiting on the one open SSL dialog. A non-empty list means a dialog is already
	 * showing; the list is emptied once it is answered.
	 */
	private final List<SslErrorHandler> sslErrorHandlerList = new ArrayList<SslErrorHandler>();
	private PPCore mCore = null;
	private PPImpl mPP = null;
	private boolean isLogin;

	private static final String EULA_PRIVACY_INT = "/mobile/policies/privacyINT";
	private static final String EULA_TOS_INT = "/mobile/policies/tosINT";
	private static final String EULA_PRIVACY_GAMES = "/mobile/policies/privacy";
	private static final String EULA_TOS_GAMES = "/mobile/policies/tos";
	private static final String EULA_OPERATION = "/mobile/policies/operation";
	private static final String BRARENO = "BRARENO";
	/**
	 * Optional country code from the intent extras; when set, it is added to the query as
	 * nation_cd.
	 */
	private String nation_cd = null;

    /**
     * Google account used to pre-fill the payment inquiry form. It stays null unless the PG is
     * GOOGLEPLAY and the account string is non-empty.
     */
    private String mMarketId;

    /**
     * Caches both singletons. Any exception from the lookups or the cast yields false, and
     * onCreate then finishes the activity.
     */
    @SuppressWarnings("unused")
	private boolean checkValidInstance() {
		boolean ret = false;
		try {
			mPP = (PPImpl) PPImpl.getInstanceIfValid(); // ppAPI 존재유무 체크
			mCore = PPCore.getInstance();
			ret =  true;
		} catch (Exception e) {
			ret = false;
			return ret;
		}
		return ret;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Without extras, nation_cd stays null and the URL is built without it.
		if (intent.getExtras() != null) {
			nation_cd = intent.getExtras().getString("nation_cd");
		}

		// On failure, finish runs before any view is set, and the overridden finish still reports
		// the close.
		if (!checkValidInstance()) {
			finish();
		} else {
			PPLog.d("pplus", "PPCustomerCenter onCreate! orientaion:" + mCore.getConfig().optionalConfig.csboardOrientation.configOrientation);
			UIHelper.doRotateScreen(this,  mCore.getConfig().optionalConfig.csboardOrientation.configOrientation);
			// Read once here; loadCustomerCenterUrl relies on it for member_id, user_name and
			// login_yn.
			isLogin = mPP.isLogin();
			setContentView(R.layout.pp_customer_center);

			PG pg = mCore.getConfig().optionalConfig.pg;
			if( pg == PG.GOOGLEPLAY) {
			    String googleAccounts = Util.getEmail(getApplicationContext());
                if(googleAccounts != null && googleAccounts.length() > 0) {
                    mMarketId = googleAccounts;
                }
            }

			// Must run before the page load because it looks up the WebView that
			// loadCustomerCenterUrl uses.
			setWidgets();

			loadCustomerCenterUrl();
		}
	}

	@Override
	public void onBackPressed() {
		// Back steps through the web history first and leaves the activity only when there is no
		// earlier page.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@SuppressWarnings("deprecation")
	private void setWidgets() {
		// 웹뷰 URL 불러오기
		webView = (WebView) findViewById(R.id.pp_customer_webview);

		webView.setWebViewClient(new WebViewClient() {

			// Returning true stops the WebView from loading the URL itself. close=true is checked
			// first, so a policy link that also carries it closes the activity instead of opening.
			// Any other URL returns false and loads in place.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean retValue = true;
				if (url.contains("close=true")) { // 링크를 눌렀을 때 close=true 파라미터가 있으면
					finish();
				}
                else if (url.contains(EULA_PRIVACY_INT) || url.contains(EULA_TOS_INT) || url.contains(EULA_PRIVACY_GAMES) || url.contains(EULA_TOS_GAMES) ||  url.contains(EULA_OPERATION)|| url.contains("popup=y")) {
                    UIHelper.openUrl(PPCustomerCenter.this, url);
                }
				else {
					retValue = false;
				}
				return retValue;

			}

            @Override
            public void onPageFinished(WebView view, String url) {
                // On the payment inquiry page, runs a script that sets the market_user_name field
                // to the stored account. It is skipped when mMarketId is empty.
                if (url.contains("/help/inquiry/pay") && !TextUtils.isEmpty(mMarketId)) {
                    String javascriptFunc = "javascript:$('#market_user_name').val('" + mMarketId + "')";
                    webView.loadUrl(javascriptFunc);
                }

            }

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				PPLog.d("pplus_login", "errorCode:" + error.getPrimaryError() + ", description:onReceivedSslError");
				// Only an error that arrives while nothing is pending opens the dialog. Later
				// handlers are queued in the else branch and get the same answer.
				if (sslErrorHandlerList.isEmpty()) {
					sslErrorHandlerList.add(handler);

					Utility.clearWebView(view);

					OnClickListener onClickListener = new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							useHttp = (which == DialogInterface.BUTTON_POSITIVE); // httpsCertificate
																					// 오류
																					// 시
																					// 승인
																					// 여부
																					// 체크
							for (SslErrorHandler errorHandler : sslErrorHandlerList) {
								if (useHttp) {
									errorHandler.proceed();
								} else {
									errorHandler.cancel();
								}
							}
							// Clearing the list lets the next SSL error open a new dialog.
							sslErrorHandlerList.clear();
						}
					};

					Utility.showSSLErrorPopup(PPCustomerCenter.this, error, onClickListener);
				} else {
					sslErrorHandlerList.add(handler);
				}
			};
		});
		WebSettings websetting = webView.getSettings();
		websetting.setJavaScriptEnabled(true);
		
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			websetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		
		// 모바일 웹페이지에서 javascript alert 용
		webView.setWebChromeClient(new WebChromeClient() {

			// Returns true so the WebView shows no alert of its own. The page's script waits until
			// the result is confirmed or cancelled, and the non-cancelable dialog makes OK the
			// only way out.
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				try {
					new AlertDialog.Builder(PPCustomerCenter.this)
							.setTitle(R.string.pp_alert)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									result.confirm(); // javascript alert에서
														// OK 선택 시
														// javascript alert를 close
								}
							}).setCancelable(false).create().show();
				} catch (Exception e) {
					// No dialog to close it, so the page's alert is ended here.
					result.cancel();
				}
				return true;
			};

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}
		});
	}

	private void loadCustomerCenterUrl() {
		// Defaults for an anonymous visit: type BRARENO and an empty name.
		String user_type = BRARENO; // 고객센터 접속시 쿠키 생성을 위한 타입
		String user_name = ""; // 고객센터 접속시 쿠키 생성을 위한 구분자
		// An external session takes precedence over a member login. The type becomes the external
		// platform code and the name becomes its session id.
		boolean isExtern = mCore.getExternalSessionId() != null;
		if (isExtern) {// login_with 인증시
			user_type = mCore.getExternalPlatformCode();// brareno 가 아닌 login_with platform code 가 저장됨
			user_name = mCore.getExternalSessionId();
		} else if (isLogin) {
			Member member = mCore.getLoginMember();
			if (!TextUtils.isEmpty(member.getEmail())) {
				user_name = member.getEmail();
                // Members registered through KAKAO are sent with the KAKAO platform code; all
                // others keep BRARENO.
                if(PlatformCode.KAKAO.name().equalsIgnoreCase(member.getRegPath())) {
                    user_type = PlatformCode.KAKAO.platformCode;
                }
			} else {
				// Without an email, the name is built from the member id and reg path, e.g. 12345
				// and "GUEST" give "12345_GUEST"; the id is used alone when the reg path is empty.
				user_name = Long.toString(member.getMemberId());
				if(!TextUtils.isEmpty(member.getRegPath())) {
					user_name = user_name + "_" + member.getRegPath();
				}
			}
		}

		// 국가 및 언어, 스토어 정보 추가

		PG pg = mCore.getConfig().optionalConfig.pg;

		// 로케일값 인코딩
		String locale = null;
		try {
			locale = URLEncoder.encode(Locale.getDefault().toString(), "UTF-8");
			user_name = URLEncoder.encode(user_name, "UTF-8");
			PPLog.w(locale);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String postData = "";
		
		// The two branches differ only in the nation_cd parameter. A logged-in user adds the
		// member id; an anonymous visit leaves member_id empty and appends login_yn=N.
		if (nation_cd == null) {
			postData = "app_id=" + mCore.getConfig().appId + "&member_id=" + ((isLogin) ? mCore.getMemberId() : "") + "&user_type=" + user_type
					+ "&user_name=" + user_name + "&store_cd=" + pg.name() +"&os_ver=" +Build.VERSION.RELEASE+ "&app_ver=" + Util.getAppVersion(this) 
							+ "&locale=" + locale
							+ "&jailbreak_yn=" + mCore.isRootedDevice().name() + "&device_name=" + Build.MODEL
							+ "&sdk_cd=ppg_neon"
							+ (((isLogin) ? "" : "&login_yn=N"));
		} else {
			postData = "app_id=" + mCore.getConfig().appId + "&member_id=" + ((isLogin) ? mCore.getMemberId() : "") + "&user_type=" + user_type
					+ "&user_name=" + user_name + "&store_cd=" + pg.name() +"&os_ver=" +Build.VERSION.RELEASE+ "&app_ver=" + Util.getAppVersion(this) 
							+ "&locale=" + locale
							+ "&jailbreak_yn=" + mCore.isRootedDevice().name() + "&device_name=" + Build.MODEL
							+ "&nation_cd="+ nation_cd
							+ "&sdk_cd=ppg_neon"
							+ (((isLogin) ? "" : "&login_yn=N"));
		}
		
		ApiServer targetServer = mCore.getConfig().targetServer;
		String host;
		if (targetServer == ApiServer.QA) {
			host = "http://qa.www.brareno.com";
		}else if (targetServer ==ApiServer.DEV){
			RequestProcessor.ApiHost h= RequestProcessor.ApiHost.getHostByApiServer(ApiServer.DEV);					
			if (h.host.equals("dev.brareno.com")){
				host = "http://dev.www.brareno.com";
			}else{
				host = h.host +":" +h.port + "/matrix/www";
			}			
		} else if( targetServer == ApiServer.TQ){
			host = "http://tq.www.brareno.com";
		} else if (targetServer ==ApiServer.NEON_QA) {
			host = "https://qa-www.neonapi.com/www";
		} else if (targetServer ==ApiServer.NEON_REAL) {
			host = "https://www.neonapi.com/www";
		} else{
			host = "https://www.brareno.com";
		}
		// 쿼리에 세션 정보가 포함되므로 로그에는 남기지 않음
		PPLog.d("pplus", "url :"+host + "/mobile/help");
		// Despite its name, postData is sent as the query string of a GET load of /mobile/help.
		webView.loadUrl(host + "/mobile/help?" + postData);
	}

	@Override
	public void finish() {
		// Runs on each call to finish, including the close=true link and the failed-instance path,
		// so the view-close notice for the customer-center kind goes out before the activity ends.
		JSONManager.invokeOnViewClose(PPImpl.PP_VIEW_KIND_CUSTOMER_CENTER);
		super.finish();
	}

}
