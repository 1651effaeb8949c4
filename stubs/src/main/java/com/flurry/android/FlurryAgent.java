// Stand-in for Flurry Analytics' FlurryAgent (com.flurry.android). Nothing is sent: it keeps its
// settings, the API key it was initialised with, the sessions (a start within the continue-session
// window after the last session ended continues that session) and each event and error logged
// after init, numbered by session.
package com.flurry.android;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent
{
    private static boolean s_captureUncaughtExceptions = false;
    private static boolean s_logEnabled = false;
    private static boolean s_logEvents = false;
    private static int s_logLevel = Log.WARN;
    private static long s_continueSessionMillis = 10000;
    private static String s_apiKey;
    private static int s_openSessions = 0;
    private static int s_sessionCount = 0;
    private static long s_lastSessionEnd = 0;
    private static final List<String> s_events = new ArrayList<>();

    public static String getReleaseVersion()
    {
        // This stub always returns this fixed string, while the real FlurryAgent reports the
        // release version of its SDK.
        return "Flurry_Android_stand-in";
    }

    public static synchronized void setCaptureUncaughtExceptions(boolean capture)
    {
        // Only stored here, where the real FlurryAgent installs a handler that reports uncaught
        // exceptions; setLogEnabled, setLogEvents and setLogLevel below are likewise only stored,
        // and nothing here writes to Logcat.
        s_captureUncaughtExceptions = capture;
    }

    public static synchronized void setLogEnabled(boolean enabled)
    {
        s_logEnabled = enabled;
    }

    public static synchronized void setLogEvents(boolean logEvents)
    {
        s_logEvents = logEvents;
    }

    public static synchronized void setLogLevel(int logLevel)
    {
        s_logLevel = logLevel;
    }

    public static synchronized void setContinueSessionMillis(long millis)
    {
        s_continueSessionMillis = millis;
    }

    public static synchronized void init(Context context, String apiKey)
    {
        s_apiKey = apiKey;
    }

    public static synchronized void onStartSession(Context context)
    {
        if (s_apiKey == null)
        {
            return;
        }
        if (s_openSessions++ == 0 && (s_sessionCount == 0 || SystemClock.elapsedRealtime() - s_lastSessionEnd > s_continueSessionMillis))
        {
            s_sessionCount++;
        }
    }

    public static synchronized void onEndSession(Context context)
    {
        if (s_openSessions > 0 && --s_openSessions == 0)
        {
            s_lastSessionEnd = SystemClock.elapsedRealtime();
        }
    }

    public static synchronized void logEvent(String eventName, Map<String, String> parameters)
    {
        if (s_apiKey != null)
        {
            s_events.add(s_sessionCount + " " + eventName + " " + new TreeMap<>(parameters));
        }
    }

    public static synchronized void onError(String errorId, String message, Throwable exception)
    {
        if (s_apiKey != null)
        {
            s_events.add(s_sessionCount + " error " + errorId + " " + message + " " + exception);
        }
    }
}
