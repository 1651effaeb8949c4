/*
 * Runs the app's start-up activities under Robolectric, with the engine's native hooks replaced by
 * shadows that only append a line to calls. Each test then compares calls, or its own list,
 * against the exact order expected. The list is static and emptied before each test. It is
 * synchronized because the frame-loop test writes to it from a second thread.
 */
package org.nordemex.NmgAppStartUp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Choreographer;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.fmod.FMODAudioDevice;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgSound.NmgSound;
import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDevice;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartUpTest.ShadowRuntime.class, StartUpTest.ShadowNativeActivity.class, StartUpTest.ShadowDevice.class})
public class StartUpTest
{
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implements(NmgAppStartUpRuntime.class)
    public static class ShadowRuntime
    {
        @Implementation
        protected static void onNativeInit() { calls.add("onNativeInit"); }

        @Implementation
        protected static void LaunchedFromURL(Activity activity, String url) { calls.add("LaunchedFromURL " + url); }
    }

    // framesBeforeQuit is counted down once per frame, so the frame-loop test can end the loop
    // after a set number of frames.
    @Implements(NmgAppStartUpNativeActivity.class)
    public static class ShadowNativeActivity extends stubs.host.ShadowNativeActivity
    {
        static int framesBeforeQuit;

        @Implementation
        protected static void onNativeCreate(Bundle savedInstanceState) { calls.add("onNativeCreate"); }

        @Implementation
        protected static int onFrameCallback()
        {
            // The frame time in nanoseconds follows the six-character prefix 'frame ', which the
            // frame-loop test strips with substring(6) to measure the gaps.
            calls.add("frame " + Choreographer.getInstance().getFrameTimeNanos());
            // Returns 1 once the counter reaches zero, which ends the loop: starting from 4 the
            // returns are 0, 0, 0, 1, so four frames are recorded.
            return --framesBeforeQuit <= 0 ? 1 : 0;
        }
    }

    @Implements(NmgDevice.class)
    public static class ShadowDevice
    {
        @Implementation
        protected static void SetAppLaunchReason(int reason) { calls.add("SetAppLaunchReason " + reason); }
    }

    @Before
    public void setUp()
    {
        calls.clear();
    }

    // setup runs create, start and resume, so the engine start-up calls have already happened by
    // the time the controller is returned.
    private static ActivityController<NmgAppStartUpNativeActivity> launch(Intent intent)
    {
        return Robolectric.buildActivity(NmgAppStartUpNativeActivity.class, intent).setup();
    }

