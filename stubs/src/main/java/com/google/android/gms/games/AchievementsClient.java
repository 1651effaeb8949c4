// Stand-in for Play Games services' AchievementsClient (play-services-games, new API): loads and
// changes the achievements StandInGamesServer keeps. A failed change fails its task with the
// server's status code.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

public class AchievementsClient
{
    public Task<Intent> getAchievementsIntent()
    {
        return Task.forResult(new Intent(Games.ACTION_VIEW_ACHIEVEMENTS));
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload)
    {
        // forceReload is ignored, so every load reads StandInGamesServer, whereas the real client
        // serves cached data unless it is true.
        return Task.forResult(new AnnotatedData<>(new AchievementBuffer(StandInGamesServer.achievements())));
    }

    /** Succeeds with whether the achievement is now unlocked. */
    public Task<Boolean> incrementImmediate(String id, int numSteps)
    {
        int statusCode = StandInGamesServer.increment(id, numSteps);
        if (statusCode != GamesStatusCodes.STATUS_OK)
        {
            return Task.forException(new ApiException(new Status(statusCode)));
        }
        return Task.forResult(StandInGamesServer.achievement(id).getState() == Achievement.STATE_UNLOCKED);
    }

    public Task<Void> unlockImmediate(String id)
    {
        int statusCode = StandInGamesServer.unlock(id);
        return statusCode == GamesStatusCodes.STATUS_OK ? Task.forResult(null) : Task.forException(new ApiException(new Status(statusCode)));
    }
}
