// Stand-in for the Tapjoy SDK (com.tapjoy, placement API): connecting with an SDK key succeeds; a
// placement's content request makes it ready, and showing it opens and closes its view at once.
// No network is reached.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class Tapjoy
{
    private static boolean s_connected = false;
    private static TJViewListener s_viewListener;
    private static TJEarnedCurrencyListener s_earnedCurrencyListener;

    static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static boolean isConnected()
    {
        return s_connected;
    }

    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> connectFlags, TJConnectListener listener)
    {
        // Connection is decided here from the key alone, before any callback runs, whereas
        // Tapjoy's connect reaches its server and learns the outcome later; only a null or empty
        // key fails.
        s_connected = sdkKey != null && !sdkKey.isEmpty();
        post(() -> {
            if (s_connected)
            {
                listener.onConnectSuccess();
            }
            else
            {
                listener.onConnectFailure();
            }
        });
        return true;
    }

    /**
     * Empty here; Tapjoy's setDebugEnabled turns on its debug logging.
     */
    public static void setDebugEnabled(boolean enabled)
    {
    }

    // The user id names the user to Tapjoy's server, which the stand-in has not.
    public static void setUserID(String userId)
    {
    }

    // Session tracking is the server's.
    public static void onActivityStart(Activity activity)
    {
    }

    public static void onActivityStop(Activity activity)
    {
    }

    public static void setTapjoyViewListener(TJViewListener listener)
    {
        s_viewListener = listener;
    }

    // No video plays.
    public static void setVideoListener(TJVideoListener listener)
    {
    }

    public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener)
    {
        s_earnedCurrencyListener = listener;
    }

    /**
     * Stand-in only: Tapjoy's server reporting that the user earned currency (an offer completed
     * outside the app). The SDK hands it to the earned-currency listener. Nothing in the app calls
     * it; a test does.
     */
    public static void earnCurrency(String currencyName, int amount)
    {
        post(() -> {
            if (s_connected && s_earnedCurrencyListener != null)
            {
                s_earnedCurrencyListener.onEarnedCurrency(currencyName, amount);
            }
        });
    }

    static void viewOpened(int viewType)
    {
        if (s_viewListener != null)
        {
            s_viewListener.onViewWillOpen(viewType);
            s_viewListener.onViewDidOpen(viewType);
        }
    }

    static void viewClosed(int viewType)
    {
        if (s_viewListener != null)
        {
            s_viewListener.onViewWillClose(viewType);
            s_viewListener.onViewDidClose(viewType);
        }
    }
}
