// Stand-in for the Adjust SDK's entry point (com.adjust.sdk.Adjust, install attribution and event
// analytics). No server is reached: it keeps the config it is started with and every event it is
// given, counts a session on the first resume (and on a resume 30 minutes or more after a pause),
// and answers sessions and events on the main thread through the config's listeners, with the adid
// it assigns to this install. An empty app token fails the session; an empty event token fails the event.
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Adjust
{
    private static final long SESSION_INTERVAL_MILLIS = 30 * 60 * 1000L;

    private static AdjustConfig s_config;
    private static boolean s_enabled = true;
    private static String s_adid;
    private static int s_sessionCount = 0;
    private static long s_pausedAt = -1;
    private static final List<AdjustEvent> s_trackedEvents = new ArrayList<>();

    public static synchronized void onCreate(AdjustConfig config)
    {
        s_config = config;
    }

    public static synchronized void setEnabled(boolean enabled)
    {
        s_enabled = enabled;
    }

    public static synchronized void onResume()
    {
        if (s_config == null || !s_enabled)
        {
            return;
        }
        if (s_sessionCount == 0 || (s_pausedAt >= 0 && SystemClock.elapsedRealtime() - s_pausedAt >= SESSION_INTERVAL_MILLIS))
        {
            s_sessionCount++;
            final AdjustConfig config = s_config;
            if (config.appToken.isEmpty())
            {
                final AdjustSessionFailure failure = new AdjustSessionFailure(adid(), "App token is empty");
                post(() -> { if (config.sessionFailedListener != null) config.sessionFailedListener.onFinishedSessionTrackingFailed(failure); });
            }
            else
            {
                final AdjustSessionSuccess success = new AdjustSessionSuccess(adid(), "Session tracked");
                post(() -> { if (config.sessionSucceededListener != null) config.sessionSucceededListener.onFinishedSessionTrackingSucceeded(success); });
            }
        }
        s_pausedAt = -1;
    }

    public static synchronized void onPause()
    {
        s_pausedAt = SystemClock.elapsedRealtime();
    }

    public static synchronized void trackEvent(AdjustEvent event)
    {
        if (s_config == null || !s_enabled)
        {
            return;
        }
        s_trackedEvents.add(event);
        final AdjustConfig config = s_config;
        // The Adjust SDK rejects an event with a missing token and only logs it; this stub records
        // the event and answers through the failure listener.
        if (event.eventToken == null || event.eventToken.isEmpty())
        {
            final AdjustEventFailure failure = new AdjustEventFailure(event.eventToken, adid(), "Event token is empty");
            post(() -> { if (config.eventFailedListener != null) config.eventFailedListener.onFinishedEventTrackingFailed(failure); });
        }
        else
        {
            final AdjustEventSuccess success = new AdjustEventSuccess(event.eventToken, adid(), "Event tracked");
            post(() -> { if (config.eventSucceededListener != null) config.eventSucceededListener.onFinishedEventTrackingSucceeded(success); });
        }
    }

    /** A deep link's adjust_tracker parameter attributes the install to that tracker. */
    public static synchronized void appWillOpenUrl(Uri url, Context context)
    {
        final String tracker = url.isHierarchical() ? url.getQueryParameter("adjust_tracker") : null;
        final AdjustConfig config = s_config;
        if (config != null && s_enabled && tracker != null && config.attributionChangedListener != null)
        {
            final AdjustAttribution attribution = new AdjustAttribution(tracker, adid());
            post(() -> config.attributionChangedListener.onAttributionChanged(attribution));
        }
    }

    private static String adid()
    {
        if (s_adid == null)
        {
            // The adid is made locally and held only in this static field, so each process gets a
            // new one; the Adjust SDK receives its adid from its servers.
            s_adid = UUID.randomUUID().toString().replace("-", "");
        }
        return s_adid;
    }

    private static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
