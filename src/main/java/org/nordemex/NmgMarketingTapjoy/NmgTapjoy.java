package org.nordemex.NmgMarketingTapjoy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.TJViewListener;
import com.tapjoy.Tapjoy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgMarketplace;

/**
 * Bridges the Tapjoy SDK to native code. It forwards connection, placement and currency events
 * through the static native callbacks, and relays activity start and stop to Tapjoy.
 */
public class NmgTapjoy implements NmgActivityEventsReceiver {

  //
  // Constants
  //
  private static final String TAG = "NmgTapjoy";

  //
  // Members
  //
  private Activity                                m_hostActivity        = null; //!< Activity.
  private TapJoyConnectionListener                m_connectionListener  = null; //!< Connection events listener.
  private TapjoyViewListener                      m_viewListener        = null; //!< View events listener.
  private TapjoyPlacementListener                 m_placementListener   = null; //!< Placement events listener.
  private TapjoyVideoListener                     m_videoListener       = null; //!< Video events listener.
  private TapjoyEarnedCurrencyListener            m_earnedListener      = null; //!< Earned Currency events listener.
  private Map<String, TJPlacement>                m_cachedLocations     = null; //!< Cached locations.

  static
  {
    // Runs once when the class is loaded, so native code holds the class before any native
    // callback below fires.
    onNativeInit(NmgTapjoy.class);
  }

