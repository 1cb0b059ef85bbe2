package com.renrotec.platform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.prilevik.game.fantasyworld.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlatHelperTest {
	@Test
	public void levelUpFromUnityUnlocksThatLevelsAchievementOnTheUiThread() throws Exception {
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// play-services-auth 17 keeps the signed-in account in zzp; zaa reads an account from its JSON form.
		zzp.zzd(activity).zzc(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN, GoogleSignInAccount.zaa("{\"expirationTime\":\"9999999999\","
				+ "\"obfuscatedIdentifier\":\"p1\",\"grantedScopes\":[\"" + Games.SCOPE_GAMES_LITE.getScopeUri() + "\"]}"));
		// Cleared so only unlocks made in this test are counted.
		AchievementsClient.unlocked.clear();

		// Called from a separate thread, as Unity's calls are, so unlocking has to be posted to
		// the UI thread.
		Thread unity = new Thread(() -> {
			platHelper.OnUserLevelUp(15);
			platHelper.OnUserLevelUp(12);
		});
		unity.start();
		unity.join();
		// Nothing yet: the unlocks wait on the main looper until it is idled.
		assertEquals(0, AchievementsClient.unlocked.size());
		shadowOf(Looper.getMainLooper()).idle();

		// One unlock only, for level 15; the call for level 12 adds none.
		assertEquals(Arrays.asList("achievement_level_15"), Arrays.asList(AchievementsClient.unlocked.toArray()));
	}
}
