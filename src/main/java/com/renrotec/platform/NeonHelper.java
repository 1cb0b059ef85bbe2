package com.renrotec.platform;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.prilevik.game.fantasyworld.R;
import com.prilevik.game.fantasyworld.UnityPlayerMain;
import com.brareno.ui.PP;
import com.brareno.ui.PPImpl;

/**
 * Platform helper that backs achievements and leaderboards with Google Play Games; most login,
 * purchase and report hooks are left empty or only log.
 */
public class NeonHelper extends platHelper {
	/**
	 * Request codes for the Play Games UI activities; both fall outside platHelper's 24515..24525
	 * range, so IsPlatRequestCode returns false for them.
	 */
	public static final int RC_ACHIEVEMENT_UI = 9003;
	public static final int RC_LEADERBOARD_UI = 9004;
	
	/**
	 * The SDK instance PPApplication initialised, handed over in init (the launcher calls it) and
	 * read by the advertise-term hooks below.
	 */
	private PP ppSdk;
	private static String lastLoginSns = null;
	private static NeonHelper instance;
	private FirebaseAnalytics mFirebaseAnalytics;
	
	/**
	 * Constructing the instance also registers it as platHelper.instance through the base
	 * constructor, which the static dispatchers rely on.
	 */
	public static NeonHelper getInstance() {
		if (instance == null)
			instance = new NeonHelper();
		return instance;
	}

	public void Stop() {
	}

	public void Resume() {
	}

	public void init() {
		ppSdk = PPImpl.getInstanceIfValid();
	}

	@Override
	protected void imp_InitSDK() {
	}

	@Override
	protected void imp_CheckLogin() {
	}

	@Override
	protected void imp_Login(String sns) {
		logd("Login..." + sns);
	}

	@Override
	protected void imp_Logout() {
	}

	@Override
	protected String imp_GetSessionId() {
		// Null, not the base class's "" fallback, is what GetSessionId returns once this helper
		// exists.
		return null;
	}

	@Override
	protected void imp_EnterUserCenter() {
	}

	@Override
	protected void imp_Buy(String orderId, float amount, String otherData, String gameUserData) {
		
		logd("orderId = " + orderId + " amount = " + amount + " otherData = " + otherData + " gameUserData = "
				+ gameUserData);
	}

	@Override
	protected void imp_FinishPurchase(String purchaseId, String payId) {
		logd("purchaseId = " + purchaseId + "+payId = " + payId);
	}

	@Override
	protected void imp_ReportLoginData(String jreport) {
	}

	@Override
	protected void imp_ReportCreateRole(String jreport) {
	}

	@Override
	protected void imp_ReportUserInfo(String jreportuserinfo) {
	}

	@Override
	protected void imp_Exit() {

	}

	@Override
	protected boolean imp_GetDebugMode() {
		return false;
	}

	// Trims the parameter when it is non-empty; null and "" are returned unchanged.
	public String trimParam(String param) {
		if (param != null && !"".equals(param))
			return param.trim();
		return param;
	}

	private void logd(String msg) {
		Log.d("NeonHelper", msg);
	}

	/**
	 * Exceptions are caught and only logged so a Play Games failure cannot propagate into the
	 * caller running on the UI thread.
	 */
	@Override
	protected void imp_OnUserLevelUp(int level) {
		try {
			addAchievements(level);
		} catch (Exception e) {
			logd(e.getMessage());
		}
	}
	
	@Override
	protected void imp_OnShowAchievements() {
		try {
			showAchievements();
		} catch (Exception e) {
			logd(e.getMessage());
		}
	}
	
