// Stand-in for the Chartboost SDK (com.chartboost.sdk): a session starts with an app id and
// signature; a cached location is ready, and showing it displays, closes and dismisses it at once
// through the delegate. No view is drawn and no network is reached.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost
{
    private static boolean s_sessionStarted = false;
    private static ChartboostDelegate s_delegate = new ChartboostDelegate() {};
    private static final Set<String> s_cachedLocations = new HashSet<>();

    private static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void startWithAppId(Activity activity, String appId, String appSignature)
    {
        s_sessionStarted = appId != null && !appId.isEmpty() && appSignature != null && !appSignature.isEmpty();
    }

    public static void setDelegate(ChartboostDelegate delegate)
    {
        s_delegate = delegate;
    }

    // Display settings: the stand-in draws nothing, so they change nothing.
    public static void setShouldRequestInterstitialsInFirstSession(boolean shouldRequest)
    {
    }

    public static void setShouldDisplayLoadingViewForMoreApps(boolean shouldDisplay)
    {
    }

    public static void setShouldPauseClickForConfirmation(boolean shouldPause)
    {
    }

    public static void setShouldHideSystemUI(Boolean hide)
    {
    }

    public static void onCreate(Activity activity)
    {
    }

    public static void onStart(Activity activity)
    {
        if (s_sessionStarted)
        {
            post(() -> s_delegate.didInitialize());
        }
    }

    public static void onStop(Activity activity)
    {
    }

    public static void onDestroy(Activity activity)
    {
        s_sessionStarted = false;
        s_cachedLocations.clear();
    }

    // An ad closes as soon as it shows, so none is on screen to take the back press.
    public static boolean onBackPressed()
    {
        return false;
    }

    public static void cacheInterstitial(String location)
    {
        post(() -> {
            if (!s_sessionStarted)
            {
                s_delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.SESSION_NOT_STARTED);
            }
            else if (s_delegate.shouldRequestInterstitial(location))
            {
                s_cachedLocations.add(location);
                s_delegate.didCacheInterstitial(location);
            }
        });
    }

    public static void showInterstitial(String location)
    {
        post(() -> {
            if (!s_sessionStarted)
            {
                s_delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.SESSION_NOT_STARTED);
            }
            else if (!s_cachedLocations.contains(location))
            {
                s_delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
            }
            else if (s_delegate.shouldDisplayInterstitial(location))
            {
                s_cachedLocations.remove(location);
                s_delegate.didDisplayInterstitial(location);
                s_delegate.didCloseInterstitial(location);
                s_delegate.didDismissInterstitial(location);
            }
        });
    }
}
