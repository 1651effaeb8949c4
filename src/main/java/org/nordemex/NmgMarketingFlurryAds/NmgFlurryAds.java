package org.nordemex.NmgMarketingFlurryAds;

import android.app.Activity;
import android.os.Looper;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.flurry.android.ads.FlurryAdTargeting;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.nordemex.NmgSystem.NmgDebug;

/**
 * Flurry Ad network implementation.
 * 
 */
public class NmgFlurryAds
{
	static final private String TAG = "NmgFlurryAds";
	private Activity m_hostActivity = null;
	private FlurryAdTargeting m_adTargeting = null;
	
	/**
	 * onNativeInit is itself native, so the native library must already be loaded when this class
	 * is first initialised; otherwise class initialisation fails with UnsatisfiedLinkError.
	 */
	static 
	{
		// ensure class can call static functions when native library is loaded
		onNativeInit(NmgFlurryAds.class);
	}
	/** Map containing all cached interstitial locations registered for this session. */
	static private Map<String, FlurryAdInterstitial> s_cachedInterstitials = new HashMap<String, FlurryAdInterstitial>();

			
	/**
	 * Initialises the Flurry ads system
	 * 
	 * @param activity Current activity
	 */
	public void Initialise(Activity activity)
	{
		// Initialise must run before the other calls: FetchAd and DisplayAd use m_hostActivity to
		// reach the UI thread, and every fetched interstitial is given m_adTargeting.
		m_hostActivity = activity;
		m_adTargeting = new FlurryAdTargeting();

		// notify wrapper that we have initialised successfully
		SetInitialised();
		NmgDebug.i(TAG, "FlurryAds initialised");
	}

	/**
	 *  Destroys all preloaded interstitials and clears the cached interstitial list.
	 */
	public void Deinitialise()
	{
		// The map is static, so this destroys interstitials fetched through any instance. The
		// finally block clears the fields even when destroy throws.
		try 
		{
			synchronized (s_cachedInterstitials)
			{
				Iterator<Map.Entry<String, FlurryAdInterstitial>> iterator = s_cachedInterstitials.entrySet().iterator();
				while (iterator.hasNext())
				{
					Map.Entry<String, FlurryAdInterstitial> entry = iterator.next();
					FlurryAdInterstitial value = entry.getValue();
					// prevent dangling references to this listener
					if (value != null)
					{
						value.setListener(null);
						value.destroy();
					}
				}
				// Cleared once after the loop; removing entries inside the loop would need
				// iterator.remove to avoid ConcurrentModificationException.
				s_cachedInterstitials.clear();
			}
		} catch (Exception e) {
			NmgDebug.e(TAG, "Exception occured attempting to deinitialise.", e);
		} finally {
			m_hostActivity = null;
			m_adTargeting = null;
		}
	}