    @Test
    public void launcherDrawsOneBlackFrameThenStartsTheNativeActivityOnce()
    {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The flag is static and outlives earlier tests; clearing it makes this the first
        // creation, which waits for a draw instead of forwarding at once.
        NmgAppStartUpMiddleActivity.s_hasStarted = false;
        NmgAppStartUpMiddleActivity middle = Robolectric.buildActivity(NmgAppStartUpMiddleActivity.class, launch).setup().get();
        // Drawing the content view into a small bitmap stands in for its first frame; it is drawn
        // twice so the test can tell that only the first draw forwards.
        View root = ((ViewGroup) middle.findViewById(android.R.id.content)).getChildAt(0);
        root.draw(new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        root.draw(new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));

        assertTrue(middle.isFinishing());
        // getNextStartedActivity removes the intent it returns, so the next call sees only a
        // further start.
        assertEquals(NmgAppStartUpNativeActivity.class.getName(), shadowOf(middle).getNextStartedActivity().getComponent().getClassName());
        assertNull("the second draw starts nothing", shadowOf(middle).getNextStartedActivity());

        // A later creation forwards at once.
        NmgAppStartUpMiddleActivity again = Robolectric.buildActivity(NmgAppStartUpMiddleActivity.class, launch).create().get();
        assertTrue(again.isFinishing());
        assertEquals(NmgAppStartUpNativeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nativeActivityStartsTheEngineInOrderAndRunsItsLifecycle()
    {
        ActivityController<NmgAppStartUpNativeActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        // Init comes before create, then the launch reason; a plain MAIN intent gives reason 1.
        assertEquals(List.of("onNativeInit", "onNativeCreate", "SetAppLaunchReason 1"), calls);
        // Every log line under the runtime's tag must be below Log.WARN, so a warning or error
        // while loading fails the test with its message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NmgAppStartUpRuntime"))
        {
            assertTrue("the engine's library loads: " + item.msg, item.type < Log.WARN);
        }
        assertTrue(controller.get().getWindow().getDecorView().isAttachedToWindow());
        controller.pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void urlLaunchGivesReasonFiveAndEachIntentIsProcessedOnce()
    {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("com.nordemex.dawnoftitans://battle/7"));
        ActivityController<NmgAppStartUpNativeActivity> controller = launch(view);
        // With this URI the intent reaches LaunchedFromURL unchanged, and the launch reason is 5.
        assertTrue(calls.contains("LaunchedFromURL com.nordemex.dawnoftitans://battle/7"));
        assertTrue(calls.contains("SetAppLaunchReason 5"));

        calls.clear();
        // The very same Intent object delivered again records nothing, so an intent that arrives
        // twice is handled once.
        controller.newIntent(view);
        assertEquals("the same Intent object is skipped", List.of(), calls);

        // A new Intent object with an https URI reports reason 1 and makes no LaunchedFromURL
        // call; calls was still empty, so that one entry is all it holds.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")));
        assertEquals(List.of("SetAppLaunchReason 1"), calls);

        calls.clear();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("no-scheme")));
        assertEquals("a failing intent still reports a reason", List.of("SetAppLaunchReason 1"), calls);
        controller.pause().stop().destroy();
    }

    // Appends 'name event' to a shared list, adding the requestCode when the bundle has one, and
    // returns takes to claim the event or pass it on.
    static class Listener implements NmgActivityEventsReceiver
    {
        final String name;
        final boolean takes;
        final List<String> seen;

        Listener(String name, boolean takes, List<String> seen)
        {
            this.name = name;
            this.takes = takes;
            this.seen = seen;
        }

        @Override
        public boolean handleActivityEvents(int event, Activity activity, Intent intent, Bundle bundle)
        {
            String extra = bundle != null && bundle.containsKey("requestCode") ? " " + bundle.getInt("requestCode") : "";
            seen.add(name + " " + event + extra);
            return takes;
        }
    }

    @Test
    public void eventsReachListenersByMaskAndTakenEventsStopAtTheFirstTaker()
    {
        List<String> seen = new ArrayList<>();
        Listener all = new Listener("all", true, seen);
        Listener second = new Listener("second", true, seen);
        Listener lifecycle = new Listener("lifecycle", false, seen);
        // Events are bit flags: lifecycle asks only for 1, 2, 4, 8, 64 and 256, while 0x3ff covers
        // every bit from 1 to 512. Delivery follows registration order: lifecycle, then all, then
        // second.
        NmgActivityEventsBroadcast.RegisterEventsListener(lifecycle, 1 | 2 | 4 | 8 | 64 | 256);
        NmgActivityEventsBroadcast.RegisterEventsListener(all, 0x3ff);
        NmgActivityEventsBroadcast.RegisterEventsListener(second, 0x3ff);
        try
        {
            ActivityController<NmgAppStartUpNativeActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
            NmgAppStartUpNativeActivity activity = controller.get();
            // Each step below adds to seen in the order of the expected list; the 42 and 7 there
            // are the request codes of this result and of the permission request.
            activity.startActivityForResult(new Intent("pick"), 42);
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
            activity.onBackPressed();
            activity.onRequestPermissionsResult(7, new String[] {"android.permission.CAMERA"}, new int[] {0});
            controller.saveInstanceState(new Bundle()).pause().stop().destroy();

            // Events 32, 128 and 512 are outside lifecycle's mask and stop at all, which returns
            // true, so second never sees them. The other events reach all three listeners even
            // though all returns true for them too.
            assertEquals(List.of(
                    "lifecycle 1", "all 1", "second 1", "lifecycle 8", "all 8", "second 8",
                    "all 32 42", "all 128", "all 512 7",
                    "lifecycle 256", "all 256", "second 256",
                    "lifecycle 4", "all 4", "second 4", "lifecycle 2", "all 2", "second 2",
                    "lifecycle 64", "all 64", "second 64"), seen);
        }
        finally
        {
            // Registration is static, so the listeners are removed even when an assertion fails,
            // which keeps them out of later tests.
            NmgActivityEventsBroadcast.UnregisterEventsListener(lifecycle);
            NmgActivityEventsBroadcast.UnregisterEventsListener(all);
            NmgActivityEventsBroadcast.UnregisterEventsListener(second);
        }
    }

