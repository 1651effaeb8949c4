// Stand-in for Play Games services' Achievements API of the legacy client (Games.Achievements):
// loads and changes the achievements StandInGamesServer keeps.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.StandInGamesServer;

public class Achievements
{
    public static class LoadAchievementsResult implements Result
    {
        private final AchievementBuffer m_achievements = new AchievementBuffer(StandInGamesServer.achievements());

        @Override
        public Status getStatus()
        {
            return new Status(GamesStatusCodes.STATUS_OK);
        }

        public AchievementBuffer getAchievements()
        {
            return m_achievements;
        }
    }

    public static class UpdateAchievementResult implements Result
    {
        private final Status m_status;
        private final String m_achievementId;

        UpdateAchievementResult(int statusCode, String achievementId)
        {
            m_status = new Status(statusCode);
            m_achievementId = achievementId;
        }

        @Override
        public Status getStatus()
        {
            return m_status;
        }

        public String getAchievementId()
        {
            return m_achievementId;
        }
    }

    /** The server is the only copy, so a forced reload and a cached load read the same. */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload)
    {
        Games.connectedPlayerId(client);
        return new PendingResult<>(new LoadAchievementsResult());
    }

    public PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int numSteps)
    {
        Games.connectedPlayerId(client);
        // The status is STATUS_OK even when this increment unlocks the achievement, where the
        // library answers STATUS_ACHIEVEMENT_UNLOCKED.
        return new PendingResult<>(new UpdateAchievementResult(StandInGamesServer.increment(id, numSteps), id));
    }

    public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id)
    {
        Games.connectedPlayerId(client);
        return new PendingResult<>(new UpdateAchievementResult(StandInGamesServer.unlock(id), id));
    }

    /** Play Games' achievements screen (not on this machine: nothing answers the intent). */
    public Intent getAchievementsIntent(GoogleApiClient client)
    {
        Games.connectedPlayerId(client);
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }
}