	/**
	 * Displays the cached interstitial with a given ad space name.
	 * (If the interstitial is cached based on flurry ad space name).
	 * 
	 * @param adSpace The ad space name the interstitial was cached at.
	 */
	public void DisplayAd(final String adSpace)
	{
		// ensure this is called from the UI thread
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			Runnable rn = new Runnable()
			{
				public void run() 
				{
					// retry on UI thread
					DisplayAd(adSpace);
				}
			};
			// Needs m_hostActivity. Before Initialise or after Deinitialise this throws
			// NullPointerException to the caller, since it is outside the try.
			m_hostActivity.runOnUiThread(rn);
			// Returns before the ad is shown; the display happens later on the UI thread.
			return;
		}
		else
		{
			NmgDebug.d(TAG, "DisplayAd: " + adSpace);
			try {
				FlurryAdInterstitial interstitial = null;
				// The lock covers only the lookup; displayAd runs outside it.
				synchronized(s_cachedInterstitials) 
				{
					// Fetch the interstitial using the ad space name matching the term passed in
					interstitial = s_cachedInterstitials.get(adSpace);
				}
				// An unknown ad space is only logged; no native callback is raised.
				if (interstitial != null)
				{
					// Display the ad
					interstitial.displayAd();
				}
				else
				{
					// No ad found with that ad space name in the cache
					NmgDebug.w(TAG, "Ad (" + adSpace + ") not found in the map!");
				}
			} catch (Exception e) {
				NmgDebug.e(TAG, "Exception occured attempting to display ad.", e);
			}
		}
	}

	/**
	 * Pre-loads an interstitial with the given ad space name.
	 * Caches the interstitial and stores the ad space name alongside it.
	 * 
	 * @param adSpace The ad space name to store the interstitial at.
	 */
	public void FetchAd(final String adSpace)
	{
		// ensure this is called from the UI thread
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			Runnable rn = new Runnable()
			{
				public void run() 
				{
					// retry on UI thread
					FetchAd(adSpace);
				}
			};
			m_hostActivity.runOnUiThread(rn);
			return;
		}
		else
		{
			NmgDebug.d(TAG, "FetchAd: " + adSpace);
			try {
				FlurryAdInterstitial interstitial = null;
				synchronized(s_cachedInterstitials) 
				{
					interstitial = s_cachedInterstitials.get(adSpace);
				}
				// Clean up old ad
				if (interstitial != null)
				{
					// A second FetchAd for the same ad space replaces and destroys the earlier
					// interstitial.
					interstitial.destroy();
				} 
				// Generate new interstitial
				interstitial = new FlurryAdInterstitial(m_hostActivity, adSpace);
				// A new listener per fetch, so the click and video flags start false for every
				// interstitial.
				interstitial.setListener(new NmgFlurryInterstitialAdListener(adSpace));
				interstitial.setTargeting(m_adTargeting);
				// Store interstitial in cache
				synchronized(s_cachedInterstitials) 
				{
					// Stored before fetchAd so that a callback raised by the fetch, such as
					// onError, finds and removes this entry.
					s_cachedInterstitials.put(adSpace, interstitial);
				}
				// Fetch the ad
				interstitial.fetchAd();
			} catch (Exception e) {
				NmgDebug.e(TAG, "Exception occured attempting to fetch ad: " + adSpace, e);
				return;
			}
		}
	}

	/** Check whether a particular ad isReady */
	public boolean IsAdReady(String adSpace)
	{
		// Runs on the calling thread. Returns false when the ad space is unknown, the ad is not
		// ready, or the lookup throws.
		try {
			FlurryAdInterstitial interstitial = null;
			synchronized(s_cachedInterstitials) 
			{
				interstitial = s_cachedInterstitials.get(adSpace);
			}
			// Find interstitial under that ad space name in cache
			if (interstitial != null)
			{
				// Return that interstitial's readiness 
				return interstitial.isReady();
			}
		} catch (Exception e) {
			NmgDebug.e(TAG, "Exception occured attempting to determine ad readiness: " + adSpace, e);
		}
		return false;
	}

	/** Store user cookie data, this allows targeting to be set up */
	public void SetUserCookies(String[] keys, String[] values)
	{
		// values must be at least as long as keys; otherwise the index exception is caught and no
		// cookies are set. A repeated key keeps its last value. With null keys an empty map is
		// passed.
		try {
			Map<String, String> cookies = new HashMap<String, String>();
			NmgDebug.d(TAG, "SetUserCookies: " + cookies);
			if (keys != null) 
			{
				for (int ii = 0; ii < keys.length; ++ii)
				{
					String key = keys[ii];
					String value = values[ii];
					NmgDebug.v(TAG, "- " + key + ": " + value);
					cookies.put(key, value);
				}
			}

			// Before Initialise or after Deinitialise the cookies are dropped.
			if (m_adTargeting != null) 
			{
				// Let's set the user cookies in the Flurry system
				m_adTargeting.setUserCookies(cookies);
			}
		} catch (Exception e) {
			NmgDebug.e(TAG, "Exception occured attempting to set user cookie data.", e);
		}
	}

	/** Interstitial listener for Flurry callbacks, establishing its own reference using the ad space name */
	private class NmgFlurryInterstitialAdListener implements FlurryAdInterstitialListener 
	{
		/**
		 * Shadows the outer TAG so listener logs carry their own tag.
		 */
		final private String TAG = "NmgFlurryInterstitialAdListener";
		private String m_adSpace;
		private boolean m_videoWatched = false;
		private boolean m_adClicked = false;

		NmgFlurryInterstitialAdListener(String adSpace)
		{
			m_adSpace = adSpace;
		}

		/**
		 * Interstitial ad fetched.
		 * 
		 * @param interstitial the interstitial being fetched
		 */
		@Override
		public void onFetched(FlurryAdInterstitial interstitial)
		{
			NmgDebug.v(TAG, "onFetched [m_adSpace=" + m_adSpace + "]");
			NmgDebug.i(TAG, "Interstitial cached with location: " + m_adSpace);
			InterstitialNew(m_adSpace);
		}

		/**
		 * Ad rendered callback
		 */
		@Override
		public void onRendered(FlurryAdInterstitial interstitial)
		{
			NmgDebug.v(TAG, "onRendered [m_adSpace=" + m_adSpace + "]");
		}

		/**
		 * Ad display callback
		 */
		@Override
		public void onDisplay(FlurryAdInterstitial interstitial)
		{
			NmgDebug.v(TAG, "onDisplay [m_adSpace=" + m_adSpace + "]");
		}

		/**
		 * Ad interstitial close callback
		 */
		@Override
		public void onClose(FlurryAdInterstitial interstitial)
		{
			// The order sets priority. A completed video reports 7 even if the ad was also
			// clicked, a click without completion reports 5, and neither reports 6.
			NmgDebug.v(TAG, "onClose [m_adSpace=" + m_adSpace + ", m_videoWatched=" + m_videoWatched + ", m_adClicked=" + m_adClicked + "]");
			// Ad closed, signalling that ad has finished
			// Work out which result is appropriate.
			if (m_videoWatched) 
			{
				// Video watch complete then close flag confirms this ad was finished
				InterstitialFinished(m_adSpace, 7);
				m_videoWatched = false;
			} 
			else if (m_adClicked)
			{
				InterstitialFinished(m_adSpace, 5);
				m_adClicked = false;
			}
			else
			{
				// User closed an ad manually before video completed
				InterstitialFinished(m_adSpace, 6);
			}
		}

		/**
		 * Ad interstitial application exit callback
		 */
		@Override
		public void onAppExit(FlurryAdInterstitial interstitial)
		{
			NmgDebug.v(TAG, "onApplicationExit [m_adSpace=" + m_adSpace + "]");
			// Ignoring this event and acting upon successive onClose callback.
		}

		/**
		 * Ad interstitial click callback
		 */
		@Override
		public void onClicked(FlurryAdInterstitial interstitial)
		{
			NmgDebug.v(TAG, "onAdClicked [m_adSpace=" + m_adSpace + "]");
			// Set a flag indicating successful ad view before onClose callback
			m_adClicked = true;
		}

		/**
		 * Ad interstitial video complete callback
		 */
		@Override
		public void onVideoCompleted(FlurryAdInterstitial interstitial)
		{
			NmgDebug.v(TAG, "onVideoCompleted [m_adSpace=" + m_adSpace + "]");
			// Set a flag indicating a successful ad view before onClose callback
			m_videoWatched = true;
		}

		/**
		 * Ad interstitial error callback
		 */
		@Override
		public void onError(FlurryAdInterstitial interstitial, FlurryAdErrorType errorType, int errorCode)
		{
			// Every error removes and destroys whatever interstitial is cached under this ad
			// space, so IsAdReady then returns false and DisplayAd only logs.
			NmgDebug.i(TAG, "onError [m_adSpace=" + m_adSpace + ", errorType: " + errorType + ", errorCode: " + errorCode + "]");
			// An error has occured, indicate with failure result
			FlurryAdInterstitial cachedInterstitial = null;
			synchronized(s_cachedInterstitials) 
			{
				// Remove old reference
				cachedInterstitial = s_cachedInterstitials.remove(m_adSpace);
			}
			// prevent memory leaking when errors occur
			if (cachedInterstitial != null)
			{
				cachedInterstitial.destroy();
			}
			// All error types report the same result, 2.
			if (errorType == FlurryAdErrorType.FETCH)
			{
				// Could not create prerequisite ad request
				InterstitialFinished(m_adSpace, 2);
			}
			else if (errorType == FlurryAdErrorType.RENDER)
			{
				// Error occured in rendering of an already fetched ad
				InterstitialFinished(m_adSpace, 2);
			}
			else
			{
				// Any other error type is reported the same way
				InterstitialFinished(m_adSpace, 2);
			}
		}
	}


	/**
	 * Implemented in the native library. The results passed here are 2 on any error, 5 after a
	 * click, 6 on a close with no click or completed video, and 7 after a completed video.
	 */
	public static native void InterstitialDismiss(String adSpace);
	public static native void InterstitialNew(String adSpace);
	public static native void InterstitialFinished(String adSpace, int result);
	public static native void SetInitialised();
	private static native void onNativeInit(Class<?> theClass);
}
