// Stand-in for Tapjoy's legacy SDK (com.tapjoy, TapjoyConnect API): connecting with an app id and
// a secret key succeeds; after that the offer wall opens and closes at once, and before it the
// offers fail. No network is reached.
package com.tapjoy;

import android.content.Context;

import java.util.Hashtable;

public class TapjoyConnect
{
    private static final int VIEW_TYPE_OFFER_WALL = 0;
    private static TapjoyConnect s_instance;

    private boolean m_connected = false;
    private TapjoyViewNotifier m_viewNotifier;

    public static void requestTapjoyConnect(Context context, String appId, String secretKey, Hashtable<String, String> connectFlags, TapjoyConnectNotifier notifier)
    {
        s_instance = new TapjoyConnect();
        // Success here rests only on both strings being non-empty, whereas Tapjoy's legacy connect
        // checks them with its server.
        s_instance.m_connected = appId != null && !appId.isEmpty() && secretKey != null && !secretKey.isEmpty();
        final boolean connected = s_instance.m_connected;
        Tapjoy.post(() -> {
            if (connected)
            {
                notifier.connectSuccess();
            }
            else
            {
                notifier.connectFail();
            }
        });
    }

    public static TapjoyConnect getTapjoyConnectInstance()
    {
        return s_instance;
    }

    /**
     * Empty here; Tapjoy's enableLogging turns on its logging.
     */
    public static void enableLogging(boolean enable)
    {
    }

    // The user id names the user to Tapjoy's server, which the stand-in has not.
    public void setUserID(String userId)
    {
    }

    public void setTapjoyViewNotifier(TapjoyViewNotifier notifier)
    {
        m_viewNotifier = notifier;
    }

    public void showOffers(TapjoyOffersNotifier notifier)
    {
        Tapjoy.post(() -> {
            if (!m_connected)
            {
                notifier.getOffersResponseFailed("Tapjoy is not connected");
                return;
            }
            notifier.getOffersResponse();
            if (m_viewNotifier != null)
            {
                m_viewNotifier.viewWillOpen(VIEW_TYPE_OFFER_WALL);
                m_viewNotifier.viewDidOpen(VIEW_TYPE_OFFER_WALL);
                m_viewNotifier.viewWillClose(VIEW_TYPE_OFFER_WALL);
                m_viewNotifier.viewDidClose(VIEW_TYPE_OFFER_WALL);
            }
        });
    }

    // Session tracking is the server's.
    public void appPause()
    {
    }

    public void appResume()
    {
    }
}
