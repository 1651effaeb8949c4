/*
 * Bridges the AdColony video-ad SDK to native code. Initialise configures the SDK on the UI thread
 * with the app and zone IDs. It registers for activity pause and resume so the SDK follows the
 * host, and installs one shared delegate that reports per-zone availability to native code. ShowAd
 * plays an ad in a zone, choosing a V4VC or plain video ad by asking the SDK about that zone, and
 * a per-call listener reports start and finish through the native callbacks. The static
 * initialiser binds the native methods when the class loads, and Deinitialise unregisters and
 * clears the shared state.
 */
package org.nordemex.NmgMarketingAdColony;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgSystem;

public class NmgAdColony implements NmgActivityEventsReceiver
{
	private static final String TAG = "NmgAdColony";
	
	/**
	 * Activity used for SDK configuration, resume and UI-thread posting; set in Initialise and
	 * cleared in Deinitialise.
	 */
	private Activity m_hostActivity = null;
	/**
	 * Gates event handling and ShowAd; it is set before the SDK is configured, so it is already
	 * true when configuration throws.
	 */
	private boolean m_initialised = false;
	
	// *************************************************************************
	public void Initialise(final Activity hostActivity, final String appID, final String[] zoneIDs)
	{
		// Off the main thread the call re-posts itself to the host activity's UI thread and
		// returns at once, so configuration is not done when the caller gets control back.
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			hostActivity.runOnUiThread(new Runnable(){ public void run() { Initialise(hostActivity, appID, zoneIDs); } });
		}
		else
		{
			m_hostActivity = hostActivity;
			m_initialised = true;
			
			// pause (4) and resume (8) events
			NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESUME);
			           
