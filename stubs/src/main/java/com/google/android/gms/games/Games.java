// Stand-in for Play Games services' entry point (com.google.android.gms.games.Games): the legacy
// client's APIs (Games.API, Players, Achievements, Leaderboards, signOut) and the new API's
// clients for a signed-in account. All of them answer from StandInGamesServer.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games
{
    /** Play Games' own screens; nothing on this machine answers them. */
    static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
    static final String ACTION_VIEW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";
    static final String ACTION_VIEW_LEADERBOARD_SCORES = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";

    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final Players Players = new Players();
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();

    public static PendingResult<Status> signOut(GoogleApiClient client)
    {
        client.disconnect();
        return new PendingResult<>(new Status(GamesStatusCodes.STATUS_OK));
    }

    /** Stand-in side: the player of the account the client is connected with; the calls need one. */
    public static String connectedPlayerId(GoogleApiClient client)
    {
        String accountName = client.getAccountName();
        if (accountName == null)
        {
            throw new IllegalStateException("GoogleApiClient is not connected");
        }
        return StandInGamesServer.playerForAccount(accountName).getPlayerId();
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account)
    {
        // The activity and account are ignored: this client serves one set of achievements whoever
        // asks, where the real client acts for the given account.
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account)
    {
        return new LeaderboardsClient(account);
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account)
    {
        return new PlayersClient(account);
    }

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account)
    {
        return new GamesClient();
    }
}