  //
  //! Initialise Tapjoy.
  //!
  //! @param hostActivity Host activity.
  //! @param appId        Tapjoy SDK key.
  //!
  public void Initialise(final Activity hostActivity, final String appId)
  {
    // Off the main thread the call is re-posted to the UI thread and returns at once, so only the
    // host activity is set when the caller gets control back. Calls made then post behind the
    // setup.
    if (Looper.getMainLooper().getThread() != Thread.currentThread())
    {
      m_hostActivity = hostActivity;
      hostActivity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          Initialise(hostActivity, appId);
        }
      });

      return;
    }

    // Store activity
    m_hostActivity = hostActivity;
    // A new map on every Initialise drops placements cached by an earlier call.
    m_cachedLocations = Collections.synchronizedMap(new HashMap<String, TJPlacement>());

    // Setup listeners
    m_connectionListener = new TapJoyConnectionListener();
    m_viewListener = new TapjoyViewListener();
    m_placementListener = new TapjoyPlacementListener();
    m_videoListener = new TapjoyVideoListener();
    m_earnedListener = new TapjoyEarnedCurrencyListener();

    // Register to activity events
    NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP);

    // Any exception from connect is only logged. SetInitialised is then never called, so native
    // code gets no initialised signal.
    try
    {
      // Prepare options
      Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();

      // Disable advertising ID check for all marketplace providers but Google Play
      if (org.nordemex.NmgSystem.NmgMarketplace.GetCurrentProvider() != NmgMarketplace.MarketProvider.MARKET_GOOGLE_PLAY)
      {
        // The advertising ID check stays enabled only when the current marketplace provider is Google Play.
        connectFlags.put("TJC_OPTION_DISABLE_ADVERTISING_ID_CHECK", "true");
      }

      // Setup debug flags
      if (org.nordemex.NmgSystem.NmgDebug.isLoggable(TAG, Log.VERBOSE))
      {
        connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
      }
      else
      {
        connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "false");
      }

      // Connect to Tapjoy servers
      Tapjoy.connect(hostActivity.getApplicationContext(), appId, connectFlags, m_connectionListener);

      // Uses the same verbosity test as the logging option, so SDK debug output and logging switch
      // together.
      Tapjoy.setDebugEnabled(org.nordemex.NmgSystem.NmgDebug.isLoggable(TAG, Log.VERBOSE));
    }
    catch (Exception e)
    {
      org.nordemex.NmgSystem.NmgDebug.e(TAG, "Failed initialising Tapjoy.", e);
    }
  }

  //
  //! Set user id.
  //!
  //! @param userid user ID.
  //!
  public void SetUserID(final String userid)
  {
    org.nordemex.NmgSystem.NmgDebug.d(TAG, "SetUserID: " + userid);

    // Requires an earlier Initialise, because m_hostActivity is dereferenced here on the calling
    // thread.
    m_hostActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          Tapjoy.setUserID(userid);
        }
        catch (Exception e)
        {
          org.nordemex.NmgSystem.NmgDebug.e(TAG, "Failed setUserID Tapjoy.", e);
        }
      }
    });
  }

  //
  //! Release library content.
  //
  public void Deinitialise()
  {
    // Remove activity listener
    NmgActivityEventsBroadcast.UnregisterEventsListener(this);

    // Dispose available offers
    if (m_cachedLocations != null)
    {
      // Only drops the references; the cached placements get no other teardown.
      m_cachedLocations.clear();
      m_cachedLocations = null;
    }

    // Release listeners
    m_viewListener = null;
    m_connectionListener = null;
    m_placementListener = null;
    m_videoListener = null;
    m_earnedListener = null;
    m_hostActivity = null;
  }

  //
  //! Request content for a placement location and cache the placement.
  //
  public void RequestContent(final String location)
  {
    org.nordemex.NmgSystem.NmgDebug.d(TAG, "ShowOffers");

    m_hostActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // Nothing is requested once Deinitialise has run.
        if (m_cachedLocations == null)
        {
          return;
        }
        // Each request builds a new placement. The put below replaces any earlier one for the same
        // location, so ShowContent only sees the latest.
        TJPlacement placement = new TJPlacement(m_hostActivity, location, m_placementListener);
        placement.requestContent();
        m_cachedLocations.put(location, placement);
      }
    });
  }

  //
  //! Show the cached content of a placement location.
  //
  public void ShowContent(final String location)
  {
    org.nordemex.NmgSystem.NmgDebug.d(TAG, "ShowContent");

    // The lookup runs on the calling thread, on a synchronized map. A missing or not-ready
    // placement, or no map yet while a re-posted Initialise is pending, only logs a warning and
    // sends nothing to native code.
    final TJPlacement cachedPlacement = m_cachedLocations != null ? m_cachedLocations.get(location) : null;

    if (cachedPlacement != null && cachedPlacement.isContentReady())
    {
      m_hostActivity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          cachedPlacement.showContent();
        }
      });
    }
    else
    {
      org.nordemex.NmgSystem.NmgDebug.w(TAG, "Failed to display content, not displayable.");
    }
  }

  //
  //! Receive events from the OS.
  //!
  //! @param event_id   Event Id.
  //! @param activity   Host activity.
  //! @param intent     Intent.
  //! @param parameters Parameters. Meaning is based upon the event Id.
  //! @return           Flag identification whether or not to pass the event forward through the chain.
  //!
  @Override
  public boolean handleActivityEvents(int event_id, Activity activity, Intent intent, Bundle parameters)
  {
    // Event ids other than 1 (start) and 2 (stop) are ignored.
    switch (event_id)
    {
      // Activity start
    case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START:
      Tapjoy.onActivityStart(activity);
      break;

      // Activity stop
    case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP:
      Tapjoy.onActivityStop(activity);
      break;
    }

    // Returns false for every event id.
    return false;
  }

  //
  //! Define callback to Setup the class pointer in the jni code when the library is loaded.
  //!
  //! @param klass Class pointer.
  //!
  private static native void onNativeInit(Class<?> klass);

  //! Define callback to Set Tapjoy as Initialised in C++ Side
  public static native void SetInitialised();

  //! Define callback to signal C++-side of new interstitial opportunity availability.
  public static native void InterstitialNew(final String locationID);

  //! Define callback to signal C++-side of interstitial finished event.
  public static native void InterstitialFinished(final String locationID, final int resultCode);

  //! Define callback to signal C++-side of interstitial dismiss event.
  public static native void InterstitialDismiss(final String locationID);

  //! Define callback to signal C++-side of earned currency.
  public static native void EarnedCurrency(final String currencyName, final int amount);

  //
  //! Listener class to implement events required for Tapjoy initialisation.
  //
  class TapJoyConnectionListener implements TJConnectListener
  {
    //
    // Constants
    //
    private static final String     TAG   = "NmgTapjoy.TapJoyConnectionListener";

    //! Called when the connect call succeeds.
    @Override
    public void onConnectSuccess()
    {
      org.nordemex.NmgSystem.NmgDebug.v(TAG, "onConnectSuccess");

      // Register for Tapjoy callbacks
      Tapjoy.setTapjoyViewListener(m_viewListener);
      // Listeners are attached only after a successful connect, so these events cannot arrive
      // before then.
      Tapjoy.setVideoListener(m_videoListener);
      Tapjoy.setEarnedCurrencyListener(m_earnedListener);

      // Reached only on success. onConnectFailure below logs and sends nothing to native code.
      SetInitialised();
      org.nordemex.NmgSystem.NmgDebug.i(TAG, "Tapjoy initialised.");
    }

    //! Called when the connect call fails.
    @Override
    public void onConnectFailure()
    {
      org.nordemex.NmgSystem.NmgDebug.v(TAG, "onConnectFailure");
      org.nordemex.NmgSystem.NmgDebug.e(TAG, "Tapjoy initialisation failed.");
    }
  }

  //
  //! Listener class to implement events required for Tapjoy View notification.
  //
  class TapjoyViewListener implements TJViewListener
  {
    //
    // Constants
    //
    private static final String     TAG         = "NmgTapjoy.TapjoyViewListener";

    //! Called when the view will launch
    @Override
    public void onViewWillOpen(int viewType)
    {
      org.nordemex.NmgSystem.NmgDebug.v(TAG, "onViewWillOpen: [viewType" + viewType + "]");
    }

    //! called when the view did launch
    @Override
    public void onViewDidOpen(int viewType)
    {
      org.nordemex.NmgSystem.NmgDebug.v(TAG, "onViewDidOpen: [viewType" + viewType + "]");
    }

    //! called immediately prior to a Tapjoy view closing
    @Override
    public void onViewWillClose(int viewType)
    {
      org.nordemex.NmgSystem.NmgDebug.v(TAG, "onViewWillClose: [viewType" + viewType + "]");
    }

    //! called immediately after a Tapjoy view closes
    @Override
    public void onViewDidClose(int viewType)
    {
      org.nordemex.NmgSystem.NmgDebug.v(TAG, "onViewDidClose: [viewType" + viewType + "]");
    }
  }

  //
  //! Listener class to implement events required for Tapjoy Placement notification.
  //
  class TapjoyPlacementListener implements TJPlacementListener
  {
    //
    // Constants
    //
    private static final String     TAG         = "NmgTapjoy.TapjoyPlacementListener";

    //! Called when the content request succeeds
    @Override
    public void onRequestSuccess(TJPlacement placement)
    {
      org.nordemex.NmgSystem.NmgDebug.v(TAG, "onRequestSuccess: [placement " + placement.getName() + "]");

      if (!placement.isContentAvailable())
      {
        // A successful request with no content reports the same code 2 as a failed request. Native
        // code gets a finished event either way.
        InterstitialFinished(placement.getName(), 2);
      }
    }

    //! Called when the content request fails
    @Override
    public void onRequestFailure(TJPlacement placement, TJError error)
    {
      org.nordemex.NmgSystem.NmgDebug.v(TAG, "onRequestFailure: [placement " + placement.getName() + "]");

      // Every failed request reports code 2, whatever the TJError holds.
      InterstitialFinished(placement.getName(), 2);
    }

    //! called when content is ready for placement
    @Override
    public void onContentReady(TJPlacement placement)
    {
      org.nordemex.NmgSystem.NmgDebug.v(TAG, "onContentReady: [placement " + placement.getName() + "]");

      // The only path that tells native code a placement can be shown. ShowContent also checks
      // isContentReady before showing.
      InterstitialNew(placement.getName());
    }

    //!called when showing content
    @Override
    public void onContentShow(TJPlacement placement)
    {
      org.nordemex.NmgSystem.NmgDebug.v(TAG, "onContentShow: [placement " + placement.getName() + "]");
    }

    //! called when content is dismissed
    @Override
    public void onContentDismiss(TJPlacement placement)
    {
      org.nordemex.NmgSystem.NmgDebug.v(TAG, "onContentDismiss: [placement " + placement.getName() + "]");

      // A dismissal reports code 6, unlike the code 2 used when no content is available.
      InterstitialFinished(placement.getName(), 6);
    }

    //! called on purchase request.
    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId)
    {
      // Purchase requests are only logged, not forwarded to native code.
      org.nordemex.NmgSystem.NmgDebug.v(TAG, "onPurchaseRequest: [placement " + placement.getName() + "]");
    }

    //! Called when a TJPlacement requests a reward
    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity)
    {
      // Reward requests are only logged. Currency reaches native code only through
      // TapjoyEarnedCurrencyListener.
      org.nordemex.NmgSystem.NmgDebug.v(TAG, "onRewardRequest: [placement " + placement.getName() + "]");
    }
  }

  /**
   * Video events are only logged; none reach native code.
   */
  class TapjoyVideoListener implements TJVideoListener
  {
    //
    // Constants
    //
    private static final String     TAG         = "NmgTapjoy.TapjoyVideoListener";

    // Callbacks for video playback.
    @Override
    public void onVideoStart()
    {
      org.nordemex.NmgSystem.NmgDebug.v(TAG, "onVideoStart");
    }

    //called when the video completes.
    @Override
    public void onVideoComplete()
    {
      org.nordemex.NmgSystem.NmgDebug.v(TAG, "onVideoComplete");
    }

    //called during video error.
    @Override
    public void onVideoError(int statusCode)
    {
      org.nordemex.NmgSystem.NmgDebug.v(TAG, "onVideoError: [statusCode" + statusCode + "]");
    }
  }

  //
  //! Listener class to implement events required for Tapjoy Earned Currency notification.
  //
  class TapjoyEarnedCurrencyListener implements TJEarnedCurrencyListener
  {
    //
    // Constants
    //
    private static final String     TAG         = "NmgTapjoy.TapjoyEarnedCurrencyListener";

    //! callback when the user earns currency.
    @Override
    public void onEarnedCurrency(String currencyName, int amount)
    {
      org.nordemex.NmgSystem.NmgDebug.v(TAG, "onEarnedCurrency: [currencyName " + currencyName + " amount " + amount + "]");

      // Passes the currency name and amount through unchanged.
      EarnedCurrency(currencyName, amount);
    }
  }
}
