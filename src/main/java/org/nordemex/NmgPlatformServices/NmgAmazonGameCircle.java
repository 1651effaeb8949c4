/*
 * Satisfies the game services provider and activity events receiver interfaces without doing any
 * work: no method reads its arguments, keeps state or calls out. Each result is a fixed constant:
 * the boolean methods return false except GenerateAuthCode, SignIn returns an INVALID code, and
 * the void methods return at once.
 */
package org.nordemex.NmgPlatformServices;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.nordemex.NmgSystem.NmgActivityEventsReceiver;

//
//! Amazon's GameCircle implementation of NmgPlatformServices's facade. All methods are stubs.
//!
//! NmgAmazonGameCircle
//
public class NmgAmazonGameCircle implements NmgPlatformServices.NmgGameServicesProvider, NmgActivityEventsReceiver
{
    /**
     * Returns false for any activity and id, and stores neither, so Deinitialise has nothing to
     * release.
     */
    public boolean Initialise(Activity   in_oHostActivity, String in_strApplicationId)
    {
        return false;
    }

    public void Deinitialise()
    {

    }

    /**
     * Returns false for every event id, whatever the activity, intent or bundle.
     */
    public boolean handleActivityEvents(int event_id, Activity activity, Intent intent, Bundle parameters)
    {
        return false;
    }

    public int SignIn()
    {
        // The code goes back as the int ordinal of ReturnCode.INVALID, so callers compare it with
        // that ordinal, not with the enum value.
        return NmgPlatformServices.ReturnCode.INVALID.ordinal();
    }

    public void SignOut()
    {

    }

    public void ShowAchievementsUI()
    {

    }

    public void ShowLeaderboardsUI(final String in_strLeaderboardId)
    {

    }

    public void PopulateLocalPlayerData()
    {

    }

    public boolean GenerateAuthCode()
    {
        // Returns true without producing any code, unlike the other boolean requests here, which
        // return false.
        return true;
    }

    public boolean GenerateAccessToken()
    {
        return false;
    }

    public boolean RequestProfilePhotos(final String[] playerIds)
    {
        return false;
    }

    public boolean RequestAchievements()
    {
        return false;
    }

    public boolean SubmitAchievement(final String in_strAchievementId, float in_fPercentageComplete)
    {
        return false;
    }

    public boolean RequestLeaderboards()
    {
        return false;
    }

    public boolean RequestTopScores(final int   in_iTimeSpan, final String in_strLeaderboardId, final int in_iFirstRank, final int in_iLastRank, final int in_iPlayerReference)
    {
        return false;
    }

    public boolean RequestPlayerCenteredScores(final int in_iTimeSpan, final String in_strLeaderboardId, final int in_iFirstRank, final int in_iLastRank, final int in_iPlayerReference)
    {
        return false;
    }

    /**
     * None of the paging, time span or score arguments is checked, so a zero or negative page size
     * gives the same false.
     */
    public boolean RequestSurroundingScores(final int   in_iTimeSpan, final int in_iScoreMax, final String in_strLeaderboardId, final int in_iPageSize,
                        final int   in_iPageOffset, final int in_iPlayerReference, final int in_iUnused)
    {
        return false;
    }

    public boolean SubmitScore(final String in_strLeaderboardId, long in_lScore)
    {
        return false;
    }
}
