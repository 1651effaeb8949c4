/*
 * Starts and ends analytics sessions through the Adjust, Apsalar and both Flurry wrappers inside a
 * live activity. It then checks what reached the native shadows and the libraries' static state,
 * which is read through ReflectionHelpers. onEngineThread runs wrapper calls on a separate thread
 * and waits for it; AdsTest uses it too. Each test then idles the main looper to run whatever
 * those calls posted.
 */
package org.nordemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.apsalar.sdk.Apsalar;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgAnalyticsAdjust.NmgAdjust;
import org.nordemex.NmgAnalyticsApsalar.NmgApsalar;
import org.nordemex.NmgAppStartUp.NmgAppStartUpNativeActivity;
import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AnalyticsTest.ShadowAdjust.class, AnalyticsTest.ShadowApsalar.class})
public class AnalyticsTest
{
    // Synchronized because the shadows can be called both from the thread that onEngineThread
    // starts and from the main thread.
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implements(NmgAdjust.class)
    public static class ShadowAdjust
    {
        @Implementation
        protected static void SetSessionActive() { calls.add("Adjust SetSessionActive"); }

        @Implementation
        protected static void SetAdid(String adid) { calls.add("SetAdid " + adid); }
    }

    @Implements(NmgApsalar.class)
    public static class ShadowApsalar
    {
        @Implementation
        protected static void SetSessionActive() { calls.add("Apsalar SetSessionActive"); }
    }

    @Before
    public void setUp()
    {
        calls.clear();
    }

