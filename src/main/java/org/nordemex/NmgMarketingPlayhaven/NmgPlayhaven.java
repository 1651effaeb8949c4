package org.nordemex.NmgMarketingPlayhaven;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.playhaven.android.Placement;
import com.playhaven.android.PlacementListener;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.data.Reward;
import com.playhaven.android.req.OpenRequest;
import com.playhaven.android.req.RequestListener;
import com.playhaven.android.view.FullScreen;
import com.playhaven.android.view.PlayHavenListener;
import com.playhaven.android.view.PlayHavenView;
import com.playhaven.android.view.Windowed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgMarketplace;
import org.nordemex.NmgSystem.NmgMarketplaceGooglePlay;

/**
 * Playhaven cross-promotion network implementation.
 * 
 */

public class NmgPlayhaven implements PlacementListener, NmgActivityEventsReceiver 
{
	static final private String TAG = "NmgPlayhaven";

	private Activity m_hostActivity = null;
	/**
	 * Null until Initialise runs on the UI thread, and again after Deinitialise. ContentRequest
	 * and ShowInterstitial use it inside a try, so calls made then are logged as failures.
	 */
	private Map<String, Placement> m_cachedLocations = null;
	private Windowed m_currentWindowedDialog = null;

	static 
	{
		// ensure class can call static functions when native library is loaded
		onNativeInit(NmgPlayhaven.class);
	}

		
	/**
	 * Off the UI thread this re-posts itself and returns at once. SetInitialised is sent only
	 * later, from a successful OpenRequest response.
	 */
	public void Initialise(Activity activity, String token, String secret) 
	{
		// PH Initialisation has the potential to throw an exception.
		// Ensure this is not called from on the non-UI thread
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			Runnable rn = new Runnable()
			{
				public void run() 
				{
					// retry on UI thread
					Initialise(activity, token, secret);
				}
			};
			// Uses the parameter because m_hostActivity is not set until the re-posted call runs.
			activity.runOnUiThread(rn);
		}
		else
		{
			m_hostActivity = activity;

			m_currentWindowedDialog = null;
			// Calling Initialise again discards every cached placement.
			m_cachedLocations = new HashMap<String, Placement>();

			// register for activity result (32) and pause (4) events
			NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE);

			//
			// Initialise Playhaven
			// - Note, Google push notifications are optional.  
			// - The GCM app id is only passed when the current marketplace is Google Play
			//

