/*
 * Connects the Tapjoy offer wall and reports its events to native code. Initialise stores the
 * activity, builds the two listeners, subscribes to pause and resume events and then starts the
 * Tapjoy connection on the UI thread. A successful connection attaches the view listener and calls
 * native SetInitialised. ShowOffers records the caller's offer ID in a static field, and the view
 * listener returns that ID through ViewClosedCallback when the offer view closes. Activity pause
 * and resume are passed on to Tapjoy until Deinitialise unsubscribes.
 */
package org.nordemex.NmgMarketingOfferWall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyOffersNotifier;
import com.tapjoy.TapjoyViewNotifier;

import java.util.Hashtable;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgMarketplace;
import org.nordemex.NmgSystem.NmgPopupView;

public class NmgOfferWallTapJoy implements NmgActivityEventsReceiver
{
	private static final String TAG = "NmgOfferWallTapJoy";

	private static native void onNativeInit(Class self);
	static
	{
		// The native hookup runs at class load. s_currentOfferID starts at -1, which means no
		// offer has been shown yet.
		onNativeInit(NmgOfferWallTapJoy.class);
		s_currentOfferID = -1;
	}
	
	/**
	 * Receives the s_currentOfferID of the last ShowOffers call, or -1 if none has run.
	 */
	public static native void ViewClosedCallback(int offerID);
	/**
	 * Called only from connectSuccess, so a failed connection never reaches it.
	 */
	public static native void SetInitialised();

	private Activity m_hostActivity = null;
	private OfferWallTapJoyConnectionListener m_connectionListener = null;
	/**
	 * Static, so every instance shares it; the latest ShowOffers call overwrites it.
	 */
	private static int s_currentOfferID = -1;
	private OfferWallTapViewListener m_viewListener = null;

	public void Deinitialise(Activity hostActivity)
	{
		// Unsubscribing stops pause and resume from reaching Tapjoy after the listeners and
		// activity are dropped.
		NmgActivityEventsBroadcast.UnregisterEventsListener(this);
		m_viewListener = null;
		m_connectionListener = null;
		m_hostActivity = null;
	}
	
	public void Initialise(Activity hostActivity, final String appID, final String appSecret)
	{
		m_hostActivity = hostActivity;
		m_connectionListener = new OfferWallTapJoyConnectionListener();
		m_viewListener = new OfferWallTapViewListener();
		// Only pause and resume are requested, which matches the two cases handleActivityEvents
		// handles.
		NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESUME);
		
		m_hostActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Tapjoy logging turns on only when NmgDebug allows verbose output for this
					// TAG.
					TapjoyLog.enableLogging(NmgDebug.isLoggable(TAG, Log.VERBOSE));
					TapjoyConnect.enableLogging(NmgDebug.isLoggable(TAG, Log.VERBOSE));
					Hashtable<String, String> connectFlags = new Hashtable<String, String>();
					// Off Google Play the connection is made with disable_advertising_id_check set
					// to "true"; on Google Play the flag table stays empty.
					if ( NmgMarketplace.GetCurrentProvider() != NmgMarketplace.MarketProvider.MARKET_GOOGLE_PLAY )
					{
						connectFlags.put("disable_advertising_id_check", "true");
					}
					
