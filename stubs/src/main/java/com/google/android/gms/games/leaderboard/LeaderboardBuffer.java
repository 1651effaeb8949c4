// Stand-in for Play Games services' LeaderboardBuffer (play-services-games).
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public class LeaderboardBuffer extends AbstractDataBuffer<Leaderboard>
{
    public LeaderboardBuffer(List<Leaderboard> leaderboards)
    {
        super(leaderboards);
    }
}
