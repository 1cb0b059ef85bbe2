package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.ui.activity.login.GamePlayLogin;
import com.brareno.ui.activity.login.PPPublisherPolicy;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Login, logout and the terms, as the game calls them. */
public class PPImplLoginTest extends SdkTestBase {
	private final Set<String> topics = FirebaseMessaging.getInstance().topics;

	@Test
	public void guestShareLoginAnswersTheMemberAndSetsThePostLoginTopics() throws Exception {
		pp.setAdvertisePolicyLocal(true, true);
		// A topic present before login; the login should remove it.
		topics.add("QA");
		JSONObject member = new JSONObject(loginGuest().ok).getJSONObject("value").getJSONObject("member");
		assertEquals("guest", member.getString("reg_path"));
		// Topics change after login returns, so the test waits for them instead of asserting at
		// once.
		await(() -> topics.contains("AOS_AD") && topics.contains("AOS_NG") && !topics.contains("QA"));

		Answer tq = await(call(a -> pp.loginByGuest_share_tq("t2", game, a)));
		// A share login with another token reaches the same member.
		assertEquals(member.getLong("member_id"), new JSONObject(tq.ok).getJSONObject("value").getJSONObject("member").getLong("member_id"));
	}

	@Test
	public void providerLoginAndItsRefusalUnderSharedMembership() throws Exception {
		Answer answer = await(call(a -> pp.loginByProviderSns(game, a, "facebook", "token", "u7", null)));
		assertEquals("facebook", new JSONObject(answer.ok).getJSONObject("value").getJSONObject("member").getString("reg_path"));

		// With share_udid on, a per-provider login is refused with a toast and its callback never
		// answers.
		pp.setProperties("{\"share_udid\":true}");
		Answer refused = call(a -> pp.loginByProviderSns(game, a, "facebook", "token", "u7", null));
		assertEquals("통합멤버십을 사용하는 앱에서는 개별멤버십 메소드를 사용하실 수 없습니다.", ShadowToast.getTextOfLatestToast());
		// Gives a late answer time to arrive before checking that none came.
		Thread.sleep(200);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(refused.answered());
	}

	@Test
	public void cachedLoginAnswersTheKeptJsonAtOnceAndRefreshesIt() throws Exception {
		Answer first = new Answer();
		// Nothing is kept yet, so the first call returns null and answers only through the
		// callback.
		assertNull(pp.loginByGamePlayIdGuestCache(game, first));
		await(first);
		Answer second = new Answer();
		// The second call returns the JSON kept from the first at once, then refreshes it through
		// the callback.
		assertEquals(first.ok, pp.loginByGamePlayIdGuestCache(game, second));
		assertTrue(await(second).ok.contains("\"member\""));

		pp.logoutByProviderSns();
		// Logout removes the kept login JSON.
		assertNull(PPDataCacheManager.getString("KEY_SHARED_LOGIN_INFO", null));
	}

	@Test
	public void checkOldMember() throws Exception {
		server.addOldMember("old1", "pw");
		assertTrue(await(call(a -> pp.checkOldMember("old1", "pw", a))).ok.contains("old1"));
		assertTrue(await(call(a -> pp.checkOldMember("old1", "bad", a))).error.contains("OLD_MEMBER_NOT_FOUND"));
	}

	@Test
	public void logoutTellsTheDelegateAndReopensTheLoginScreenInLogoutMode() throws Exception {
		loginGuest();
		ShadowLog.clear();
		pp.logoutWithGooglePlay(game, null);
		await(() -> ShadowLog.getLogsForTag("PPDelegateNeon").stream().anyMatch(l -> l.msg.startsWith("[onLogout]")));
		Intent next = shadowOf(game).getNextStartedActivity();
		assertEquals(GamePlayLogin.class.getName(), next.getComponent().getClassName());
		assertEquals("logout", next.getStringExtra("loginout"));
		// Logout leaves push and local push allowed.
		assertTrue(pp.isPushAllow() && pp.isLocalPushAllow());
	}

	@Test
	public void checkPublisherPolicyOpensThePolicyOnceAndAnswersAtOnceWhenAgreed() throws Exception {
		pp.checkPublisherPolicy(game, new Answer());
		assertEquals(PPPublisherPolicy.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		// A second check before agreement opens no further policy screen.
		pp.checkPublisherPolicy(game, new Answer());
		assertNull(shadowOf(game).getNextStartedActivity());

		pp.setPublisherPolicy(true);
		Answer agreed = call(a -> pp.checkPublisherPolicy(game, a));
		// Once agreed, the check answers true at once without opening a screen.
		assertEquals(true, new JSONObject(agreed.ok).get("value"));
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void setAdvertisePolicySetsTopicsServerAndLocalFlags() throws Exception {
		loginGuest();
		ShadowToast.reset();
		pp.setAdvertisePolicy(true, false, false);
		assertTrue(topics.contains("AOS_AD") && !topics.contains("AOS_NG"));
		await(pp::isAdvertiseTerm);
		// When accepted while logged in, the topics change at once and no toast is shown.
		assertEquals(0, ShadowToast.shownToastCount());

		pp.setAdvertisePolicy(false, true);
		await(() -> !pp.isAdvertiseTerm());
		assertFalse(topics.contains("AOS_AD") || pp.isAdvertiseNightTerm());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Advertising notifications declined"));

		// The local setter alone switches the night flag, both off and on.
		pp.setAdvertisePolicyLocal(false, true);
		assertFalse(pp.isAdvertiseNightTerm());
		pp.setAdvertisePolicyLocal(true, true);
		assertTrue(pp.isAdvertiseNightTerm());
	}
}
