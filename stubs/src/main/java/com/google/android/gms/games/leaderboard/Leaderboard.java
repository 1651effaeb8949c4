// Stand-in for Play Games services' Leaderboard (play-services-games): a leaderboard's id and name.
package com.google.android.gms.games.leaderboard;

/**
 * An interface in the library, a class here.
 */
public class Leaderboard
{
    private final String m_leaderboardId;
    private final String m_displayName;

    public Leaderboard(String leaderboardId, String displayName)
    {
        m_leaderboardId = leaderboardId;
        m_displayName = displayName;
    }

    public String getLeaderboardId()
    {
        return m_leaderboardId;
    }

    public String getDisplayName()
    {
        return m_displayName;
    }
}
