// Stand-in for Play Games services' Players API of the legacy client (Games.Players): answers
// from StandInGamesServer for the account the GoogleApiClient is connected with.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;

public class Players
{
    public static class LoadPlayersResult implements Result
    {
        private final Status m_status;
        private final PlayerBuffer m_players;

        LoadPlayersResult(int statusCode, Player player)
        {
            m_status = new Status(statusCode);
            m_players = new PlayerBuffer(player != null ? Collections.singletonList(player) : Collections.emptyList());
        }

        @Override
        public Status getStatus()
        {
            return m_status;
        }

        public PlayerBuffer getPlayers()
        {
            return m_players;
        }
    }

    public Player getCurrentPlayer(GoogleApiClient client)
    {
        return StandInGamesServer.player(Games.connectedPlayerId(client));
    }

    public PendingResult<LoadPlayersResult> loadPlayer(GoogleApiClient client, String playerId)
    {
        Games.connectedPlayerId(client);
        Player player = StandInGamesServer.player(playerId);
        return new PendingResult<>(new LoadPlayersResult(player != null ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_INTERNAL_ERROR, player));
    }
}
