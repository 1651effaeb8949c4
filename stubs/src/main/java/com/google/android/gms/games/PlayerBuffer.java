// Stand-in for Play Games services' PlayerBuffer (play-services-games).
package com.google.android.gms.games;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public class PlayerBuffer extends AbstractDataBuffer<Player>
{
    public PlayerBuffer(List<Player> players)
    {
        super(players);
    }
}
