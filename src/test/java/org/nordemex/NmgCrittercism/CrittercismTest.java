/*
 * Checks that the NmgCrittercism wrapper passes each engine call through to the Crittercism SDK,
 * and reads the results back from the SDK's static fields: app id, logging level, breadcrumbs,
 * metadata, user flows and network requests. It also checks that NmgMemoryTerminationCheck reports
 * an out-of-memory end only when a run got a low-memory warning and was not backgrounded, closed
 * or crashed. verdictAfter plays one whole run and then starts a second run in the same process,
 * so the verdict is read from the state the first run left.
 */
package org.nordemex.NmgCrittercism;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import com.crittercism.app.Crittercism;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrittercismTest
{
    @Before
    public void setUp()
    {
        // These SDK collections are static, so entries from an earlier test would break the
        // exact-equality asserts below.
        Crittercism.breadcrumbs.clear();
        Crittercism.userflows.clear();
        Crittercism.networkRequests.clear();
    }

    @Test
    public void eachCallReachesTheSdk() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Makes Robolectric's loggable check pass for this tag at every level, so calls logged
        // under it run during the test.
        ShadowLog.setLoggable("NmgCrittercism", Log.VERBOSE);
        NmgCrittercism.Initialise(activity, "app-1");
        assertEquals("app-1", Crittercism.appId);
        // Initialise leaves the SDK at Info, the same level that SetLoggingLevel(0) gives below.
        assertEquals(Crittercism.LoggingLevel.Info, Crittercism.loggingLevel);
        assertFalse(NmgCrittercism.DidCrashOnLastLoad());

        NmgCrittercism.LeaveBreadcrumb("shop opened");
        NmgCrittercism.SetUserName("titan7");
        NmgCrittercism.SetMetaData("level", "12");
        NmgCrittercism.SetMetaData("guild", "north");
        NmgCrittercism.BeginUserFlow("buy");
        NmgCrittercism.BeginUserFlow("login");
        NmgCrittercism.BeginUserFlow("battle");
        NmgCrittercism.BeginUserFlow("map");
        NmgCrittercism.EndUserFlow("buy");
        NmgCrittercism.FailUserFlow("login");
        NmgCrittercism.CancelUserFlow("battle");
        assertEquals(List.of("shop opened"), Crittercism.breadcrumbs);
        assertEquals("titan7", Crittercism.username);
        assertEquals("12", Crittercism.metadata.getString("level"));
        assertEquals("north", Crittercism.metadata.getString("guild"));
        // Each flow keeps the state of its last call, so "map", which was only begun, stays
        // "begun".
        assertEquals(Map.of("buy", "ended", "login", "failed", "battle", "cancelled", "map", "begun"), Crittercism.userflows);

        // The status reads back whatever was set last, in both directions.
        NmgCrittercism.SetOptOutStatus(true);
        assertTrue(NmgCrittercism.GetOptOutStatus());
        NmgCrittercism.SetOptOutStatus(false);
        assertFalse(NmgCrittercism.GetOptOutStatus());

        // Engine's order: bytes sent, bytes received, latency.
        NmgCrittercism.LogNetworkRequest("GET", "https://example.com/a", 120, 4096, 35, 200);
        NmgCrittercism.LogNetworkRequest("GET", "no url", 1, 2, 3, 200);
        // Only the first request, which has a real URL, is recorded. Its record names the engine's
        // values differently: 120 is sent, 4096 is read and 35 is latency. The wrapper must
        // therefore map the engine's positional arguments into the SDK's own fields.
        assertEquals(List.of("GET https://example.com/a latency=35 read=4096 sent=120 status=200"), Crittercism.networkRequests);

        // Levels 0 to 3 give Info, Warning, Error and Silent in turn, and the out-of-range -1 also
        // gives Silent.
        int[] levels = {0, 1, 2, 3, -1};
        Crittercism.LoggingLevel[] expected = {Crittercism.LoggingLevel.Info, Crittercism.LoggingLevel.Warning,
                Crittercism.LoggingLevel.Error, Crittercism.LoggingLevel.Silent, Crittercism.LoggingLevel.Silent};
        for (int i = 0; i < levels.length; i++)
        {
            NmgCrittercism.SetLoggingLevel(levels[i]);
            assertEquals("level " + levels[i], expected[i], Crittercism.loggingLevel);
        }
    }

    /** One run of the app: start, Initialise, end it as told; then the next run's verdict. */
    static boolean verdictAfter(String end) throws InterruptedException
    {
        ActivityController<Activity> run =
                Robolectric.buildActivity(Activity.class).setup();
        NmgCrittercism.Initialise(run.get(), "app");
        NmgMemoryTerminationCheck.Initialise(run.get(), "app");
        // Every case except "no warning" gets the low-memory warning before the run ends.
        if (!end.contains("no warning")) RuntimeEnvironment.getApplication().onLowMemory();
        // Pausing and stopping without destroying ends the run as a move to the background. The
        // "killed" case does neither, so its lifecycle never ends.
        if (end.contains("backgrounded")) run.pause().stop();
        if (end.contains("clean exit")) run.pause().stop().destroy();
        if (end.contains("crash"))
        {
            // An uncaught exception on its own thread makes the crash. join waits until the crash
            // has happened before the first run is torn down.
            Thread game = new Thread(() -> { throw new IllegalStateException("crash"); });
            game.start();
            game.join();
        }
        NmgMemoryTerminationCheck.DeInitialise(run.get());

        ActivityController<Activity> next =
                Robolectric.buildActivity(Activity.class).setup();
        NmgCrittercism.Initialise(next.get(), "app");
        NmgMemoryTerminationCheck.Initialise(next.get(), "app");
        // The SDK's own crash flag must be true only in the crash case, whatever the memory check
        // decides.
        assertEquals(end.contains("crash"), NmgCrittercism.DidCrashOnLastLoad());
        boolean verdict = NmgMemoryTerminationCheck.DidCrashOnLastLoadFromOOM();
        NmgMemoryTerminationCheck.DeInitialise(next.get());
        next.pause().stop().destroy();
        // Runs that were killed or only backgrounded are still alive here and are destroyed so
        // they don't outlive this helper.
        if (!run.get().isDestroyed()) run.pause().stop().destroy();
        return verdict;
    }

    @Test
    public void memoryTerminationNeedsAMemoryWarningAndNoOtherCause() throws Exception
    {
        // Only a warning followed by an end with no other cause counts as a memory termination.
        assertTrue("killed after a memory warning", verdictAfter("killed"));
        assertFalse("killed with no warning", verdictAfter("killed, no warning"));
        assertFalse("backgrounded", verdictAfter("backgrounded"));
        assertFalse("clean exit", verdictAfter("clean exit"));
        assertFalse("a crash", verdictAfter("crash"));
    }
}
