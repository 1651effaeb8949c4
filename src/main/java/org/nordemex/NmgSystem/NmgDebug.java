/*
 * Logs at five Android priorities through a native Log function, and falls back to
 * android.util.Log if that call throws anything, including UnsatisfiedLinkError when the native
 * side is not loaded. Each level has a plain overload and one that takes a Throwable. The
 * Throwable reaches output only on the fallback path, because the native call receives just
 * priority, tag and message. Every method returns the int produced by whichever path ran, and
 * isLoggable always asks android.util.Log directly.
 */
package org.nordemex.NmgSystem;

/**
 * <p>
 * Wrapper for <code>Log</code>. Logs through the native logger and falls back
 * to <code>android.util.Log</code> when the native call fails.
 */
public class NmgDebug
{
    public static int d(final String tag, final String msg)
    {
        try
        {
            // Priorities are android.util.Log's constants (VERBOSE 2, DEBUG 3, INFO 4, WARN 5,
            // ERROR 6), passed unchanged to the native logger.
            return Log(android.util.Log.DEBUG, tag, msg);
        }
        catch (Throwable t)
        {
            // Catching Throwable rather than Exception is needed because UnsatisfiedLinkError is
            // an Error.
            return android.util.Log.d(tag, msg);
        }
    }

    public static int d(final String tag, final String msg, final Throwable tr)
    {
        try
        {
            // tr is not passed to the native logger, so on this path the stack trace is not
            // logged.
            return Log(android.util.Log.DEBUG, tag, msg);
        }
        catch (Throwable t)
        {
            return android.util.Log.d(tag, msg, tr);
        }
    }

    public static int e(final String tag, final String msg)
    {

        try
        {
            return Log(android.util.Log.ERROR, tag, msg);
        }
        catch (Throwable t)
        {
            return android.util.Log.e(tag, msg);
        }
    }

    public static int e(final String tag, final String msg, final Throwable tr)
    {

        try
        {
            // As in the other Throwable overloads, only the fallback below records tr.
            return Log(android.util.Log.ERROR, tag, msg);
        }
        catch (Throwable t)
        {
            return android.util.Log.e(tag, msg, tr);
        }
    }

    public static int i(final String tag, final String msg)
    {

        try
        {
            return Log(android.util.Log.INFO, tag, msg);
        }
        catch (Throwable t)
        {
            return android.util.Log.i(tag, msg);
        }
    }

    public static int i(final String tag, final String msg, final Throwable tr)
    {

        try
        {
            return Log(android.util.Log.INFO, tag, msg);
        }
        catch (Throwable t)
        {
            return android.util.Log.i(tag, msg, tr);
        }
    }

    public static int w(final String tag, final String msg)
    {

        try
        {
            return Log(android.util.Log.WARN, tag, msg);
        }
        catch (Throwable t)
        {
            return android.util.Log.w(tag, msg);
        }
    }

    public static int w(final String tag, final String msg, final Throwable tr)
    {

        try
        {
            return Log(android.util.Log.WARN, tag, msg);
        }
        catch (Throwable t)
        {
            return android.util.Log.w(tag, msg, tr);
        }
    }

    public static int v(final String tag, final String msg)
    {

        try
        {
            return Log(android.util.Log.VERBOSE, tag, msg);
        }
        catch (Throwable t)
        {
            return android.util.Log.v(tag, msg);
        }
    }

    public static int v(final String tag, final String msg, final Throwable tr)
    {

        try
        {
            return Log(android.util.Log.VERBOSE, tag, msg);
        }
        catch (Throwable t)
        {
            return android.util.Log.v(tag, msg, tr);
        }
    }

    public static boolean isLoggable(final String tag, final int level)
    {
        // Reflects only android.util.Log's per-tag level; the native logger is never consulted.
        return android.util.Log.isLoggable(tag, level);
    }

    //
    // Members / Fields
    //
    /**
     * Natives methods called in Java.
     */
            public static native int Log(int priority, String tag, String msg);
}
