// Stand-in for Playhaven's placement (com.playhaven.android): once Playhaven is configured, a
// preload for a named placement loads its content; otherwise it fails. The content is sized for
// phones: it fills the screen, or on a screen 600 dp wide or more it shows in a window. A placement
// travels in the full-screen activity's result, as on a device.
package com.playhaven.android;

import android.content.Context;

import java.io.Serializable;

public class Placement implements Serializable
{
    private final String m_placementTag;
    private transient PlacementListener m_listener;
    private boolean m_displayable = false;
    private boolean m_fullscreenCompatible = true;

    public Placement(String placementTag)
    {
        m_placementTag = placementTag;
    }

    public String getPlacementTag()
    {
        return m_placementTag;
    }

    public void setListener(PlacementListener listener)
    {
        m_listener = listener;
    }

    public PlacementListener getListener()
    {
        return m_listener;
    }

    public void preload(Context context)
    {
        PlayHaven.post(() -> {
            if (!PlayHaven.isConfigured() || m_placementTag == null || m_placementTag.isEmpty())
            {
                m_listener.contentFailed(this, new PlayHavenException("No content for placement " + m_placementTag));
                return;
            }
            m_displayable = true;
            m_fullscreenCompatible = context.getResources().getConfiguration().smallestScreenWidthDp < 600;
            m_listener.contentLoaded(this);
        });
    }

    public boolean isDisplayable()
    {
        return m_displayable;
    }

    public boolean isFullscreenCompatible()
    {
        return m_fullscreenCompatible;
    }
}