    private static ActivityController<NmgAppStartUpNativeActivity> launch()
    {
        return Robolectric.buildActivity(NmgAppStartUpNativeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Unlike Runnable, this lets the calls throw checked exceptions.
    interface EngineCalls { void run() throws Exception; }

    /** Runs the calls on a thread of the engine's own, as JNI does, and rethrows what they throw. */
    static void onEngineThread(EngineCalls engineCalls) throws Throwable
    {
        // A one-slot array carries the throwable out, since the lambda cannot assign a local
        // variable.
        Throwable[] thrown = new Throwable[1];
        Thread thread = new Thread(() -> { try { engineCalls.run(); } catch (Throwable t) { thrown[0] = t; } });
        thread.start();
        // join both waits for the calls to finish and makes the thread's write to thrown[0]
        // visible here.
        thread.join();
        if (thrown[0] != null) throw thrown[0];
    }

    private static long adjustCallbacks(Application application)
    {
        // Reads the Application's private list of registered activity lifecycle callbacks.
        List<Object> registered = ReflectionHelpers.getField(application, "mActivityLifecycleCallbacks");
        // Counts by name prefix so that NmgAdjust's nested and anonymous classes, whose names
        // begin with NmgAdjust's own, are included.
        return registered.stream().filter(c -> c.getClass().getName().startsWith(NmgAdjust.class.getName())).count();
    }

    @Test
    public void adjustSessionAndEventsWithParametersGiveTheAdidToNative() throws Throwable
    {
        ActivityController<NmgAppStartUpNativeActivity> controller = launch();
        // This is the library's own list, so events tracked later show up in it.
        List<Object> tracked = ReflectionHelpers.getStaticField(Adjust.class, "s_trackedEvents");
        NmgAdjust adjust = new NmgAdjust();
        adjust.LogEvent("early1", "", 0, "");
        adjust.StartSession(controller.get(), "abcdefabcdef", "", true, false);
        idle();
        assertEquals(2, calls.size());
        assertEquals("Adjust SetSessionActive", calls.get(0));
        String adid = calls.get(1);
        // The adid is 32 lowercase hex digits; it is kept so later callbacks can be checked to
        // repeat it.
        assertTrue(adid.matches("SetAdid [0-9a-f]{32}"));

        adjust.LogEvent("lvlup7", "{\"level\":7,\"hero\":\"ajax\"}", 1.99, "USD");
        // Invalid JSON does not stop the event: it is tracked with no callback parameters, and
        // revenue 5 with an empty currency leaves revenue unset.
        adjust.LogEvent("broken", "{not json", 5, "");
        idle();
        // Each logged event hands the same adid to native again, so two events add two more
        // copies.
        assertEquals(List.of("Adjust SetSessionActive", adid, adid, adid), calls);
        assertEquals("events before the session are dropped", 2, tracked.size());
        assertEquals(Map.of("level", "7", "hero", "ajax"), ReflectionHelpers.getField(tracked.get(0), "callbackParameters"));
        assertEquals(1.99, (Double) ReflectionHelpers.getField(tracked.get(0), "revenue"), 0);
        assertEquals("USD", ReflectionHelpers.getField(tracked.get(0), "currency"));
        assertEquals(Map.of(), ReflectionHelpers.getField(tracked.get(1), "callbackParameters"));
        assertEquals(null, ReflectionHelpers.getField(tracked.get(1), "revenue"));

        // The engine ends the session and logs on its own thread before the UI thread runs the end.
        onEngineThread(() -> { adjust.EndSession(); adjust.LogEvent("late11", "", 0, ""); });
        // Neither late event is tracked: late11 is dropped even though the end had not run yet,
        // and late12 after the end had run.
        idle();
        adjust.LogEvent("late12", "", 0, "");
        idle();
        assertEquals(2, tracked.size());

        adjust.StartSession(controller.get(), "abcdefabcdef", "", true, false);
        assertEquals("a new session replaces the ended one's lifecycle callbacks", 1, adjustCallbacks(controller.get().getApplication()));
        controller.pause().stop().destroy();
    }

    @Test
    public void apsalarSessionLogsEventsAndUnregistersItsReceiverOnPause() throws Throwable
    {
        ActivityController<NmgAppStartUpNativeActivity> controller = launch();
        List<String> events = ReflectionHelpers.getStaticField(Apsalar.class, "s_events");
        NmgApsalar apsalar = new NmgApsalar();
        try
        {
            // SetSessionActive is checked before any idle, so StartSession reports it
            // synchronously.
            apsalar.StartSession(controller.get(), "key", "secret", "");
            assertEquals(List.of("Apsalar SetSessionActive"), calls);
            apsalar.LogEvent("level_up", "{\"level\":3}");
            apsalar.LogEvent("opened", "");
            // Each event is logged as its name, followed by a space and the parameter text when
            // that text is non-empty; the unparseable "[1" is logged as the name alone.
            apsalar.LogEvent("bad_args", "[1");
            idle();
            assertEquals(List.of("level_up {\"level\":3}", "opened", "bad_args"), events);

            assertTrue(ReflectionHelpers.<Boolean>getStaticField(Apsalar.class, "s_receiverRegistered"));
            controller.pause();
            assertFalse("a pause unregisters Apsalar's receiver", ReflectionHelpers.<Boolean>getStaticField(Apsalar.class, "s_receiverRegistered"));

            // The engine-thread end and the late event leave the session inactive and the event
            // count at three.
            onEngineThread(() -> { apsalar.EndSession(); apsalar.LogEvent("late", ""); });
            idle();
            assertFalse(ReflectionHelpers.<Boolean>getStaticField(Apsalar.class, "s_sessionActive"));
            assertEquals(3, events.size());
        }
        finally
        {
            // The broadcast listener is static state, so it is removed even when an assertion
            // fails, which keeps it out of later tests.
            NmgActivityEventsBroadcast.UnregisterEventsListener(apsalar);
            controller.stop().destroy();
        }
    }

    @Test
    public void bothFlurryWrappersStartSessionsLogEventsAndEndThem()
    {
        ActivityController<NmgAppStartUpNativeActivity> controller = launch();
        NmgAppStartUpNativeActivity activity = controller.get();
        // Both Flurry wrappers drive one FlurryAgent, so this single list collects events from
        // either of them.
        List<String> events = ReflectionHelpers.getStaticField(FlurryAgent.class, "s_events");

        org.nordemex.NmgAnalyticsFlurry.NmgFlurry.LogEvent(activity, "early", null, null);
        assertEquals("events before init are dropped", 0, events.size());
        // Starting the session stores the API key and a continue-session interval of 10000 ms,
        // both checked below.
        org.nordemex.NmgAnalyticsFlurry.NmgFlurry.StartSession(activity, "FLURRYKEY");
        org.nordemex.NmgAnalyticsFlurry.NmgFlurry.LogEvent(activity, "battle", new String[] {"map", "wave"}, new String[] {"dunes", "3"});
        org.nordemex.NmgAnalyticsFlurry.NmgFlurry.LogEvent(activity, "quit", null, null);
        // Parameter arrays pair up key to value by position, and null arrays log an empty map.
        assertEquals(List.of("1 battle {map=dunes, wave=3}", "1 quit {}"), events);
        assertEquals("FLURRYKEY", ReflectionHelpers.getStaticField(FlurryAgent.class, "s_apiKey"));
        assertEquals(10000L, (long) ReflectionHelpers.<Long>getStaticField(FlurryAgent.class, "s_continueSessionMillis"));

        // The second wrapper's StartSession is followed by an idle before the count is read; two
        // sessions are then open.
        org.nordemex.NmgFlurryAnalytics.NmgFlurry.StartSession(activity, "FLURRYKEY");
        idle();
        // This LogEvent takes no activity, and its event lands after the two earlier ones.
        org.nordemex.NmgFlurryAnalytics.NmgFlurry.LogEvent("shop", new String[] {"item"}, new String[] {"sword"});
        assertEquals("1 shop {item=sword}", events.get(2));
        assertEquals(2, (int) ReflectionHelpers.<Integer>getStaticField(FlurryAgent.class, "s_openSessions"));

        // Together the two ends bring the open count back to zero; only the second wrapper's end
        // is followed by an idle.
        org.nordemex.NmgFlurryAnalytics.NmgFlurry.EndSession(activity);
        idle();
        org.nordemex.NmgAnalyticsFlurry.NmgFlurry.EndSession(activity);
        assertEquals(0, (int) ReflectionHelpers.<Integer>getStaticField(FlurryAgent.class, "s_openSessions"));
        controller.pause().stop().destroy();
    }
}
