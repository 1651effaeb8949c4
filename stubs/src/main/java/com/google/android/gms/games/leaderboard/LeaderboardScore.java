// Stand-in for Play Games services' LeaderboardScore (play-services-games): a player's rank and
// score on a leaderboard.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public class LeaderboardScore
{
    private final long m_rank;
    private final long m_rawScore;
    private final Player m_scoreHolder;

    public LeaderboardScore(long rank, long rawScore, Player scoreHolder)
    {
        m_rank = rank;
        m_rawScore = rawScore;
        m_scoreHolder = scoreHolder;
    }

    public long getRank()
    {
        return m_rank;
    }

    public long getRawScore()
    {
        return m_rawScore;
    }

    /**
     * Always the plain number, while the library formats it per the leaderboard's settings.
     */
    public String getDisplayScore()
    {
        return String.valueOf(m_rawScore);
    }

    public Player getScoreHolder()
    {
        return m_scoreHolder;
    }
}
