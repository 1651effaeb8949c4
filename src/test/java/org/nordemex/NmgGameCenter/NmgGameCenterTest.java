/*
 * Tests NmgGameCenter end to end against StandInGamesServer, which each test seeds with
 * achievements, leaderboards, players and scores after a reset. ShadowMarketplace chooses the
 * market provider, and ShadowCallbacks turns every status and data callback into a line in calls.
 * Initialise succeeds only for the Google Play provider with Play services installed. Sign-in then
 * needs a Google account; without one the wrapper opens an account picker, whose result the test
 * delivers. Most callbacks arrive on the main looper, which tests idle, while leaderboard entries
 * come from a worker thread and are polled by awaitEntries.
 */
package org.nordemex.NmgGameCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.games.StandInGamesServer;
import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgAppStartUp.NmgAppStartUpNativeActivity;
import org.nordemex.NmgSystem.NmgMarketplace;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NmgGameCenterTest.ShadowCallbacks.class, NmgGameCenterTest.ShadowMarketplace.class})
public class NmgGameCenterTest
{
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implements(NmgMarketplace.class)
    public static class ShadowMarketplace
    {
        /**
         * The provider that GetCurrentProvider returns. It is static, so setUp sets it back to
         * Google Play before every test.
         */
        static int provider;

        @Implementation
        protected static int GetCurrentProvider() { return provider; }
    }

    @Implements(NmgGameCenter.StatusCallbacks.class)
    public static class ShadowCallbacks
    {
        @Implementation
        protected static void AuthenticationStatusChanged(int status) { calls.add("status " + status); }

        @Implementation
        protected static void LoadLocalPlayerDataCallback(NmgGameCenter.Player p) { calls.add("player " + p.id + " " + p.alias); }

        @Implementation
        protected static void RequestAchievementsCallback(NmgGameCenter.Achievement[] list)
        {
            StringBuilder text = new StringBuilder("achievements");
            // Lists each achievement as id=progress and marks the hidden ones.
            for (NmgGameCenter.Achievement a : list) text.append(" ").append(a.id).append(a.hidden ? "(hidden)=" : "=").append(a.progress);
            calls.add(text.toString());
        }

        @Implementation
        protected static void SubmitAchievementCallback(String id, NmgGameCenter.Achievement a) { calls.add("submitted " + id + "=" + (a != null ? a.progress : null)); }

        @Implementation
        protected static void SubmitScoreCallback(String id, boolean success) { calls.add("score " + id + " " + success); }

        /**
         * Records only the first leaderboard, plus how many there were.
         */
        @Implementation
        protected static void RequestLeaderboardsCallback(NmgGameCenter.Leaderboard[] list) { calls.add("leaderboards " + list[0].id + " " + list[0].title + " of " + list.length); }

        @Implementation
        protected static void RequestPlayerPhotoCallback(NmgGameCenter.Player p) { calls.add("photo " + p.id + " " + p.thumbnailUri + " " + p.photoUri); }

        @Implementation
        protected static void RequestLeaderboardEntriesCallback(int requestId, int rank, int score, String formatted, NmgGameCenter.LeaderboardEntry[] entries)
        {
            // "mine" gives the local player's rank:score, followed by each entry as
            // rank:alias:score.
            StringBuilder text = new StringBuilder("entries " + requestId + " mine " + rank + ":" + score);
            for (NmgGameCenter.LeaderboardEntry e : entries) text.append(" ").append(e.rank).append(":").append(e.player.alias).append(":").append(e.score);
            calls.add(text.toString());
        }
    }

    private ActivityController<NmgAppStartUpNativeActivity> controller;
    private Activity activity;
    private final NmgGameCenter gameCenter = new NmgGameCenter();

