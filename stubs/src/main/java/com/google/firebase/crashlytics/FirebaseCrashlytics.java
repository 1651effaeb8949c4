// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics): only the
// members the project calls. The instance starts with the app's process: it reads whether the
// previous run recorded a crash, then records an uncaught exception of this run in the app's
// preferences before passing it on. Nothing is sent.
package com.google.firebase.crashlytics;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

public class FirebaseCrashlytics
{
    private static final String CrashedKey = "crashed";
    private static FirebaseCrashlytics s_instance;

    private final SharedPreferences m_prefs;
    private final boolean m_crashedOnPreviousExecution;

    private FirebaseCrashlytics(Context context)
    {
        m_prefs = context.getSharedPreferences("com.google.firebase.crashlytics", Context.MODE_PRIVATE);
        m_crashedOnPreviousExecution = m_prefs.getBoolean(CrashedKey, false);
        m_prefs.edit().putBoolean(CrashedKey, false).commit();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable error)
            {
                m_prefs.edit().putBoolean(CrashedKey, true).commit();
                if (previous != null) previous.uncaughtException(thread, error);
            }
        });
    }

    public static synchronized FirebaseCrashlytics getInstance()
    {
        // Unlike Crashlytics, which is got from the default FirebaseApp and throws
        // IllegalStateException without one, this stub builds on the current application and needs
        // no FirebaseApp.
        if (s_instance == null) s_instance = new FirebaseCrashlytics(ActivityThread.currentApplication());
        return s_instance;
    }

    public boolean didCrashOnPreviousExecution() { return m_crashedOnPreviousExecution; }
}
