// Stand-in for the Playhaven SDK (com.playhaven.android): keeps the token and secret it is
// configured with; requests and placements answer from them. No network is reached.
package com.playhaven.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PlayHaven
{
    private static boolean s_configured = false;

    public static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static boolean isConfigured()
    {
        return s_configured;
    }

    // The GCM sender id is for Playhaven's push messages, which the stand-in sends none of.
    public static void configure(Context context, String token, String secret, String gcmSenderId)
    {
        s_configured = token != null && !token.isEmpty() && secret != null && !secret.isEmpty();
    }

    public static void setLogLevel(int level)
    {
    }
}
