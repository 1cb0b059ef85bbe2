package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Play Games leaderboards: each leaderboard's best submitted score is kept in memory;
 * the leaderboard screen intent opens nothing real.
 */
public class LeaderboardsClient {
    public static final Map<String, Long> scores = new ConcurrentHashMap<>();

    public void submitScore(String leaderboardId, long score) {
        // Always keeps the larger score; Play Games follows each leaderboard's score order.
        scores.merge(leaderboardId, score, Math::max);
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARD")
                .putExtra("leaderboard_id", leaderboardId));
    }
}
