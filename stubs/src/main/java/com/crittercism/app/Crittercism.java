// Stand-in for the Crittercism crash-reporting SDK (com.crittercism.app.Crittercism): only the
// members the project calls. It keeps what it is given (breadcrumbs, user name, metadata, user
// flows, network requests, opt-out, logging level) in memory and sends nothing. A crash is an
// uncaught exception after initialize: it is recorded in the app's preferences, and the next
// initialize reports it through didCrashOnLastLoad.
package com.crittercism.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Crittercism
{
    public enum LoggingLevel { Silent, Error, Warning, Info }

    private static final String CrashedKey = "crashed";

    public static String appId;
    public static LoggingLevel loggingLevel = LoggingLevel.Warning;
    public static String username;
    public static final JSONObject metadata = new JSONObject();
    public static final List<String> breadcrumbs = new ArrayList<>();
    /** Each user flow's last state: "begun", "ended", "failed" or "cancelled". */
    public static final Map<String, String> userflows = new HashMap<>();
    /** One line per request: method, URL, latency, bytes read, bytes sent, response code. */
    public static final List<String> networkRequests = new ArrayList<>();
    private static boolean s_optedOut;
    private static boolean s_crashedOnLastLoad;
    private static SharedPreferences s_prefs;

    public static synchronized void initialize(Context context, String id)
    {
        appId = id;
        s_prefs = context.getSharedPreferences("com.crittercism.app", Context.MODE_PRIVATE);
        s_crashedOnLastLoad = s_prefs.getBoolean(CrashedKey, false);
        s_prefs.edit().putBoolean(CrashedKey, false).commit();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof CrashRecorder) return;
        Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder(previous));
    }

    private static class CrashRecorder implements Thread.UncaughtExceptionHandler
    {
        private final Thread.UncaughtExceptionHandler m_previous;

        CrashRecorder(Thread.UncaughtExceptionHandler previous) { m_previous = previous; }

        @Override
        public void uncaughtException(Thread thread, Throwable error)
        {
            s_prefs.edit().putBoolean(CrashedKey, true).commit();
            if (m_previous != null) m_previous.uncaughtException(thread, error);
        }
    }

    public static boolean didCrashOnLastLoad() { return s_crashedOnLastLoad; }

    public static void setLoggingLevel(LoggingLevel level) { loggingLevel = level; }

    public static synchronized void leaveBreadcrumb(String breadcrumb) { breadcrumbs.add(breadcrumb); }

    public static void setUsername(String name) { username = name; }

    public static synchronized void setMetadata(JSONObject data)
    {
        try
        {
            for (Iterator<String> keys = data.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                metadata.put(key, data.get(key));
            }
        }
        catch (JSONException e)
        {
        }
    }

    public static synchronized void beginUserflow(String name) { userflows.put(name, "begun"); }

    public static synchronized void endUserflow(String name) { userflows.put(name, "ended"); }

    public static synchronized void failUserflow(String name) { userflows.put(name, "failed"); }

    public static synchronized void cancelUserflow(String name) { userflows.put(name, "cancelled"); }

    public static void setOptOutStatus(boolean optedOut) { s_optedOut = optedOut; }

    public static boolean getOptOutStatus() { return s_optedOut; }

    /** The SDK's order: latency (ms), bytes read, bytes sent; error is null for a completed request. */
    public static synchronized void logNetworkRequest(String method, URL url, long latency, long bytesRead,
            long bytesSent, int responseCode, Exception error)
    {
        networkRequests.add(method + " " + url + " latency=" + latency + " read=" + bytesRead
                + " sent=" + bytesSent + " status=" + responseCode);
    }
}
