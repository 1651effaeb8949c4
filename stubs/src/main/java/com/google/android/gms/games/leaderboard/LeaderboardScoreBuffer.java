// Stand-in for Play Games services' LeaderboardScoreBuffer (play-services-games): one page of a
// leaderboard's scores. It remembers which leaderboard and ranks it holds, even once closed, so
// that the next or previous page can be loaded from it.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public class LeaderboardScoreBuffer extends AbstractDataBuffer<LeaderboardScore>
{
    final String m_leaderboardId;
    final int m_firstRank;
    final int m_lastRank;

    public LeaderboardScoreBuffer(String leaderboardId, int firstRank, List<LeaderboardScore> scores)
    {
        super(scores);
        m_leaderboardId = leaderboardId;
        m_firstRank = firstRank;
        m_lastRank = firstRank + scores.size() - 1;
    }
}
