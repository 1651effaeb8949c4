// Stand-in for Play Games services' ScoreSubmissionData (play-services-games): what a successful
// score submission returns. The project reads nothing from it; the score is kept by
// StandInGamesServer.
package com.google.android.gms.games.leaderboard;

public class ScoreSubmissionData
{
}
