// Stand-in for Play Games services' LeaderboardsClient (play-services-games, new API): submits the
// signed-in player's scores to StandInGamesServer and gives the leaderboard screens' intents.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;

public class LeaderboardsClient
{
    private final String m_playerId;

    LeaderboardsClient(GoogleSignInAccount account)
    {
        m_playerId = StandInGamesServer.playerForAccount(account.getEmail()).getPlayerId();
    }

    public Task<Intent> getAllLeaderboardsIntent()
    {
        return Task.forResult(new Intent(Games.ACTION_VIEW_LEADERBOARDS));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId)
    {
        return Task.forResult(new Intent(Games.ACTION_VIEW_LEADERBOARD_SCORES).putExtra("leaderboardId", leaderboardId));
    }

    public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score)
    {
        int statusCode = StandInGamesServer.submitScore(leaderboardId, m_playerId, score);
        if (statusCode != GamesStatusCodes.STATUS_OK)
        {
            return Task.forException(new ApiException(new Status(statusCode)));
        }
        return Task.forResult(new ScoreSubmissionData());
    }
}
