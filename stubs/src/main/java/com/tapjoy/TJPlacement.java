// Stand-in for Tapjoy's placement (com.tapjoy): after a connect, a content request for a named
// placement succeeds with content that is ready; showing it shows and dismisses it at once. A
// request before a connect, or without a name, fails.
package com.tapjoy;

import android.content.Context;

public class TJPlacement
{
    private static final int VIEW_TYPE_FULLSCREEN = 1;

    private final String m_name;
    private final TJPlacementListener m_listener;
    private boolean m_contentReady = false;

    public TJPlacement(Context context, String name, TJPlacementListener listener)
    {
        m_name = name;
        m_listener = listener;
    }

    public String getName()
    {
        return m_name;
    }

    public void requestContent()
    {
        // No content is fetched: Tapjoy's request goes to its server, while here the outcome
        // depends only on the connect flag and the name.
        Tapjoy.post(() -> {
            if (!Tapjoy.isConnected())
            {
                m_listener.onRequestFailure(this, new TJError(0, "Tapjoy is not connected"));
            }
            else if (m_name == null || m_name.isEmpty())
            {
                m_listener.onRequestFailure(this, new TJError(0, "No placement name"));
            }
            else
            {
                m_contentReady = true;
                m_listener.onRequestSuccess(this);
                m_listener.onContentReady(this);
            }
        });
    }

    public boolean isContentAvailable()
    {
        return m_contentReady;
    }

    public boolean isContentReady()
    {
        return m_contentReady;
    }

    public void showContent()
    {
        Tapjoy.post(() -> {
            if (!m_contentReady)
            {
                return;
            }
            m_contentReady = false;
            Tapjoy.viewOpened(VIEW_TYPE_FULLSCREEN);
            m_listener.onContentShow(this);
            Tapjoy.viewClosed(VIEW_TYPE_FULLSCREEN);
            m_listener.onContentDismiss(this);
        });
    }
}
