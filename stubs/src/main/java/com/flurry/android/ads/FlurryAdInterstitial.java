// Stand-in for Flurry's interstitial ad (com.flurry.android.ads): a fetch for a named ad space is
// ready at once; displaying a ready ad renders, displays and closes it through the listener. A
// fetch without an ad space, or a display before a fetch, reports an error. No network is reached.
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class FlurryAdInterstitial
{
    private final String m_adSpace;
    private FlurryAdInterstitialListener m_listener;
    private boolean m_ready = false;

    public FlurryAdInterstitial(Context context, String adSpace)
    {
        m_adSpace = adSpace;
    }

    public void setListener(FlurryAdInterstitialListener listener)
    {
        m_listener = listener;
    }

    // Targeting only narrows which ads a server picks; the stand-in has one kind.
    public void setTargeting(FlurryAdTargeting targeting)
    {
    }

    private void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (m_listener != null)
            {
                runnable.run();
            }
        });
    }

    public void fetchAd()
    {
        post(() -> {
            if (m_adSpace == null || m_adSpace.isEmpty())
            {
                m_listener.onError(this, FlurryAdErrorType.FETCH, 0);
                return;
            }
            m_ready = true;
            m_listener.onFetched(this);
        });
    }

    public boolean isReady()
    {
        return m_ready;
    }

    public void displayAd()
    {
        post(() -> {
            if (!m_ready)
            {
                m_listener.onError(this, FlurryAdErrorType.RENDER, 0);
                return;
            }
            // The ad renders, displays and closes in one main-thread task here, and onClicked,
            // onAppExit and onVideoCompleted never fire, while a real interstitial stays on screen
            // until the user closes it.
            m_ready = false;
            m_listener.onRendered(this);
            m_listener.onDisplay(this);
            m_listener.onClose(this);
        });
    }

    public void destroy()
    {
        m_listener = null;
        m_ready = false;
    }
}
