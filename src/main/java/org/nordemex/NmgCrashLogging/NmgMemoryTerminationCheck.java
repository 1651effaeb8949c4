package org.nordemex.NmgCrashLogging;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;

/**
 * Guesses whether the previous run was killed by the OS for memory. It stores lifecycle flags in
 * the activity's preferences during a run and reads them back on the next start.
 */
public class NmgMemoryTerminationCheck
{
    // Key names to watch for in the app's preferences
    private static final String AppDidAbortKey = "AppDidAbort";
    private static final String AppWasTerminatedKey = "AppWasTerminated";
    private static final String VersionCodeKey = "VersionCode";
    private static final String OSVersionKey = "OSVersion";
    private static final String WasDebuggingKey = "WasDebugging";
    private static final String AppWasBackgroundedKey = "AppWasBackgrounded";
    private static final String ReceivedMemWarningKey = "MemWarning";

    // Whether we'd guess that the application was terminated
    // either because the user swiped it away or because the
    // OS killed us because of memory constraints
    private static boolean appWasMemoryTerminated = false;

    private static Callbacks callbacks;

    static
    {
        onNativeInit();
    }

    public static void Initialise(Activity activity, String appId)
    {
        // A crash on the last run rules out a memory termination.
        boolean didCrash = DidCrashOnLastLoad();

        appWasMemoryTerminated = false;

        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // -1 is kept if the package lookup fails.
        int versionCode = -1;
        try
        {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);

            //Checking for API 28 first as this has a deprecation on the older method
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                // The cast keeps only the low 32 bits of the long version code; the stored value
                // goes through the same cast, so comparisons stay consistent.
                versionCode = (int)pInfo.getLongVersionCode();
            }
            else
            {
                versionCode = pInfo.versionCode;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        // In our preferences:
        // * If no value was stored then we must have been terminated (because AppDidAbort was never turned off)
        // * Get the previous app version code so we can tell if our version changed
        // * Default to OS version being unchanged if no value was stored
        // * Default AppWasTerminated to true if not set (making first runs do reports)
        // * Default WasDebugging to false if not set
        // * Default AppWasBackgrounded to true if not set (cos who knows what what happening before)
        boolean appDidAbort = prefs.getBoolean(AppDidAbortKey, true);
        boolean appWasTerminated = prefs.getBoolean(AppWasTerminatedKey, true);
        boolean appWasBackgrounded = prefs.getBoolean(AppWasBackgroundedKey, true);
        // Defaulting to the current value makes a missing entry count as unchanged, and the same
        // holds for the OS version below.
        boolean bVersionChanged = (versionCode != prefs.getInt(VersionCodeKey, versionCode));
        boolean bOSVersionChanged = !Build.VERSION.INCREMENTAL.equals(prefs.getString(OSVersionKey, Build.VERSION.INCREMENTAL));
        boolean wasDebugging = prefs.getBoolean(WasDebuggingKey, false);

        // A memory termination is inferred only when every other explanation is excluded. The last
        // run must have reset its flags without crashing, been destroyed or backgrounded. Neither
        // the app nor the OS may have been updated, and no debugger may have been attached.
        if (!appDidAbort && !didCrash &&
            !appWasTerminated && !bVersionChanged &&
            !bOSVersionChanged && !wasDebugging &&
            !appWasBackgrounded)
        {
            appWasMemoryTerminated = true;
        }

        callbacks = new Callbacks(prefs, activity);

        // Resets the flags for this run. The next start sees these values unless the lifecycle
        // callbacks change them first.
        prefs.edit()
                .putBoolean(AppDidAbortKey, false)
                .putBoolean(AppWasTerminatedKey, false)
                .putBoolean(AppWasBackgroundedKey, false)
                .putBoolean(ReceivedMemWarningKey, false)
                .putBoolean(WasDebuggingKey, Debug.isDebuggerConnected() || Debug.waitingForDebugger())
                .putInt(VersionCodeKey, versionCode)
                .putString(OSVersionKey, Build.VERSION.INCREMENTAL)
                .apply();

        activity.getApplication().registerActivityLifecycleCallbacks(callbacks);
        activity.getApplication().registerComponentCallbacks(callbacks);
    }

    public static void DeInitialise(Activity activity)
    {
        Application application = activity.getApplication();
        application.unregisterActivityLifecycleCallbacks(callbacks);
        application.unregisterComponentCallbacks(callbacks);
        callbacks = null;
    }

    // *******************
    // Property accessors
    // *******************

    public static boolean DidCrashOnLastLoadFromOOM()
    {
        // Only meaningful after Initialise; before that it is false.
        return appWasMemoryTerminated;
    }
    public static native boolean DidCrashOnLastLoad();

    // *******
    // Events
    // *******

    protected static class Callbacks implements Application.ActivityLifecycleCallbacks,
            ComponentCallbacks2
    {
        SharedPreferences m_prefs;
        Activity m_activity;
        Callbacks(SharedPreferences prefs, Activity activity)
        {
            m_prefs = prefs;
            m_activity = activity;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {

        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            // Only the activity passed to Initialise counts; other activities leave the flags
            // alone.
            if(activity == m_activity)
            {
                // App opened
                m_prefs.edit().putBoolean(AppWasBackgroundedKey, false).apply();
            }
        }

        @Override
        public void onActivityResumed(Activity activity)
        {

        }

        @Override
        public void onActivityPaused(Activity activity)
        {

        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            if(activity == m_activity) {
                // A kill while stopped then reads as backgrounded, which the next start does not
                // treat as a memory termination.
                m_prefs.edit().putBoolean(AppWasBackgroundedKey, true).apply();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {

        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
            if(activity == m_activity)
            {
                // A normal destroy means the run ended on purpose, so the next start will not
                // count it as a memory termination.
                m_prefs.edit().putBoolean(AppWasTerminatedKey, true).apply();
            }
        }

        @Override
        public void onTrimMemory(int level)
        {

        }

        @Override
        public void onConfigurationChanged(Configuration unused){ }

        @Override
        public void onLowMemory()
        {
            m_prefs.edit().putBoolean(ReceivedMemWarningKey, true).apply();
        }
    }
    private static native void onNativeInit();
}
