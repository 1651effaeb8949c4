/*
 * Runs NmgPlatformServices inside a Robolectric activity and checks the order of the native
 * callbacks it raises. Each callback is shadowed so it adds one line of text to the shared calls
 * list, and the tests compare that list with the expected sequence. setUp clears the list, resets
 * StandInGamesServer, starts the activity and registers one Google account. tearDown deinitialises
 * the services before it tears the activity down. Screens opened for a result are answered through
 * answerScreen, which idles the main looper before and after the reply so that posted work runs on
 * both sides.
 */
package org.nordemex.NmgPlatformServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gms.games.StandInGamesServer;
import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgAppStartUp.NmgAppStartUpNativeActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NmgPlatformServicesTest.ShadowCallbacks.class)
public class NmgPlatformServicesTest
{
    /**
     * The list is static because the shadowed callbacks are static. setUp must clear it before
     * each test, or earlier entries would carry into the next comparison.
     */
    static final List<String> calls = new ArrayList<>();

    /**
     * Replaces the native StatusCallbacks methods, so each call the services make into the engine
     * is recorded as one formatted entry in calls.
     */
    @Implements(NmgPlatformServices.StatusCallbacks.class)
    public static class ShadowCallbacks
    {
        @Implementation
        protected static void AuthenticationStatusChanged(int status) { calls.add("status " + status); }

        @Implementation
        protected static void PopulateLocalPlayerDataCallback(NmgPlatformServices.Player p) { calls.add("player " + p.id + " " + p.alias); }

        /**
         * Only records whether the token is non-empty, so the assertion never depends on the
         * token's content.
         */
        @Implementation
        protected static void GenerateAuthBlobCallback(String token) { calls.add("auth code " + !token.isEmpty()); }

        @Implementation
        protected static void SaveSignInStatusCallback(boolean success) { calls.add("signed in " + success); }

        @Implementation
        protected static void SubmitAchievementCallback(String id, NmgPlatformServices.Achievement a) { calls.add("submitted " + id + "=" + a.progress); }

        @Implementation
        protected static void RequestAchievementsCallback(NmgPlatformServices.Achievement[] list)
        {
            StringBuilder text = new StringBuilder("achievements");
            // Entries are appended in array order, so the expected string also fixes the order in
            // which RequestAchievements reports, for example first_win, four_wins, half_way.
            for (NmgPlatformServices.Achievement a : list) text.append(" ").append(a.id).append("=").append(a.progress);
            calls.add(text.toString());
        }

        @Implementation
        protected static void SubmitScoreCallback(String id, long score, boolean newBest) { calls.add("score " + id + " " + score + " " + newBest); }
    }

    private ActivityController<NmgAppStartUpNativeActivity> controller;
    private Activity activity;
    /**
     * JUnit creates a new test object for each test method, so each test gets a fresh services
     * instance.
     */
    private final NmgPlatformServices services = new NmgPlatformServices();

