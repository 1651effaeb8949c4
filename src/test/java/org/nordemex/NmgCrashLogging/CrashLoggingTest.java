/*
 * Tests the crash-reporting glue. Two crash loggers post a report body to a URL and pass the HTTP
 * status and reply to native; here the URL is a local server. One glue class starts the NDK and
 * answers whether the last run crashed. A memory-termination check decides, from flags kept
 * between two simulated runs, whether the previous run was killed for memory. Native callbacks are
 * shadows that record into calls, and engineSawCrash sets what the native crash check answers.
 */
package org.nordemex.NmgCrashLogging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CrashLoggingTest.ShadowSystemCrashLogger.class, CrashLoggingTest.ShadowInternalCrashLogger.class,
        CrashLoggingTest.ShadowCrashLogger.class, CrashLoggingTest.ShadowMemoryTerminationCheck.class})
public class CrashLoggingTest
{
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    static boolean engineSawCrash;

    @Implements(org.nordemex.NmgSystem.NmgCrashLogger.class)
    public static class ShadowSystemCrashLogger
    {
        @Implementation
        protected void SubmitCrashReportResponse(int code, String data) { calls.add("system " + code + " " + data); }
    }

    @Implements(NmgInternalCrashLogger.class)
    public static class ShadowInternalCrashLogger
    {
        @Implementation
        protected void SubmitCrashReportResponse(int code, String data) { calls.add("internal " + code + " " + data); }
    }

    @Implements(NmgCrashLogger.class)
    public static class ShadowCrashLogger
    {
        @Implementation
        protected static void initNDK() { calls.add("initNDK"); }
    }

    @Implements(NmgMemoryTerminationCheck.class)
    public static class ShadowMemoryTerminationCheck
    {
        @Implementation
        protected static boolean DidCrashOnLastLoad() { return engineSawCrash; }
    }

    @Before
    public void setUp()
    {
        calls.clear();
        engineSawCrash = false;
    }

    static void waitForCalls(int count) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 10000;
        while (calls.size() < count && System.currentTimeMillis() < deadline)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void crashReportsArePostedAndTheStatusAndBodyReachNative() throws Exception
    {
        // Nothing listens here: no status arrives, so native hears nothing. Reports go out one at
        // a time, so these are done before the ones below.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        String nobody = "http://127.0.0.1:" + closed.getLocalPort() + "/ok";
        closed.close();
        // SubmitCrashReport returns true even though this post cannot succeed.
        assertTrue(new NmgInternalCrashLogger().SubmitCrashReport(nobody, "dump=a"));
        assertTrue(new org.nordemex.NmgSystem.NmgCrashLogger().SubmitCrashReport(nobody, "dump=a"));

        List<String> received = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) { in.transferTo(body); }
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
            // Only /ok is accepted, with 200 and 'stored 7'; any other path gets 400 and 'missing
            // dump', so both status paths are exercised.
            boolean accepted = exchange.getRequestURI().getPath().equals("/ok");
            byte[] reply = (accepted ? "stored 7" : "missing dump").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(accepted ? 200 : 400, reply.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(reply); }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try
        {
            assertTrue(new org.nordemex.NmgSystem.NmgCrashLogger().SubmitCrashReport(base + "/ok", "dump=a"));
            assertTrue(new NmgInternalCrashLogger().SubmitCrashReport(base + "/bad", "dump="));
            waitForCalls(2);
            assertEquals(List.of("POST /ok dump=a", "POST /bad dump="), received);
            // Each reply reaches native with a trailing newline added to the body.
            assertEquals(List.of("system 200 stored 7\n", "internal 400 missing dump\n"), calls);
        }
        finally
        {
            // Stopped even when an assertion fails, which frees the port.
            server.stop(0);
        }
    }

    @Test
    public void crashlyticsGlueStartsTheNdkAndReportsNoCrashOnAFirstRun()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Initialise starts the NDK once; with the shadowed native check answering false, no crash
        // is reported for the last load.
        NmgCrashLogger.Initialise(activity);
        assertEquals(List.of("initNDK"), calls);
        assertFalse(NmgCrashLogger.DidCrashOnLastLoad());
        NmgCrashLogger.Deinitialise(activity);
    }

    /** One run of the app: start, Initialise, end it as told; then the next run's verdict. */
    static boolean verdictAfter(String end)
    {
        // The first run. 'clean exit' destroys it, 'backgrounded' only stops it, 'low memory'
        // raises a memory warning while it stays in the foreground, and 'new version' changes the
        // package's version code. Any other value, such as 'killed', leaves it running in the
        // foreground.
        ActivityController<Activity> run =
                Robolectric.buildActivity(Activity.class).setup();
        NmgMemoryTerminationCheck.Initialise(run.get(), "app");
        if (end.equals("backgrounded")) run.pause().stop();
        if (end.equals("clean exit")) run.pause().stop().destroy();
        if (end.equals("low memory"))
        {
            RuntimeEnvironment.getApplication().onLowMemory();
            // The warning is stored under MemWarning in the activity's private preferences as soon
            // as it arrives.
            assertTrue("the memory warning is kept",
                    run.get().getPreferences(Context.MODE_PRIVATE).getBoolean("MemWarning", false));
        }
        if (end.equals("new version"))
        {
            Context app = RuntimeEnvironment.getApplication();
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(3187595);
        }
        NmgMemoryTerminationCheck.DeInitialise(run.get());

        ActivityController<Activity> next =
                Robolectric.buildActivity(Activity.class).setup();
        // The next run's Initialise reads what the first run left behind, and the verdict is taken
        // right after it.
        NmgMemoryTerminationCheck.Initialise(next.get(), "app");
        boolean verdict = NmgMemoryTerminationCheck.DidCrashOnLastLoadFromOOM();
        NmgMemoryTerminationCheck.DeInitialise(next.get());
        next.pause().stop().destroy();
        // A run not destroyed above is closed here, after the verdict, so this cleanup cannot
        // change the outcome.
        if (!run.get().isDestroyed()) run.pause().stop().destroy();
        return verdict;
    }

    @Test
    public void memoryTerminationVerdictComesFromTheStoredFlags()
    {
        assertFalse("clean exit", verdictAfter("clean exit"));
        assertFalse("backgrounded", verdictAfter("backgrounded"));
        // Only a foreground run that received a low-memory warning counts as killed for memory.
        assertTrue("killed in the foreground", verdictAfter("low memory"));
        assertFalse("a new version", verdictAfter("new version"));
        engineSawCrash = true;
        // A run that ends in the foreground without a warning, while the native check reports a
        // crash, is not counted as a memory termination.
        assertFalse("a crash", verdictAfter("killed"));
    }
}
