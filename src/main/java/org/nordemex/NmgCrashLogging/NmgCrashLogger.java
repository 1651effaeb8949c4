/*
 * Class loading runs the native onNativeInit hook, Initialise calls native initNDK while ignoring
 * its activity, and DidCrashOnLastLoad asks Firebase Crashlytics whether the previous execution
 * crashed.
 */
package org.nordemex.NmgCrashLogging;

import android.app.Activity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class NmgCrashLogger
{
    private static final String TAG = "NmgCrashLogging";

    static
    {
        onNativeInit();
    }

    public static void Initialise(Activity activity)
    {
        initNDK();
    }

    public static void Deinitialise(Activity activity)
    {

    }

    public static boolean DidCrashOnLastLoad()
    {
        return FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution();
    }

    private static native void initNDK();
    private static native void onNativeInit();
}
