// Stand-in for Play Games services' GamesActivityResultCodes (play-services-games): result codes
// its screens return to the app.
package com.google.android.gms.games;

public final class GamesActivityResultCodes
{
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
    public static final int RESULT_APP_MISCONFIGURED = 10004;
    public static final int RESULT_NETWORK_FAILURE = 10006;
}