					// The connection is asynchronous, and its outcome arrives in
					// m_connectionListener. Any exception thrown here is logged and not passed on,
					// so Initialise returns without reporting it.
					TapjoyConnect.requestTapjoyConnect(hostActivity.getApplicationContext(), appID, appSecret, connectFlags, m_connectionListener);
				}
				catch ( Exception e )
				{
					NmgDebug.e(TAG, "Failed initialising Tapjoy.", e);
				}
			}
		});
	}

	/**
	 * Needs Initialise to have run first, because m_hostActivity is used here.
	 */
	public void SetUserID(final String userID)
	{
		NmgDebug.d(TAG, "SetUserID: " + userID);
		
		m_hostActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					TapjoyConnect.getTapjoyConnectInstance().setUserID(userID);
				}
				catch ( Exception e )
				{
					NmgDebug.e(TAG, "Failed setUserID Tapjoy.", e);
				}
			}
		});
	}

	/**
	 * Needs Initialise first for the same reason. offerID is stored only once showOffers has been
	 * called on the UI thread.
	 */
	public void ShowOffers(int offerID)
	{
		NmgDebug.d(TAG, "ShowOffers");
		
		m_hostActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				TapjoyConnect.getTapjoyConnectInstance().showOffers(new TapjoyOffersNotifier()
				{
					@Override
					public void getOffersResponse()
					{
						NmgDebug.v(TAG, "Got offers response");
					}
					
					@Override
					public void getOffersResponseFailed(String errorMessage)
					{
						NmgDebug.w(TAG, "Offers response failed: " + errorMessage);
						// The failure popup shows Tapjoy's error message with the platform's OK
						// text as its button label.
						String defaultText = m_hostActivity.getString(android.R.string.ok);
						NmgPopupView.displayPopupView(m_hostActivity, "TapJoy", errorMessage, defaultText, "", "");
					}
				});
				// For example, ShowOffers(7) followed by closing the view calls
				// ViewClosedCallback(7).
				s_currentOfferID = offerID;
			}
		});
	}
	
	/**
	 * An inner class, so it can reach the outer static field and natives. It is attached only
	 * after the connection succeeds.
	 */
	class OfferWallTapViewListener implements TapjoyViewNotifier
	{
		private static final String TAG = "NmgOfferWallTapJoy.OfferWallTapViewListener";
	 
		@Override
		public void viewDidClose(int viewType)
		{
			NmgDebug.v(TAG, "viewDidClose: [viewType" + viewType + "]");
			// The viewType is logged only; any close reports the stored offer ID.
			ViewClosedCallback(s_currentOfferID);
		}
	 
		@Override
		public void viewDidOpen(int viewType)
		{
			NmgDebug.v(TAG, "viewDidOpen: [viewType" + viewType + "]");
		}
	 
		@Override
		public void viewWillClose(int viewType)
		{
			NmgDebug.v(TAG, "viewWillClose: [viewType" + viewType + "]");
		}
	 
		@Override
		public void viewWillOpen(int viewType)
		{
			NmgDebug.v(TAG, "viewWillOpen: [viewType" + viewType + "]");
		}
	}

	
	class OfferWallTapJoyConnectionListener implements TapjoyConnectNotifier
	{
		private static final String TAG = "NmgOfferWallTapJoy.OfferWallTapJoyConnectionListener";
 
		@Override
		public void connectFail()
		{
			NmgDebug.v(TAG, "connectFail");
			// A failure is only logged; SetInitialised is not called and the view listener is not
			// attached.
			NmgDebug.e(TAG, "TapJoy initialisation failed.");
		}
 
		@Override
		public void connectSuccess()
		{
			NmgDebug.v(TAG, "connectSuccess");
		    // Attaching here means view events begin only once Tapjoy is connected.
		    TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(m_viewListener);
		    SetInitialised();
			NmgDebug.i(TAG, "TapJoy initialised.");
		}
	}

	/**
	 * Exceptions from Tapjoy are logged and swallowed for each event.
	 */
	@Override
	public boolean handleActivityEvents(int eventID, Activity activity, Intent intent, Bundle bundle)
	{
		switch ( eventID )
		{
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE:
			{
				NmgDebug.v(TAG, "onActivityPause");
				try
				{
					TapjoyConnect.getTapjoyConnectInstance().appPause();
				}
				catch ( Exception e )
				{
					NmgDebug.e(TAG, "Failed informing TapJoy of application pause.", e);
				}
				break;
			}
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESUME:
			{
				NmgDebug.v(TAG, "onActivityResume");
				try
				{
					TapjoyConnect.getTapjoyConnectInstance().appResume();
				}
				catch ( Exception e )
				{
					NmgDebug.e(TAG, "Failed informing TapJoy of application resume.", e);
				}
				break;
			}
		}
		
		// Returns false for every event, whether or not it was handled.
		return false;
	}
}
