// Stand-in for the Play Games services API (outside service): leaderboards and achievements are
// kept in this process; the intents name the screen a real client would open.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Scores and unlocks are kept in static maps in this process, and the client argument is ignored.
 * submitScore always keeps the higher score, whereas a real leaderboard can be set so that lower
 * is better.
 */
public final class Games {
    public static final Object API = "games";
    public static final Object SCOPE_GAMES = "games.scope";

    public static void signOut(GoogleApiClient client) {
        client.disconnect();
    }

    public static final class Leaderboards {
        private static final Map<String, Long> best = new HashMap<>();

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId, int timeSpan) {
            return new Intent("stubs.games.SHOW_LEADERBOARD")
                    .putExtra("leaderboardId", leaderboardId)
                    .putExtra("timeSpan", timeSpan);
        }

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            Long old = best.get(leaderboardId);
            if (old == null || old < score) best.put(leaderboardId, score);
        }

        /** Best score submitted to the leaderboard, or -1 when none was. */
        public static long bestScore(String leaderboardId) {
            Long score = best.get(leaderboardId);
            return score == null ? -1 : score;
        }
    }

    public static final class Achievements {
        private static final Set<String> unlocked = new HashSet<>();

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("stubs.games.SHOW_ACHIEVEMENTS");
        }

        public static void unlock(GoogleApiClient client, String achievementId) {
            unlocked.add(achievementId);
        }

        public static boolean isUnlocked(String achievementId) {
            return unlocked.contains(achievementId);
        }
    }
}
