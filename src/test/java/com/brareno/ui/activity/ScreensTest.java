package com.brareno.ui.activity;

import static com.brareno.ui.SdkTestBase.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.android.vending.billing.BillingHost;
import com.android.vending.billing.BillingServiceStandIn;
import com.brareno.core.PPCallback;
import com.brareno.push.PPPushService;
import com.brareno.server.PlatformServerStandIn;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.SdkTestBase;
import com.brareno.ui.activity.login.GamePlayLogin;
import com.brareno.ui.activity.login.PPPublisherPolicy;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.google.android.gms.common.Scopes;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK screens, each opened by the PPImpl call (or the notification) that opens it in the game,
 * against the platform-server and billing stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Each answer is stored as "ok " or "error " plus the JSON. substring(3) below is only right
	 * for "ok ".
	 */
	private final List<String> answers = new ArrayList<String>();
	private final PPCallback callback = new PPCallback() {
		public void onSuccess(String json) {
			answers.add("ok " + json);
		}

		public void onError(String json) {
			answers.add("error " + json);
		}
	};
	private Application app;
	private PlatformServerStandIn server;
	private PPImpl pp;
	private Activity game;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new PlatformServerStandIn(0, "");
		// No launcher is built here. The SDK instance already exists, and calls come from a plain
		// Activity.
		pp = (PPImpl) PPImpl.getInstanceIfValid();
		pointAt(server.getPort());
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// Clears any stored Google account, so only signInWithGames creates one.
		zzp.zzd(app).clear();
		UnityPlayer.sent.clear();
	}

	@After
	public void tearDown() throws InterruptedException {
		SdkTestBase.awaitTokenRegistrations();
		server.stop();
	}

	private void pointAt(int port) {
		// Called again mid-test to point the SDK at another port.
		pp.setProperties("{\"target_server\":1,\"develop_env_server_host\":\"http://127.0.0.1\",\"develop_env_server_port\":" + port
				+ ",\"develop_env_server_urlprefix\":\"\"}");
	}

	/** Creates the activity the last call started, which must be of that class. */
	private <T extends Activity> T open(Class<T> type) {
		// getNextStartedActivity also removes the intent, so each call opens the next one started.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Stores a Google account signed in with the Games scope where GoogleSignIn.getLastSignedInAccount
	 * reads it (play-services-auth 17: zzp is that store, zaa reads an account from its JSON form).
	 */
	private static void signInWithGames(Context context) throws Exception {
		zzp.zzd(context).zzc(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN, GoogleSignInAccount.zaa("{\"id\":\"g42\","
				+ "\"expirationTime\":9999999999,\"obfuscatedIdentifier\":\"o42\",\"grantedScopes\":[\"openid\",\"" + Scopes.GAMES_LITE + "\"]}"));
	}

	private static String member(String answer) throws Exception {
		// reg_path tells which login was used, e.g. "googleplay" or "guest".
		return new JSONObject(answer.substring(3)).getJSONObject("value").getJSONObject("member").getString("reg_path");
	}

	@Test
	public void gamePlayLoginWithSignedInAccount() throws Exception {
		signInWithGames(app);
		pp.loginByGamePlayIdGuest(game, callback);
		GamePlayLogin login = open(GamePlayLogin.class);
		await(() -> answers.size() == 1);
		assertEquals("googleplay", member(answers.get(0)));
		assertTrue(pp.isLogin());
		assertTrue(login.isFinishing());
	}

	@Test
	public void cancelledSignInFallsBackToGuestShare() throws Exception {
		pp.loginByGamePlayIdGuest(game, callback);
		GamePlayLogin login = open(GamePlayLogin.class);
		Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.getComponent().getClassName());
		// When Google sign-in is cancelled, the screen logs in as a guest instead.
		shadowOf(login).receiveResult(signIn, Activity.RESULT_CANCELED, null);
		await(() -> answers.size() == 1);
		assertEquals("guest", member(answers.get(0)));
		assertTrue(login.isFinishing());
	}

	@Test
	public void logoutModeSignsTheAccountOutAndLogsNobodyIn() throws Exception {
		signInWithGames(app);
		pp.logoutWithGooglePlay(game, callback);
		// The callback answers before the logout screen is even created.
		await(() -> answers.size() == 1);
		GamePlayLogin logout = open(GamePlayLogin.class);
		assertEquals("logout", logout.getIntent().getStringExtra("loginout"));
		assertTrue(logout.isFinishing());
		assertNull(GoogleSignIn.getLastSignedInAccount(app));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pp.isLogin());
		// Logout must stay a logout: one answer only, and no onLogin reaches the delegate.
		assertEquals(1, answers.size());
		assertFalse(ShadowLog.getLogsForTag("PPDelegateNeon").stream().anyMatch(l -> l.msg.startsWith("onLogin")));
	}

	@Test
	public void policyAgreesOnlyWithTheRequiredTerms() throws Exception {
		pp.checkPublisherPolicy(game, callback);
		PPPublisherPolicy policy = open(PPPublisherPolicy.class);
		((CheckBox) policy.findViewById(R.id.pp_policy_advertise)).setChecked(true);
		policy.findViewById(R.id.pp_policy_agree).performClick();
		assertEquals(app.getString(R.string.pp_policy_required), ShadowToast.getTextOfLatestToast());
		assertTrue(answers.isEmpty());
		assertFalse(policy.isFinishing());

		((CheckBox) policy.findViewById(R.id.pp_policy_mobile_service)).setChecked(true);
		((CheckBox) policy.findViewById(R.id.pp_policy_privacy)).setChecked(true);
		policy.findViewById(R.id.pp_policy_agree).performClick();
		assertEquals(1, answers.size());
		assertEquals(true, new JSONObject(answers.get(0).substring(3)).get("value"));
		assertTrue(policy.isFinishing());
		// The ticked advertise box sets the advertise term. The night box was never ticked, so the
		// night term stays off.
		assertTrue(pp.isAdvertiseTerm());
		assertFalse(pp.isAdvertiseNightTerm());
		// Once agreed, a second check answers at once and opens no screen.
		pp.checkPublisherPolicy(game, callback);
		assertEquals(2, answers.size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void termsLoadTheServersPagesInTheGamesOrientation() {
		// 2 is PORTRAIT, which the terms screen then requests.
		pp.setProperties("{\"android_screen_orientation\":2}");
		pp.openTermsAndPolicy(game);
		PPTermsAndPolicy terms = open(PPTermsAndPolicy.class);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, terms.getRequestedOrientation());
		WebView web = terms.findViewById(R.id.pp_terms_webview);
		String host = "http://127.0.0.1:" + server.getPort() + "/matrix/www";
		assertEquals(host + "/mobile/policies/tos", shadowOf(web).getLastLoadedUrl());
		terms.findViewById(R.id.pp_terms_privacy).performClick();
		assertEquals(host + "/mobile/policies/privacy", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void purchaseReachesGooglePlayOnlyWhenLoggedIn() throws Exception {
		// Before login the purchase is refused and no screen starts.
		assertFalse(pp.purchase(game, "gem_100"));
		assertNull(shadowOf(app).getNextStartedActivity());
		pp.loginByGuest_share("t", game, callback);
		await(() -> answers.size() == 1);
		assertTrue(pp.purchase(game, "gem_100", "my payload"));
		// The router hands product and payload to the Google Play input screen, then finishes.
		PPPurchaseActivity router = open(PPPurchaseActivity.class);
		Intent input = shadowOf(app).getNextStartedActivity();
		assertEquals(PPPurchaseGoogleplayInputActivity.class.getName(), input.getComponent().getClassName());
		assertEquals("gem_100", input.getStringExtra("INAPP_ID"));
		assertEquals("my payload", input.getStringExtra("USER_PAYLOAD"));
		assertTrue(router.isFinishing());
	}

	@Test
	public void pricesOfTwoProductsAndFailureForAnUnknownOne() throws Exception {
		BillingHost.install(app);
		BillingServiceStandIn.addProduct("gem_100", "inapp", "$0.99", "USD");
		BillingServiceStandIn.addProduct("vip_month", "subs", "$4.99", "USD");
		// Both products are known, so one success toast lists both prices.
		pp.getPriceLocalization(game, new String[] {"gem_100", "vip_month"});
		open(PPPurchaseGoogleLocalPrice.class);
		await(() -> ShadowToast.shownToastCount() == 1);
		String shown = ShadowToast.getTextOfLatestToast();
		assertTrue(shown, shown.startsWith("onPriceLocalization : ") && shown.contains("$0.99") && shown.contains("$4.99"));

		// One unknown id turns the answer into a failure naming that id.
		pp.getPriceLocalization(game, new String[] {"gem_100", "gem_unknown"});
		open(PPPurchaseGoogleLocalPrice.class);
		await(() -> ShadowToast.shownToastCount() == 2);
		shown = ShadowToast.getTextOfLatestToast();
		assertTrue(shown, shown.startsWith("onPriceLocalizationFail : ") && shown.contains("gem_unknown"));
	}

	@Test
	public void verifyRetryPopUpRetriesAndCancels() throws Exception {
		BillingHost.install(app);
		BillingServiceStandIn.addProduct("gem_100", "inapp", "$0.99", "USD");
		server.addProduct("gem_100", "CONSUMABLE");
		pp.loginByGuest_share("t", game, callback);
		await(() -> answers.size() == 1);
		pp.purchase(game, "gem_100");
		open(PPPurchaseActivity.class);
		Activity input = open(PPPurchaseGoogleplayInputActivity.class);
		await(() -> shadowOf(input).getLastIntentSenderRequest() != null);
		BillingHost.payNext();
		// Binding port 0 and closing it yields a port with nothing listening. The verify sent
		// after the payment fails there, which opens the retry pop-up.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		pointAt(closed.getLocalPort());
		BillingHost.answerPurchase(input);
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		// The real server comes back before Retry is pressed, so the retry can succeed.
		pointAt(server.getPort());
		PPPurchasePopActivity pop = open(PPPurchasePopActivity.class);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After Retry the game receives "OnQuery".
		await(() -> UnityPlayer.sent.size() == 1);
		assertEquals("OnQuery", UnityPlayer.sent.get(0)[1]);
		assertTrue(pop.isFinishing());

		// Rebuilds the pop-up from the same intent to press Cancel, which sends "OnFailed".
		pop = Robolectric.buildActivity(PPPurchasePopActivity.class, pop.getIntent()).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		await(() -> UnityPlayer.sent.size() == 2);
		assertEquals("OnFailed", UnityPlayer.sent.get(1)[1]);
		assertTrue(pop.isFinishing());
	}

	@Test
	public void pushGatewayOpensTheUrlOrTheGameAndClearsTheNotification() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// First an "ad" with a url, then a "gift" without one.
		for (String url : new String[] {"http://127.0.0.1/event", null}) {
			Intent message = new Intent(app, PPPushService.class).putExtra("type", url == null ? "gift" : "ad")
					.putExtra("title", "Hello").putExtra("content", "A gift for you");
			if (url != null) {
				message.putExtra("url", url);
			}
			Robolectric.buildService(PPPushService.class, message).create().startCommand(0, 1);
			// get(0) is this pass's notification, because the gateway cleared the previous one.
			Notification notification = shadowOf(nm).getAllNotifications().get(0);
			Intent gateway = shadowOf(notification.contentIntent).getSavedIntent();
			Robolectric.buildActivity(PPGCMGatewayActivity.class, gateway).setup();
			assertEquals(0, shadowOf(nm).getAllNotifications().size());
			Intent opened = shadowOf(app).getNextStartedActivity();
			if (url != null) {
				assertEquals(Intent.ACTION_VIEW, opened.getAction());
				assertEquals(url, opened.getDataString());
			} else {
				assertEquals("com.prilevik.game.fantasyworld.UnityPlayerActivity", opened.getComponent().getClassName());
			}
		}
	}
}
