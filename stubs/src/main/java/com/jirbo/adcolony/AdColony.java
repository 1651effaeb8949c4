// Stand-in for the AdColony SDK (com.jirbo.adcolony): keeps the configured zones and reports each one
// available to the availability listeners; a shown ad of a configured zone starts and finishes at
// once. No video plays and no network is reached.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdColony
{
    private static final List<String> s_zoneIds = new ArrayList<>();
    private static final List<AdColonyAdAvailabilityListener> s_availabilityListeners = new ArrayList<>();

    static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds)
    {
        s_zoneIds.clear();
        s_zoneIds.addAll(Arrays.asList(zoneIds));
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener)
    {
        s_availabilityListeners.add(listener);
        for (String zoneId : s_zoneIds)
        {
            post(() -> {
                if (s_availabilityListeners.contains(listener))
                {
                    listener.onAdColonyAdAvailabilityChange(true, zoneId);
                }
            });
        }
    }

    public static void removeAdAvailabilityListener(AdColonyAdAvailabilityListener listener)
    {
        s_availabilityListeners.remove(listener);
    }

    // Rewards would come from a V4VC zone; the stand-in has none (see isZoneV4VC).
    public static void addV4VCListener(AdColonyV4VCListener listener)
    {
    }

    // Nothing plays, so there is nothing to pause or resume.
    public static void pause()
    {
    }

    public static void resume(Activity activity)
    {
    }

    // Whether a zone rewards its viewers is set on AdColony's side; the stand-in's zones are plain.
    public static boolean isZoneV4VC(String zoneId)
    {
        return false;
    }

    static boolean isConfigured(String zoneId)
    {
        return s_zoneIds.contains(zoneId);
    }
}
