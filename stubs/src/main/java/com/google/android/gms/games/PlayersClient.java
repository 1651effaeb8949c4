// Stand-in for Play Games services' PlayersClient (play-services-games, new API): the signed-in
// account's player.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class PlayersClient
{
    private final GoogleSignInAccount m_account;

    PlayersClient(GoogleSignInAccount account)
    {
        m_account = account;
    }

    public Task<Player> getCurrentPlayer()
    {
        return Task.forResult(StandInGamesServer.playerForAccount(m_account.getEmail()));
    }
}