    @Before
    public void setUp()
    {
        calls.clear();
        StandInGamesServer.reset();
        ShadowMarketplace.provider = NmgMarketplace.MarketProvider.MARKET_GOOGLE_PLAY;
        controller = Robolectric.buildActivity(NmgAppStartUpNativeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
    }

    @After
    public void tearDown()
    {
        gameCenter.Deinitialise();
        controller.pause().stop().destroy();
    }

    private void installPlayServices()
    {
        // An enabled package under the Play services name is what makes the services count as
        // present. Without it, Initialise fails with SERVICE_MISSING, as the second test shows.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = true;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private void addAccount()
    {
        // A Google-type account that sign-in can pick up without showing the picker.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("hero@example.com", "com.google"));
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Leaderboard entries come from a worker thread. */
    private static String awaitEntries(int requestId) throws InterruptedException
    {
        // Polls up to 500 times at 10 ms, about five seconds in all. Iterating a synchronized list
        // needs its lock held. Removing the matched line lets a later wait for the same request id
        // find the next response rather than this one.
        for (int i = 0; i < 500; i++)
        {
            synchronized (calls)
            {
                for (String call : calls) if (call.startsWith("entries " + requestId + " ")) { calls.remove(call); return call; }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no entries for request " + requestId);
    }

    @Test
    public void googlePlayProviderSignsInAndServesAchievementsScoresAndLeaderboards() throws Exception
    {
        StandInGamesServer.defineAchievement("first_win", "First win", Achievement.TYPE_STANDARD, 0, false);
        // An incremental achievement with four steps; submitting 50 percent is read back as
        // progress 50.0.
        StandInGamesServer.defineAchievement("four_wins", "Four wins", Achievement.TYPE_INCREMENTAL, 4, false);
        StandInGamesServer.defineAchievement("secret", "Secret", Achievement.TYPE_STANDARD, 0, true);
        StandInGamesServer.defineLeaderboard("arena", "Arena");
        String[] rivals = {"Ann", "Bo", "Cy", "Di", "Ed", "Flo", "Gus", "Hal"};
        // Scores fall in order, so each rival's rank is index plus one. The local player's 500
        // falls between Ed's 600 (rank 5) and Flo's 400, which gives rank 6.
        int[] scores = {1000, 900, 800, 700, 600, 400, 300, 200};
        for (int i = 0; i < rivals.length; i++)
        {
            StandInGamesServer.addPlayer(rivals[i], rivals[i], Uri.parse("content://icons/" + i), Uri.parse("content://photos/" + i));
            StandInGamesServer.submitScore("arena", rivals[i], scores[i]);
        }
        installPlayServices();
        addAccount();

        assertTrue(gameCenter.Initialise(activity));
        gameCenter.RequestAuthentication();
        idle();
        // A successful sign-in reports status 2, then 4, then 6.
        assertEquals(List.of("status 2", "status 4", "status 6"), calls);
        assertTrue(gameCenter.IsFeatureSupported(NmgGameCenter.SUPPORTED_GAMECENTER));
        assertFalse(gameCenter.IsFeatureSupported(NmgGameCenter.SUPPORTED_CHALLENGES));
        calls.clear();

        gameCenter.LoadLocalPlayerData();
        assertTrue(gameCenter.SubmitAchievement("four_wins", 50.0f));
        assertTrue(gameCenter.SubmitAchievement("first_win", 100.0f));
        assertTrue(gameCenter.SubmitScore("arena", 500));
        idle();
        assertTrue(gameCenter.RequestAchievements());
        assertTrue(gameCenter.RequestLeaderboards());
        idle();
        // The score result comes before the two achievement results although it was submitted
        // after them, so callbacks need not follow submission order. Achievements are listed in
        // definition order, with the hidden one at 0.0.
        assertEquals(List.of("player hero@example.com hero", "score arena true", "submitted four_wins=50.0",
                "submitted first_win=100.0", "achievements first_win=100.0 four_wins=50.0 secret(hidden)=0.0",
                "leaderboards arena Arena of 1"), calls);

        // The engine's arguments: request id, leaderboard, page size, time span, collection.
        assertTrue(gameCenter.RequestTopLeaderboardEntries(7, "arena", 3, 2, 0));
        // A page size of 3 from the top gives ranks 1 to 3, and the player's own rank 6 comes
        // alongside.
        assertEquals("entries 7 mine 6:500 1:Ann:1000 2:Bo:900 3:Cy:800", awaitEntries(7));
        assertTrue(gameCenter.RequestPlayerCenteredLeaderboardEntries(8, "arena", 3, 2, 0));
        // A player-centred page of 3 puts the local player at rank 6 in the middle, between ranks
        // 5 and 7.
        assertEquals("entries 8 mine 6:500 5:Ed:600 6:hero:500 7:Flo:400", awaitEntries(8));
        // The next page after the cached player-centred one.
        assertTrue(gameCenter.RequestSurroundingLeaderboardEntries(8, 0, "arena", 3, 2, 0, 0));
        // The page after ranks 5 to 7 holds only ranks 8 and 9, because just nine scores exist.
        assertEquals("entries 8 mine 6:500 8:Gus:300 9:Hal:200", awaitEntries(8));
        gameCenter.RemoveCachedLeaderboardEntriesRequest(8);
        // With the cached page removed, a surrounding request for that id fails at once.
        assertFalse(gameCenter.RequestSurroundingLeaderboardEntries(8, 0, "arena", 3, 2, 0, 0));

        calls.clear();
        assertTrue(gameCenter.RequestPhotosForPlayers(new String[] {"Bo"}));
        idle();
        // Bo was added at index 1, so his icon and photo URIs end in 1.
        assertEquals(List.of("photo Bo content://icons/1 content://photos/1"), calls);

        gameCenter.DisplayGameCenterView();
        // The view is opened with startActivityForResult under a fixed request code.
        assertEquals(0xFF01, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        calls.clear();
        gameCenter.ClearAuthentication();
        // Clearing reports only status 2, and requests made afterwards fail because no one is
        // signed in.
        assertEquals(List.of("status 2"), calls);
        assertFalse(gameCenter.RequestAchievements());
    }

    @Test
    public void otherMarketplacesAndMissingPlayServicesGiveNoGameServices()
    {
        ShadowMarketplace.provider = NmgMarketplace.MarketProvider.MARKET_INTERNAL;
        // With another marketplace, Initialise fails without any status callback.
        assertFalse(gameCenter.Initialise(activity));
        assertFalse(gameCenter.RequestAchievements());
        assertFalse(gameCenter.IsFeatureSupported(NmgGameCenter.SUPPORTED_GAMECENTER));

        ShadowMarketplace.provider = NmgMarketplace.MarketProvider.MARKET_GOOGLE_PLAY;
        assertFalse(gameCenter.Initialise(activity));
        // Google Play without the services package fails once with status 1.
        assertEquals(List.of("status 1"), calls);
        assertFalse(gameCenter.IsFeatureSupported(NmgGameCenter.SUPPORTED_GAMECENTER));
        gameCenter.RequestAuthentication();
        assertNull("an automatic sign-in stays silent", ShadowAlertDialog.getLatestAlertDialog());
        gameCenter.PresentAuthenticationLogin();
        // Only the explicit login shows the services error dialog, and it adds no further status.
        assertEquals("Google Play services: SERVICE_MISSING", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(List.of("status 1"), calls);
    }

    @Test
    public void signInWithoutAnAccountAsksForOneAndHandlesCancelAndFailures()
    {
        installPlayServices();
        assertTrue(gameCenter.Initialise(activity));
        gameCenter.PresentAuthenticationLogin();
        idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // Without an account, sign-in reports 2 and 4 and then opens the picker; cancelling it
        // reports 2 and then 3.
        assertEquals(List.of("status 2", "status 4", "status 2", "status 3"), calls);

        // The user asks again, adds an account in the picker and comes back.
        calls.clear();
        gameCenter.PresentAuthenticationLogin();
        idle();
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The account is added while the picker is open, so the OK result lets sign-in finish with
        // 4 and then 6.
        addAccount();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(List.of("status 4", "status 2", "status 4", "status 6"), calls);

        // A failure the user can't fix shows the Play services error and signs out.
        calls.clear();
        shadowOf(activity).receiveResult(picker, 10002, null);
        ShadowAlertDialog popup = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Google Play services error", popup.getTitle().toString());
        // The message joins the general unknown-issue text and the network error text with a blank
        // line between them.
        assertEquals(activity.getString(com.google.android.gms.R.string.common_google_play_services_unknown_issue) + "\n\n"
                + activity.getString(R.string.common_google_play_services_network_error_text), popup.getMessage().toString());
        assertEquals(List.of("status 2"), calls);
    }
}
