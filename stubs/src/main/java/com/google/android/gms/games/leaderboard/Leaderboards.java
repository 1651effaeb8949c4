// Stand-in for Play Games services' Leaderboards API of the legacy client (Games.Leaderboards):
// loads and submits the scores StandInGamesServer keeps.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.StandInGamesServer;

public class Leaderboards
{
    public static class LeaderboardMetadataResult implements Result
    {
        private final LeaderboardBuffer m_leaderboards = new LeaderboardBuffer(StandInGamesServer.leaderboards());

        @Override
        public Status getStatus()
        {
            return new Status(GamesStatusCodes.STATUS_OK);
        }

        public LeaderboardBuffer getLeaderboards()
        {
            return m_leaderboards;
        }
    }

    /** Null scores and an error status for an unknown leaderboard. */
    public static class LoadScoresResult implements Result
    {
        private final LeaderboardScoreBuffer m_scores;

        LoadScoresResult(LeaderboardScoreBuffer scores)
        {
            m_scores = scores;
        }

        @Override
        public Status getStatus()
        {
            return new Status(m_scores != null ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_INTERNAL_ERROR);
        }

        public LeaderboardScoreBuffer getScores()
        {
            return m_scores;
        }
    }

    /** A null score when the player has none on the leaderboard. */
    public static class LoadPlayerScoreResult implements Result
    {
        private final LeaderboardScore m_score;

        LoadPlayerScoreResult(LeaderboardScore score)
        {
            m_score = score;
        }

        @Override
        public Status getStatus()
        {
            return new Status(GamesStatusCodes.STATUS_OK);
        }

        public LeaderboardScore getScore()
        {
            return m_score;
        }
    }

    /**
     * Only a status here, while the library's result also gives the submission's
     * ScoreSubmissionData through getScoreData.
     */
    public static class SubmitScoreResult implements Result
    {
        private final Status m_status;

        SubmitScoreResult(int statusCode)
        {
            m_status = new Status(statusCode);
        }

        @Override
        public Status getStatus()
        {
            return m_status;
        }
    }

    public PendingResult<LeaderboardMetadataResult> loadLeaderboardMetadata(GoogleApiClient client, boolean forceReload)
    {
        Games.connectedPlayerId(client);
        return new PendingResult<>(new LeaderboardMetadataResult());
    }

    public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults)
    {
        Games.connectedPlayerId(client);
        return new PendingResult<>(new LoadScoresResult(StandInGamesServer.scores(leaderboardId, 1, maxResults)));
    }

    public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults)
    {
        return new PendingResult<>(new LoadScoresResult(StandInGamesServer.scoresAround(leaderboardId, Games.connectedPlayerId(client), maxResults)));
    }

    /** Page direction 0 loads the ranks after the buffer's, any other the ranks before them. */
    public PendingResult<LoadScoresResult> loadMoreScores(GoogleApiClient client, LeaderboardScoreBuffer buffer, int maxResults, int pageDirection)
    {
        Games.connectedPlayerId(client);
        int first = pageDirection == 0 ? buffer.m_lastRank + 1 : Math.max(1, buffer.m_firstRank - maxResults);
        int count = pageDirection == 0 ? maxResults : buffer.m_firstRank - first;
        return new PendingResult<>(new LoadScoresResult(StandInGamesServer.scores(buffer.m_leaderboardId, first, count)));
    }

    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection)
    {
        return new PendingResult<>(new LoadPlayerScoreResult(StandInGamesServer.playerScore(leaderboardId, Games.connectedPlayerId(client))));
    }

    public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score)
    {
        return new PendingResult<>(new SubmitScoreResult(StandInGamesServer.submitScore(leaderboardId, Games.connectedPlayerId(client), score)));
    }
}
