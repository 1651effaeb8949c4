// Stand-in for AdColony's ad (com.jirbo.adcolony): showing an ad of a configured zone reports its
// start, then a finished attempt that was shown; any other zone finishes unshown.
package com.jirbo.adcolony;

public abstract class AdColonyAd
{
    private final String m_zoneId;
    private AdColonyAdListener m_listener;
    private boolean m_shown = false;

    AdColonyAd(String zoneId)
    {
        m_zoneId = zoneId;
    }

    public AdColonyAd withListener(AdColonyAdListener listener)
    {
        m_listener = listener;
        return this;
    }

    public void show()
    {
        AdColony.post(() -> {
            if (AdColony.isConfigured(m_zoneId))
            {
                m_listener.onAdColonyAdStarted(this);
                m_shown = true;
            }
            m_listener.onAdColonyAdAttemptFinished(this);
        });
    }

    public boolean shown()
    {
        return m_shown;
    }
}
