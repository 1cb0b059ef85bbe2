package com.brareno.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brareno.core.PPConfig.ApiServer;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.ui.R;

/**
 * The terms of service and privacy policy pages of the configured server.
 */
public class PPTermsAndPolicy extends PPBaseActivity {
	private static final String EULA_TOS_GAMES = "/mobile/policies/tos";
	private static final String EULA_PRIVACY_GAMES = "/mobile/policies/privacy";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_terms_and_policy);
		final WebView webView = (WebView) findViewById(R.id.pp_terms_webview);
		// A plain WebViewClient keeps link clicks inside this WebView instead of opening a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		final String host = getHost(PPCore.getInstance().getConfig().targetServer);
		findViewById(R.id.pp_terms_tos).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webView.loadUrl(host + EULA_TOS_GAMES);
			}
		});
		findViewById(R.id.pp_terms_privacy).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webView.loadUrl(host + EULA_PRIVACY_GAMES);
			}
		});
		// Opens on the terms of service; the two buttons switch between the pages.
		webView.loadUrl(host + EULA_TOS_GAMES);
	}

	/**
	 * The web host of each server, as the customer centre picks it.
	 */
	private static String getHost(ApiServer targetServer) {
		// Switching on a null targetServer throws a NullPointerException.
		switch (targetServer) {
		case QA: return "http://qa.www.brareno.com";
		case TQ: return "http://tq.www.brareno.com";
		case NEON_QA: return "https://qa-www.neonapi.com/www";
		case NEON_REAL: return "https://www.neonapi.com/www";
		case DEV:
			RequestProcessor.ApiHost h = RequestProcessor.ApiHost.getHostByApiServer(ApiServer.DEV);
			// A DEV host of dev.brareno.com uses the dev web site. Any other DEV host gets the
			// /matrix/www path on its own port.
			return h.host.equals("dev.brareno.com") ? "http://dev.www.brareno.com" : h.host + ":" + h.port + "/matrix/www";
		// Any other server uses the main site.
		default: return "https://www.brareno.com";
		}
	}
}