    @Before
    public void setUp()
    {
        calls.clear();
        StandInGamesServer.reset();
        // setup() drives the activity through create, start and resume, so the activity is resumed
        // before the services use it.
        controller = Robolectric.buildActivity(NmgAppStartUpNativeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        // Registers an account of type com.google with the shadow AccountManager. The first test
        // picks this account name, while the second picks a name that was never registered.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("hero@example.com", "com.google"));
    }

    @After
    public void tearDown()
    {
        // Deinitialise runs while the activity is still alive. Idling afterwards lets any work it
        // posted finish inside this test.
        services.Deinitialise();
        idle();
        controller.pause().stop().destroy();
    }

    /**
     * Without this enabled package, Initialise returns false and SignIn reports
     * GOOGLE_PLAY_NOT_AVAILABLE, as the second test shows.
     */
    private void installPlayServices()
    {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = true;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the screen the code opened last with the given result; returns its request code. */
    private int answerScreen(int resultCode, Intent data)
    {
        // Idle first, so that a screen the code starts from a posted task has actually been
        // started before it is taken from the queue.
        idle();
        // Takes the oldest activity started for a result off the shadow's queue, so each call
        // answers a different screen.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        idle();
        // The request code tells which screen was opened: for example, 0xFF03 for sign-in, 0xFF02
        // for leaderboards and 0xFF01 for achievements.
        return screen.requestCode;
    }

    /**
     * Builds the result data an account picker returns, holding only the chosen name under
     * KEY_ACCOUNT_NAME.
     */
    private static Intent picked(String accountName)
    {
        return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
    }

    @Test
    public void signsInThenServesThePlayerAchievementsScoresAndScreens()
    {
        StandInGamesServer.defineAchievement("first_win", "First win", Achievement.TYPE_STANDARD, 0, false);
        StandInGamesServer.defineAchievement("four_wins", "Four wins", Achievement.TYPE_INCREMENTAL, 4, false);
        StandInGamesServer.defineAchievement("half_way", "Half way", Achievement.TYPE_STANDARD, 0, false);
        StandInGamesServer.defineLeaderboard("arena", "Arena");
        installPlayServices();

        // Initialise succeeds here only because the Play services package was installed just
        // above.
        assertTrue(services.Initialise(activity, "game-server.example.com"));
        assertEquals(NmgPlatformServices.ReturnCode.CONNECTION_IN_PROGRESS.ordinal(), services.SignIn());
        assertEquals("the sign-in screen", 0xFF03, answerScreen(Activity.RESULT_OK, picked("hero@example.com")));
        // Status values are compared as raw ints. A successful sign-in raises these four, in this
        // order.
        assertEquals(List.of("status 3", "status 1", "status 6", "status 9"), calls);
        calls.clear();

        services.PopulateLocalPlayerData();
        assertTrue(services.GenerateAuthCode());
        // four_wins is incremental with four steps and is submitted at 50 percent. half_way is a
        // standard achievement, also submitted at 50.
        assertTrue(services.SubmitAchievement("four_wins", 50.0f));
        assertTrue(services.SubmitAchievement("first_win", 100.0f));
        assertTrue(services.SubmitAchievement("half_way", 50.0f));
        assertTrue(services.SubmitScore("arena", 500));
        assertTrue(services.SubmitScore("unknown", 7));
        // Idling lets the posted submit and score results arrive before RequestAchievements is
        // called.
        idle();
        assertTrue(services.RequestAchievements());
        idle();
        // Results arrive out of call order: half_way and both scores come before four_wins and
        // first_win. A score on an undefined leaderboard still reports, with newBest false.
        assertEquals(List.of("player hero@example.com hero", "auth code true", "submitted half_way=50.0", "score arena 500 true",
                "score unknown 7 false", "submitted four_wins=50.0", "submitted first_win=100.0",
                "achievements first_win=100.0 four_wins=50.0 half_way=0.0"), calls);
        // A standard achievement submitted at 50 is only revealed, not unlocked, and
        // RequestAchievements lists it at 0.0.
        assertEquals(Achievement.STATE_REVEALED, StandInGamesServer.achievement("half_way").getState());
        assertEquals(500, StandInGamesServer.playerScore("arena", "hero@example.com").getRawScore());

        services.ShowLeaderboardsUI("arena");
        // Whatever the leaderboard screen raises is discarded by the clear below and is not
        // checked.
        assertEquals(0xFF02, answerScreen(Activity.RESULT_OK, null));
        calls.clear();
        // The achievements screen asks for a reconnect: the sign-in is dropped.
        services.ShowAchievementsUI();
        assertEquals(0xFF01, answerScreen(10001, null));
        assertEquals(List.of("signed in false", "status 7"), calls);
        // With the sign-in dropped, RequestAchievements fails again, just as it does before any
        // sign-in.
        assertFalse(services.RequestAchievements());
    }

    @Test
    public void noPlayServicesAndACancelledOrFailedSignInAreReported()
    {
        // Without the package nothing is raised at all: Initialise returns false, SignIn returns
        // GOOGLE_PLAY_NOT_AVAILABLE, and calls stays empty.
        assertFalse(services.Initialise(activity, "game-server.example.com"));
        assertEquals(NmgPlatformServices.ReturnCode.GOOGLE_PLAY_NOT_AVAILABLE.ordinal(), services.SignIn());
        assertFalse(services.RequestAchievements());
        assertEquals(List.of(), calls);
        // The same instance is deinitialised here and initialised again once the package is
        // present.
        services.Deinitialise();

        installPlayServices();
        services.Initialise(activity, "game-server.example.com");
        services.SignIn();
        // The first attempt is cancelled. The second picks an account that AccountManager does not
        // hold.
        answerScreen(Activity.RESULT_CANCELED, null);
        services.SignIn();
        answerScreen(Activity.RESULT_OK, picked("stranger@example.com"));
        // Six entries in all. The cancelled attempt ends in 4 and the unknown account in 5, each
        // followed by 9. The second SignIn adds no entries of its own.
        assertEquals(List.of("status 3", "status 1", "status 4", "status 9", "status 5", "status 9"), calls);
    }
}
