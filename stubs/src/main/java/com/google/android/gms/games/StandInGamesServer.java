// Stand-in side of the Play Games stand-ins (no class of Play Games services): what the Play
// Console and the Play Games server hold for this game. A test defines the game's achievements and
// leaderboards and the other players, as a developer would in the console; the legacy API
// (Games.Players / Achievements / Leaderboards) and the new one (the *Client classes) both read and
// change the same state: each achievement's progress and each player's best score. A leaderboard
// keeps one list: time span and collection are not told apart.
package com.google.android.gms.games;

import android.net.Uri;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInGamesServer
{
    private static final Map<String, Player> s_players = new HashMap<>();
    /**
     * One progress record is kept for all players, whereas Play Games keeps each player's own
     * progress on every achievement.
     */
    private static final Map<String, Achievement> s_achievements = new LinkedHashMap<>();
    private static final Map<String, Leaderboard> s_leaderboards = new LinkedHashMap<>();
    private static final Map<String, Map<String, Long>> s_bestScores = new HashMap<>();

    public static synchronized void reset()
    {
        s_players.clear();
        s_achievements.clear();
        s_leaderboards.clear();
        s_bestScores.clear();
    }

    public static synchronized void defineAchievement(String id, String name, int type, int totalSteps, boolean hidden)
    {
        s_achievements.put(id, new Achievement(id, name, type, hidden ? Achievement.STATE_HIDDEN : Achievement.STATE_REVEALED, 0, totalSteps));
    }

    public static synchronized void defineLeaderboard(String id, String name)
    {
        s_leaderboards.put(id, new Leaderboard(id, name));
        s_bestScores.put(id, new HashMap<>());
    }

    public static synchronized Player addPlayer(String id, String displayName, Uri iconImageUri, Uri hiResImageUri)
    {
        Player player = new Player(id, displayName, iconImageUri, hiResImageUri);
        s_players.put(id, player);
        return player;
    }

    /** The player of a signed-in Google account; a first sign-in makes one, named after the account. */
    public static synchronized Player playerForAccount(String accountName)
    {
        Player player = s_players.get(accountName);
        return player != null ? player : addPlayer(accountName, accountName.split("@")[0], null, null);
    }

    public static synchronized Player player(String id)
    {
        return s_players.get(id);
    }

    public static synchronized List<Achievement> achievements()
    {
        return new ArrayList<>(s_achievements.values());
    }

    public static synchronized Achievement achievement(String id)
    {
        return s_achievements.get(id);
    }

    /** Adds steps to an incremental achievement; all steps done unlocks it. Returns a status code. */
    public static synchronized int increment(String id, int steps)
    {
        Achievement a = s_achievements.get(id);
        if (a == null)
        {
            return GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN;
        }
        if (a.getType() != Achievement.TYPE_INCREMENTAL)
        {
            return GamesStatusCodes.STATUS_ACHIEVEMENT_NOT_INCREMENTAL;
        }
        int current = Math.min(a.getTotalSteps(), a.getCurrentSteps() + steps);
        int state = current == a.getTotalSteps() ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED;
        s_achievements.put(id, new Achievement(id, a.getName(), a.getType(), state, current, a.getTotalSteps()));
        return GamesStatusCodes.STATUS_OK;
    }

    public static synchronized int unlock(String id)
    {
        Achievement a = s_achievements.get(id);
        if (a == null)
        {
            return GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN;
        }
        s_achievements.put(id, new Achievement(id, a.getName(), a.getType(), Achievement.STATE_UNLOCKED, a.getTotalSteps(), a.getTotalSteps()));
        return GamesStatusCodes.STATUS_OK;
    }

    public static synchronized List<Leaderboard> leaderboards()
    {
        return new ArrayList<>(s_leaderboards.values());
    }

    /** Keeps the player's best (highest) score. Returns a status code. */
    public static synchronized int submitScore(String leaderboardId, String playerId, long score)
    {
        Map<String, Long> scores = s_bestScores.get(leaderboardId);
        if (scores == null || !s_players.containsKey(playerId))
        {
            return GamesStatusCodes.STATUS_INTERNAL_ERROR;
        }
        // The higher score always wins here, unlike Play Games, where a leaderboard can be set so
        // that lower scores rank better.
        scores.merge(playerId, score, Math::max);
        return GamesStatusCodes.STATUS_OK;
    }

    private static List<LeaderboardScore> ranked(String leaderboardId)
    {
        List<Map.Entry<String, Long>> entries = new ArrayList<>(s_bestScores.get(leaderboardId).entrySet());
        entries.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        List<LeaderboardScore> ranked = new ArrayList<>();
        for (Map.Entry<String, Long> e : entries)
        {
            ranked.add(new LeaderboardScore(ranked.size() + 1, e.getValue(), s_players.get(e.getKey())));
        }
        return ranked;
    }

    /** Up to count scores from firstRank on (ranks start at 1); null for an unknown leaderboard. */
    public static synchronized LeaderboardScoreBuffer scores(String leaderboardId, int firstRank, int count)
    {
        if (!s_leaderboards.containsKey(leaderboardId))
        {
            return null;
        }
        List<LeaderboardScore> ranked = ranked(leaderboardId);
        int from = Math.min(Math.max(1, firstRank), ranked.size() + 1) - 1;
        return new LeaderboardScoreBuffer(leaderboardId, from + 1, ranked.subList(from, Math.min(ranked.size(), from + Math.max(0, count))));
    }

    /** Up to count scores around the player's rank (the top ones when the player has none). */
    public static synchronized LeaderboardScoreBuffer scoresAround(String leaderboardId, String playerId, int count)
    {
        if (!s_leaderboards.containsKey(leaderboardId))
        {
            return null;
        }
        LeaderboardScore own = playerScore(leaderboardId, playerId);
        int size = s_bestScores.get(leaderboardId).size();
        int first = own == null ? 1 : (int) own.getRank() - (count - 1) / 2;
        return scores(leaderboardId, Math.max(1, Math.min(first, size - count + 1)), count);
    }

    public static synchronized LeaderboardScore playerScore(String leaderboardId, String playerId)
    {
        if (!s_leaderboards.containsKey(leaderboardId))
        {
            return null;
        }
        for (LeaderboardScore score : ranked(leaderboardId))
        {
            if (score.getScoreHolder().getPlayerId().equals(playerId))
            {
                return score;
            }
        }
        return null;
    }
}
