package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Play Games achievements: unlocked achievement ids are kept in memory; the
 * achievements screen intent opens nothing real.
 */
public class AchievementsClient {
    public static final Set<String> unlocked = Collections.synchronizedSet(new LinkedHashSet<String>());

    public void unlock(String id) {
        // Kept in memory only; Play Games saves it to the player.
        unlocked.add(id);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }
}