			String GCM_SENDER_ID = null;
			try {
				// The Google Play GCM id is passed only when the provider is Google Play; otherwise the
				// sender id is null.
				PlayHaven.configure(activity, token, secret,
					NmgMarketplace.GetCurrentProvider() == NmgMarketplace.MarketProvider.MARKET_GOOGLE_PLAY
						? NmgMarketplaceGooglePlay.UnobfuscatedGcmAppId()
						: GCM_SENDER_ID);

				// Set the PlayHaven log level based on NMG level
				PlayHaven.setLogLevel(
						NmgDebug.isLoggable(TAG, Log.VERBOSE)
						? Log.VERBOSE
						: Log.ERROR);

				// Register the app
				OpenRequest request = new OpenRequest();
				// Only the success response calls SetInitialised. A failed response is just
				// logged, so the wrapper is never told that initialisation finished.
				request.setResponseHandler(
					new RequestListener() 
					{
						@Override
						public void handleResponse(Context context, String content)
						{
							// notify wrapper that we have initialised successfully
							SetInitialised();
							NmgDebug.i(TAG, "Playhaven initialised.");
						}

						public void handleResponse(Context context, PlayHavenException error) 
						{
							NmgDebug.e(TAG, "Playhaven initialisation failed. Invalid response.", error);
						}
					}); //setResponseHandler
				request.send(m_hostActivity); 
			} catch (Exception e) { 
				NmgDebug.e(TAG, "Initialise request failed.", e);
			} 
		}
	}

	public void Deinitialise() 
	{
		// Not moved to the UI thread. Runnables already posted by the other methods may still run
		// afterwards; they then fail inside their try blocks and are logged.
		NmgActivityEventsBroadcast.UnregisterEventsListener(this);
		if (m_cachedLocations != null)
		{
			m_cachedLocations.clear();
			m_cachedLocations = null;
		}
		m_currentWindowedDialog = null;
		m_hostActivity = null;
	}
	
	/**
	 * Returns true only for an activity result with request code 44546 and a non-null Intent;
	 * pause events and all other events return false.
	 */
	public boolean handleActivityEvents(int eventType, Activity activity, Intent intent, Bundle bundle) 
	{
		boolean eventHandled = false;

		switch (eventType) 
		{
			// 32 matches the event type registered in Initialise.
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT: // activity result
			{
				// bundle must be non-null for this event.
				final int requestCode = bundle.getInt("requestCode");
				final int resultCode = bundle.getInt("resultCode");

				NmgDebug.v(TAG, "onActivityResult [requestCode=" + requestCode + ", resultCode=" + resultCode + "]");

				// [NOTES]
				// This code handles the dismissal of full-screen placements started
				// for result with the Playhaven request code. The dismissal and reward
				// data is read from the extras of the result Intent.
				switch (requestCode)
				{
					// Must stay equal to the code passed to startActivityForResult in
					// ShowInterstitial.
					case 44546:	// request code used when starting every full-screen ad
						if (intent != null) 
						{
							// Extract payload from Intent first
							final Bundle resultBundle = intent.getExtras();
							final Bundle dataBundle = resultBundle.getBundle("data");
							final Placement placement = (Placement) resultBundle.get("placement");
							final PlayHavenView.DismissType dismissType = (PlayHavenView.DismissType) resultBundle.get("dismissType");
							
							NmgDebug.v(TAG, "Location: " + resultBundle.getString("placementTag") + ", dismissType: " + dismissType);

							// notify listener of pending ad finish/dismissal
							if (placement != null)
							{
								// RESULT_OK means the placement was dismissed. Any other code is
								// reported as a failure with the exception carried in the extras.
								if (resultCode == Activity.RESULT_OK)
								{
									contentDismissed(placement, dismissType, dataBundle);
								}
								else
								{
									contentFailed(placement, (PlayHavenException)resultBundle.get("exception"));
								}
							}
							
							// check for reward(s)
							if (dataBundle != null && dataBundle.getParcelableArrayList("data.reward") != null)
							{
								// Rewards are only logged; they are not forwarded to native code.
								List<Reward> rewards = dataBundle.getParcelableArrayList("data.reward");
								Reward reward;	
								for (Iterator<Reward> iter = rewards.iterator(); iter.hasNext();) 
								{
									reward = iter.next();
									NmgDebug.v(TAG, "Reward Collected: " + reward);
								}
							}
							// Counted as handled even when the extras held no placement.
							eventHandled = true;
						}
						break;
				}
				break;
			}

			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE: // activity pause
			{
				NmgDebug.v(TAG, "onActivityPause");
				// Only the windowed dialog is dismissed on pause; full-screen placements run in
				// their own activity.
				if (m_currentWindowedDialog != null && m_currentWindowedDialog.isShowing())
				{
					// dismiss floating windowed ad when app switched
					m_currentWindowedDialog.dismiss();
				}
				break;
			}
		}
		return eventHandled;
	}

	public void ContentRequest(final String location) 
	{
		// ensure this is called from the UI thread
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			Runnable rn = new Runnable()
			{
				public void run() 
				{
					// retry on UI thread
					ContentRequest(location);
				}
			};
			// Posted without m_hostActivity, which is null before a re-posted Initialise has run
			// and after Deinitialise.
			new Handler(Looper.getMainLooper()).post(rn);
		}
		else
		{
			NmgDebug.d(TAG, "ContentRequest: [location=" + location + "]");
			try {
				// A fresh placement replaces any cached one for the same location. If preload
				// throws, the cache keeps the old one.
				final Placement placement = new Placement(location);
				placement.setListener(this);
				// Initialise the placement
				placement.preload(m_hostActivity);
				// Put placement into cache
				m_cachedLocations.put(location, placement);
			} catch (Exception e) {
				NmgDebug.e(TAG, "Failed requesting Playhaven content.", e);
			}
		}
	}

	public void ShowInterstitial(final String location) 
	{
		// ensure this is called from the UI thread
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			Runnable rn = new Runnable()
			{
				public void run() 
				{
					// retry on UI thread
					ShowInterstitial(location);
				}
			};
			new Handler(Looper.getMainLooper()).post(rn);
		}
		else
		{
			NmgDebug.d(TAG, "ShowInterstitial: [location=" + location + "]");
			try {
				// Extract the Playhaven placement from cache
				final Placement cachedPlacement = m_cachedLocations.get(location);

				// Check content is available to display
				if (cachedPlacement != null
					&& cachedPlacement.isDisplayable()) 
				{
					// Full-screen content reports back through the activity result handled in
					// handleActivityEvents. Windowed content reports through the PlayHavenListener
					// below.
					if (cachedPlacement.isFullscreenCompatible()) 
					{
						NmgDebug.d(TAG, "Displaying full-screen placement.");
						// Start the activity using an Intent
						final Intent intent = FullScreen.createIntent(m_hostActivity, cachedPlacement.getPlacementTag(), 0);
						m_hostActivity.startActivityForResult(intent, 44546);
					} 
					else 
					{
						NmgDebug.d(TAG, "Displaying dialog placement.");
						// Each windowed show replaces this reference, so only the latest dialog is
						// dismissed on pause.
						m_currentWindowedDialog = new Windowed(m_hostActivity, cachedPlacement.getPlacementTag(), new PlayHavenListener() 
						{
							public void viewFailed(PlayHavenView view, PlayHavenException e) 
							{
								NmgDebug.v(TAG, "viewFailed");
								// getListener is this object, set in ContentRequest, so windowed
								// results reach the same contentFailed and contentDismissed as
								// full-screen ones.
								cachedPlacement.getListener().contentFailed(cachedPlacement, e);
							}

							public void viewDismissed(PlayHavenView view, PlayHavenView.DismissType dismiss, Bundle data) 
							{
								NmgDebug.v(TAG, "viewDismissed");
								cachedPlacement.getListener().contentDismissed(cachedPlacement, dismiss, data);
							}
						});
						// Present windowed ad inside dialog
						m_currentWindowedDialog.show();
					}
				}
				else
				{
					// An unknown or not yet loaded location is only logged; no native callback
					// follows.
					NmgDebug.w(TAG, "Failed to display interstitial. Content not displayable.");
				}
			} catch (Exception e) {
				NmgDebug.e(TAG, "Failed to display interstitial.", e);
			}
		}
	}

	public void contentLoaded(Placement placement)
	{
		NmgDebug.v(TAG, "contentLoaded: [placementTag=" + placement.getPlacementTag() + "]");
		InterstitialNew(placement.getPlacementTag());
	}

	public void contentFailed(Placement placement, PlayHavenException exception)
	{
		NmgDebug.v(TAG, "contentFailed: [placementTag=" + placement.getPlacementTag() + "]", exception);
		InterstitialFinished(placement.getPlacementTag(), 2);
	}

	public void contentDismissed(Placement placement, PlayHavenView.DismissType dismissType, Bundle data) 
	{
		NmgDebug.v(TAG, "contentDismissed: [placementTag=" + placement.getPlacementTag() + ", dismissType=" + dismissType + ", data=" + data + "]");
		// dismissType must not be null, because switching on a null enum throws
		// NullPointerException. SelfClose reports 2, the same as a failure. OptIn, Launch, Reward
		// and Purchase report 5. NoThanks and Emergency report 6. BackButton calls
		// InterstitialDismiss instead of InterstitialFinished.
		switch (dismissType) 
		{
			case SelfClose:		InterstitialFinished(placement.getPlacementTag(), 2);	break;
			case OptIn:		
			case Launch:		InterstitialFinished(placement.getPlacementTag(), 5);		break;
			case NoThanks:		
			case Emergency:		InterstitialFinished(placement.getPlacementTag(), 6);		break;
			case BackButton: 	InterstitialDismiss(placement.getPlacementTag());																break;
			case Reward:		InterstitialFinished(placement.getPlacementTag(), 5);		break;
			case Purchase:		InterstitialFinished(placement.getPlacementTag(), 5);		break;
			default:		NmgDebug.e(TAG, "Unknown dismiss type! " + dismissType); break;
		}
	}

	/**
	 * Implemented in the native library, which is reached through onNativeInit in the static
	 * block.
	 */
	public static native void InterstitialNew(String location);
	public static native void InterstitialFinished(String location, int result);
	public static native void InterstitialDismiss(String location);
	public static native void SetInitialised();
	private static native void onNativeInit(Class<?> theClass);
}