		    // ad colony
			m_adColonyDelegate = new NmgAdColonyAdAvailabilityListener();
		    // Any exception from configuration or listener registration is logged and swallowed,
		    // and native code then gets no SetInitialised call.
		    try {
		    	// Every provider in NmgMarketplace's table sells through the "google" store; Amazon,
		    	// AdColony's other store, has no provider there.
		    	String store = "google";
		    	
		    	// client options passed to AdColony: application version and store
				String clientOptions = "version:" + NmgSystem.GetApplicationVersion(m_hostActivity)
						+ ",store:" + store;
				
		    	
		    	// For application version 1.2 the options read "version:1.2,store:google".
		    	AdColony.configure(m_hostActivity, clientOptions, appID, zoneIDs);
		    	// One delegate object receives both the availability and the V4VC reward
		    	// callbacks.
		    	AdColony.addAdAvailabilityListener(m_adColonyDelegate);
		    	AdColony.addV4VCListener(m_adColonyDelegate);
		    	// Native code hears of readiness only after configure and both listener
		    	// registrations have returned without throwing.
		    	NmgAdColony.SetInitialised();
		    	NmgDebug.i(TAG, "AdColony initialised.");
		    }
		    catch (Exception e) {
		    	NmgDebug.e(TAG, "AdColony initialisation failed.", e);
		    }
		}
	}
	// *************************************************************************
	public void Deinitialise()
	{
		// Unregistering first stops further pause and resume events from reaching the SDK during
		// teardown.
		NmgActivityEventsBroadcast.UnregisterEventsListener(this);
		if (m_initialised)
		{
			// The delegate is copied to a local because the field is nulled below, before the
			// posted runnable runs.
			final NmgAdColonyAdAvailabilityListener delegate = m_adColonyDelegate;
			// Removal is posted to the UI thread, the thread on which Initialise added the
			// listener.
			m_hostActivity.runOnUiThread(new Runnable(){ public void run() { AdColony.removeAdAvailabilityListener(delegate);}});
		}
		m_initialised		= false;
		m_adColonyDelegate 	= null;
		m_hostActivity		= null;
	}
	// *************************************************************************
	@Override
	public boolean handleActivityEvents(int eventId, Activity activity, Intent intent, Bundle bundle) {
		// Before Initialise, or after Deinitialise, every event is ignored.
		if (m_initialised) {
			switch(eventId) {
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE: {
				NmgDebug.v(TAG, "onActivityPause");
				AdColony.pause();
				break;
			}
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESUME: {
				NmgDebug.v(TAG, "onActivityResume");
				AdColony.resume(m_hostActivity);
				break;
			}
			default:
				break;
			}
		}
		// Returns false in every case, whether or not the event reached the SDK.
		return false;
	}
	// *************************************************************************
	public void ShowAd(final String zoneID) {

		// Same UI-thread hop as Initialise; it dereferences m_hostActivity, so ShowAd needs a
		// prior Initialise.
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			m_hostActivity.runOnUiThread(new Runnable(){ public void run() { ShowAd(zoneID); } });
		}
		else if (m_initialised) {
			NmgDebug.d(TAG, "ShowAd: "+zoneID);
			// Each show gets a fresh listener bound to its zone, so its callbacks carry that zone
			// ID even when several zones are shown.
			NmgAdColonyAdListener adListener = new NmgAdColonyAdListener(zoneID);
			
		    // if zone is v4vc?
			if (AdColony.isZoneV4VC(zoneID)) {
				AdColonyV4VCAd adColonyV4VCAd = new AdColonyV4VCAd(zoneID);
				adColonyV4VCAd.withListener(adListener);
				adColonyV4VCAd.show();
			} else {
				AdColonyVideoAd adColonyAd = new AdColonyVideoAd(zoneID);
				adColonyAd.withListener(adListener);
				adColonyAd.show();
			}
		}
	}
	// *************************************************************************
	// Native method declarations
	// *************************************************************************
	public static native void InterstitialDidCache			(String zoneID);
	public static native void InterstitialDidFail			(String zoneID);
	public static native void InterstitialDidHide			(String zoneID);
	public static native void InterstitialDidShow			(String zoneID);
	public static native void InterstitialWasWatched		(String zoneID);
	/**
	 * Called from Initialise only after the SDK has been configured and both listeners added.
	 */
	public static native void SetInitialised				();
	// *************************************************************************
	// needed to bind native method definitions to extension method 
	private static native void onNativeInit(Class<?> cls);
	// *************************************************************************
	private class NmgAdColonyAdAvailabilityListener implements AdColonyAdAvailabilityListener, AdColonyV4VCListener
	{
	    private final static String TAG = "NmgAdColonyAdAvailabilityListener";
	    
	    /**
	     * An availability change for a zone maps to InterstitialDidCache when available is true
	     * and to InterstitialDidFail when it is false.
	     */
	    @Override
	    public void onAdColonyAdAvailabilityChange(boolean available, String zoneId)
	    {
			NmgDebug.v(TAG, "onAdColonyAdAvailabilityChange: [zoneId=" + zoneId + ", available=" + available + "]");
			if (available) {
				NmgAdColony.InterstitialDidCache(zoneId);
			}
			else {
				NmgAdColony.InterstitialDidFail(zoneId);
			}
	    }

		/**
		 * Rewards are only logged and never passed to native code; an unsuccessful reward is
		 * dropped without a log line.
		 */
		@Override
		public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
			if (reward.success()) {
				NmgDebug.v(TAG, "Received " + reward.amount() + "of currency " + reward.name());
			}
		}
	}
	// *************************************************************************
	private class NmgAdColonyAdListener implements AdColonyAdListener
	{
		private final static String TAG = "NmgAdColonyAdListener";
		
		/**
		 * Zone this listener was created for; the ad object passed to the callbacks is not used to
		 * identify the zone.
		 */
		private String m_zoneID;

		NmgAdColonyAdListener(String zoneID)
		{
			m_zoneID = zoneID;
		}
		
		// *********************************************************************
		@Override
		public void onAdColonyAdStarted(AdColonyAd ad)
		{
			NmgDebug.v(TAG, "onAdColonyAdStarted: [ad=" + ad + ", zoneId=" + m_zoneID + "]");
			// The start of playback is reported to native code as InterstitialDidShow.
			NmgAdColony.InterstitialDidShow(m_zoneID);
		}
		// *********************************************************************
		@Override
		public void onAdColonyAdAttemptFinished(AdColonyAd ad)
		{
			NmgDebug.v(TAG, "onAdColonyAdAttemptFinished: [ad=" + ad + ", zoneId=" + m_zoneID + ", shown=" + ad.shown() + "]");
	    	// Each finished attempt sends exactly one native call: InterstitialWasWatched if the
	    	// ad was shown, otherwise InterstitialDidHide, so an ad that never played still ends
	    	// with a hide callback.
	    	if (ad.shown()) {
	    		NmgAdColony.InterstitialWasWatched(m_zoneID);
	    	}
	    	else {
	    		NmgAdColony.InterstitialDidHide(m_zoneID);
	    	}
		}
	}
	// *************************************************************************
	// extension members
	// *************************************************************************
	public static NmgAdColonyAdAvailabilityListener m_adColonyDelegate = null;
	// *************************************************************************
	// extension initialisation
	// *************************************************************************
	static { onNativeInit(NmgAdColony.class); }
}
