package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

/**
 * Stand-in for the Google Play Games service (not rebuilt): the games-lite scope and the two
 * clients, whose achievements and scores are kept in memory.
 */
public final class Games {
    public static final Scope SCOPE_GAMES_LITE = new Scope(Scopes.GAMES_LITE);

    private Games() {
    }

    public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) {
        // Context and account are ignored here; Play Games ties the client to them.
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
        return new LeaderboardsClient();
    }
}