    @Test
    public void frameLoopRunsAtTheCappedRateUntilTheEngineQuits() throws Exception
    {
        // Frames come every 10 ms, faster than the 30 a second requested below, so any limit the
        // test sees has to come from the code under test.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(10));
        ShadowNativeActivity.framesBeforeQuit = 4;
        boolean[] result = new boolean[1];
        Thread engine = new Thread(() -> result[0] = NmgAppStartUpNativeActivity.SetupChoreographer(30));
        engine.start();
        // While the engine thread lives, the shadow clock moves on 5 ms per pass and each join
        // waits at most 5 ms of real time, so frame times keep advancing until the thread ends.
        while (engine.isAlive())
        {
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            engine.join(5);
        }
        assertTrue(result[0]);
        assertEquals(4, calls.size());
        for (int i = 1; i < calls.size(); i++)
        {
            long gap = Long.parseLong(calls.get(i).substring(6)) - Long.parseLong(calls.get(i - 1).substring(6));
            // 1e9 / 31 is 32,258,064 ns, a little under the 33,333,333 ns of a 30-per-second
            // frame; this leaves some slack, while a 10 ms gap still fails.
            assertTrue("frames at most 30 a second, gap " + gap, gap >= 1_000_000_000L / 31);
        }
    }

    @Test
    public void soundStartsAndStopsTheAudioDeviceWithTheActivity()
    {
        ActivityController<NmgAppStartUpNativeActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        // The sound singleton and its device are private fields, so they are read by name through
        // reflection.
        NmgSound sound = ReflectionHelpers.getStaticField(NmgSound.class, "s_instance");
        FMODAudioDevice device = ReflectionHelpers.getField(sound, "m_FModAudioDevice");
        assertTrue(device.isRunning());
        controller.pause().stop();
        assertFalse(device.isRunning());
        controller.destroy();

        // A re-created activity runs its own device alone.
        ActivityController<NmgAppStartUpNativeActivity> again = launch(new Intent(Intent.ACTION_MAIN));
        assertFalse(device.isRunning());
        assertTrue(((FMODAudioDevice) ReflectionHelpers.getField(ReflectionHelpers.getStaticField(NmgSound.class, "s_instance"), "m_FModAudioDevice")).isRunning());
        again.pause().stop().destroy();
    }

    @Test
    public void displayCutoutIsEmptyBeforeInsetsThenTheWindowsCutout()
    {
        ActivityController<NmgAppStartUpNativeActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        NmgAppStartUpNativeActivity activity = controller.get();
        // Before any insets are dispatched, the cutout reports a zero top inset.
        NmgDevice device = new NmgDevice();
        device.Initialise(activity);
        assertEquals(0, device.GetDisplayCutouts(activity).getSafeInsetTop());

        // An 80-pixel top inset with one bounding rectangle on the top edge, dispatched through
        // the decor view as the window would.
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(400, 0, 680, 80), null, null);
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(
                new WindowInsets.Builder().setDisplayCutout(cutout).build());
        assertEquals(80, device.GetDisplayCutouts(activity).getSafeInsetTop());
        assertEquals(new Rect(400, 0, 680, 80), device.GetDisplayCutouts(activity).getBoundingRects().get(0));
        device.Deinitialise();
        controller.pause().stop().destroy();
    }
}