	/**
	 * Does nothing unless the last signed-in Google account has the games-lite scope. Only levels
	 * 5 through 50 in steps of 5 unlock anything; for example level 12 or 55 matches no case and
	 * is ignored. Unlocking an already unlocked achievement is left to the Games client.
	 */
	private void addAchievements(int level) {
		if (GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(UnityPlayerMain.instance),
				Games.SCOPE_GAMES_LITE)) {
			AchievementsClient achclient = Games.getAchievementsClient(UnityPlayerMain.instance,
					GoogleSignIn.getLastSignedInAccount(UnityPlayerMain.instance));
			
			Log.d("neonhelper","level = "+level);
			switch (level) {
			case 5:
				achclient.unlock(UnityPlayerMain.instance.getString(R.string.achievement___5));
				Log.d("neonhelper", "achievement___5 unlock");
				break;
			case 10:
				achclient.unlock(UnityPlayerMain.instance.getString(R.string.achievement___10));
				Log.d("neonhelper", "achievement___10 unlock");
				break;
			case 15:
				achclient.unlock(UnityPlayerMain.instance.getString(R.string.achievement___15));
				Log.d("neonhelper", "achievement___15 unlock");
				break;
			case 20:
				achclient.unlock(UnityPlayerMain.instance.getString(R.string.achievement___20));
				Log.d("neonhelper", "achievement___20 unlock");
				break;
			case 25:
				achclient.unlock(UnityPlayerMain.instance.getString(R.string.achievement___25));
				Log.d("neonhelper", "achievement___25 unlock");
				break;
			case 30:
				achclient.unlock(UnityPlayerMain.instance.getString(R.string.achievement___30));
				Log.d("neonhelper", "achievement___30 unlock");
				break;
			case 35:
				achclient.unlock(UnityPlayerMain.instance.getString(R.string.achievement___35));
				Log.d("neonhelper", "achievement___35 unlock");
				break;
			case 40:
				achclient.unlock(UnityPlayerMain.instance.getString(R.string.achievement___40));
				Log.d("neonhelper","achievement___40 unlock");				
				break;
			case 45:
				achclient.unlock(UnityPlayerMain.instance.getString(R.string.achievement___45));
				Log.d("neonhelper","achievement___45 unlock");				
				break;
			case 50:
				achclient.unlock(UnityPlayerMain.instance.getString(R.string.achievement___50));
				Log.d("neonhelper","achievement___50 unlock");				
				break;
			}			
		}
	}

	private void showAchievements() {
		
		if (GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(UnityPlayerMain.instance),
				Games.SCOPE_GAMES_LITE)) {
			// The account is fetched again here rather than reused from the permission check, so
			// it is read twice per call.
			Games.getAchievementsClient(UnityPlayerMain.instance,
					GoogleSignIn.getLastSignedInAccount(UnityPlayerMain.instance)).getAchievementsIntent()
					.addOnSuccessListener(new OnSuccessListener<Intent>() {
						@Override
						public void onSuccess(Intent intent) {
							// The result arrives in the main activity's onActivityResult with
							// RC_ACHIEVEMENT_UI.
							UnityPlayerMain.instance.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
						}
					});
		}
	}
    
	@Override
	protected void imp_OnUpdateLeadboardScore(int level) {
		try {
			UpdateLeadboardScore(level);
		} catch (Exception e) {
			logd(e.getMessage());
		}
	}

	@Override
	protected void imp_OnShowLeadboard() {
		try {
			ShowLeadboard();
		} catch (Exception e) {
			logd(e.getMessage());
		}
	}

	/**
	 * The player's level itself is submitted as the leaderboard score, e.g. level 17 posts a score
	 * of 17.
	 */
	private void UpdateLeadboardScore(int level) {
		if (GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(UnityPlayerMain.instance),
				Games.SCOPE_GAMES_LITE)) {
			Log.d("neonhelper",UnityPlayerMain.instance.getString(R.string.leaderboardLevel_board)+" update level: "+level);
			Games.getLeaderboardsClient(UnityPlayerMain.instance,
					GoogleSignIn.getLastSignedInAccount(UnityPlayerMain.instance))
					.submitScore(UnityPlayerMain.instance.getString(R.string.leaderboardLevel_board), level);
		}
	}

	private void ShowLeadboard() {
		if (GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(UnityPlayerMain.instance),
				Games.SCOPE_GAMES_LITE)) {
			Games.getLeaderboardsClient(UnityPlayerMain.instance,
					GoogleSignIn.getLastSignedInAccount(UnityPlayerMain.instance))
					.getLeaderboardIntent(UnityPlayerMain.instance.getString(R.string.leaderboardLevel_board))
					.addOnSuccessListener(new OnSuccessListener<Intent>() {
						@Override
						public void onSuccess(Intent intent) {
							UnityPlayerMain.instance.startActivityForResult(intent, RC_LEADERBOARD_UI);
						}
					});
		}
	}

	@Override
	protected void imp_SetAdvertisePolicy(String isDay, String isNight) {
		logd("isDay : " + isDay + " isNight : " + isNight);
	}

	@Override
	protected void imp_IsAdvertiseNightTerm() {
		if(ppSdk.isAdvertiseNightTerm() == true) {
			
		}
	}

	@Override
	protected void imp_IsAdvertiseTerm() {
		if(ppSdk.isAdvertiseTerm() == true) {
			
		}
	}

	@Override
	protected void imp_SetPublisherPolicy(String isAgree) {
		// Throws a NullPointerException on null isAgree, and platHelper.SetPublisherPolicy does
		// not hop to the UI thread.
		if(!isAgree.equals("")) {
		}
	}
}
