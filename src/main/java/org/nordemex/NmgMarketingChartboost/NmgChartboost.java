/*
 * Bridges the Chartboost SDK to native code for interstitial ads. Initialise runs on the UI
 * thread, starts the SDK with the app ID and signature, and installs a delegate. It then makes the
 * SDK's create and start calls and marks the SDK initialised. While that flag is set, activity
 * start, stop, back-pressed and destroy events are forwarded to the SDK. CacheInterstitial and
 * ShowInterstitial post their SDK calls to the UI thread, and the delegate turns cache, close,
 * click and load-failure callbacks into native calls keyed by location. After setup, SDK calls
 * hold the instance lock, and once destroy or Deinitialise clears the flag they are skipped.
 */
package org.nordemex.NmgMarketingChartboost;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgSystem;

public class NmgChartboost implements NmgActivityEventsReceiver
{
	private static final String TAG = "NmgChartboost";
	
	/**
	 * Host activity used for SDK calls and UI-thread posting; CacheInterstitial, ShowInterstitial
	 * and Deinitialise dereference it, so each needs a prior Initialise.
	 */
	private Activity m_hostActivity = null;
	/**
	 * Set only at the end of Initialise and cleared on destroy; event handlers and posted
	 * runnables read it to skip SDK calls outside that window.
	 */
	private boolean m_chartBoostInitialised = false;
	private ChartboostListener m_chartBoostDelegate = null;
	
	
	
	public void Initialise(final Activity hostActivity, final String chartboostAppId, final String chartboostAppSignature)
	{
		// Off the main thread the call re-posts itself to the UI thread and returns immediately,
		// before the SDK is started.
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			hostActivity.runOnUiThread(new Runnable(){ public void run() { Initialise(hostActivity, chartboostAppId, chartboostAppSignature); } });
		}
		else
		{
			m_hostActivity = hostActivity;
			// start (1), stop (2), destroy (64) and back pressed (128) events
			NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_DESTROY | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_BACK_PRESSED);

			// Create a Chartboost delegate
			m_chartBoostDelegate = new ChartboostListener();

			// Notify the beginning of the user session
			Chartboost.startWithAppId(hostActivity, chartboostAppId, chartboostAppSignature);
	
			// Set the Chartboost delegate
			Chartboost.setDelegate(m_chartBoostDelegate);
	
			// Initialize Chartboost.
			Chartboost.setShouldRequestInterstitialsInFirstSession(true);
			Chartboost.setShouldDisplayLoadingViewForMoreApps(true);
			Chartboost.setShouldPauseClickForConfirmation(false);
			// Ads hide the system UI only when NmgSystem's immersive-mode flag is set.
			Chartboost.setShouldHideSystemUI(NmgSystem.s_immersiveModeEnabled);
			// Makes the SDK's create and start calls for the current activity; later start and
			// stop events arrive through handleActivityEvents.
			Chartboost.onCreate(hostActivity);
			Chartboost.onStart(hostActivity);
			
			// The flag is set last, so event handlers and queued cache or show runnables skip the
			// SDK until all setup calls above have run.
			m_chartBoostInitialised = true;
			NmgDebug.i(TAG, "Chartboost initialised.");
		}
		
	}
	
	public void Deinitialise() {
		
		NmgActivityEventsBroadcast.UnregisterEventsListener(this);
		// The activity is captured because the field is nulled before the posted runnable runs;
		// the runnable re-checks the flag so onDestroy is not repeated after a destroy event has
		// already run it.
		final Activity hostActivity = m_hostActivity;
		m_hostActivity.runOnUiThread(new Runnable(){ public void run() { if (m_chartBoostInitialised) { synchronized(NmgChartboost.this) { Chartboost.onDestroy(hostActivity); m_chartBoostInitialised = false;} } } } );
		m_hostActivity = null;
		m_chartBoostDelegate = null;
		
	}

	// Native method declarations
	public static native void InterstitialNew(String location);
	public static native void InterstitialFinished(String location, int reason);
	public static native void InterstitialDismiss(String location);
	private static native void onNativeInit(Class<?> cls);

	public boolean handleActivityEvents(int eventId, Activity activity, Intent intent, Bundle bundle)
	{
		// Returns true only when a start, stop or destroy event reached an initialised SDK;
		// back-pressed returns false even when forwarded, and any other event returns false.
		switch(eventId)
		{
		case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START:
			NmgDebug.v(TAG, "onActivityStart");
			if (m_chartBoostInitialised) { synchronized(this) { Chartboost.onStart(m_hostActivity); } }
			else return false;
			break;
		case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP:
			NmgDebug.v(TAG, "onActivityStop");
			if (m_chartBoostInitialised) { synchronized(this) { Chartboost.onStop(m_hostActivity); } }
			else return false;
			break;
		case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_BACK_PRESSED:
			NmgDebug.v(TAG, "onActivityBackPressed");
			if(m_chartBoostInitialised) { synchronized(this){ Chartboost.onBackPressed();	} }
			return false;
		case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_DESTROY:
			NmgDebug.v(TAG, "onActivityDestroy");
			// Destroy clears the flag, so later events and cache or show requests are skipped
			// until Initialise runs again.
			if (m_chartBoostInitialised) { synchronized(this) { Chartboost.onDestroy(m_hostActivity); m_chartBoostInitialised = false;} }
			else return false;
			break;
		default:
			return false;
		}
		
		return true;
	}

	// *********************************************************************
	public void CacheInterstitial(final String location) {
		NmgDebug.d(TAG, "CacheInterstitial: "+location);
		// The flag is read when the runnable runs on the UI thread, not at call time; if the SDK
		// is not initialised then, the request is dropped with no native callback.
		m_hostActivity.runOnUiThread(new Runnable() { public void run() { if (m_chartBoostInitialised) { synchronized(NmgChartboost.this) { Chartboost.cacheInterstitial(location); } } } });
	}
	
	// *********************************************************************
	public void ShowInterstitial(final String location) {
		NmgDebug.d(TAG, "ShowInterstitial: "+location);
		// Same pattern as CacheInterstitial; the outcome reaches native code only through
		// ChartboostListener.
		m_hostActivity.runOnUiThread(new Runnable() { public void run() { if (m_chartBoostInitialised) { synchronized(NmgChartboost.this) { Chartboost.showInterstitial(location); } } } });

	}

	
	
	// Chartboost delegate
	class ChartboostListener extends ChartboostDelegate
	{
		@Override
		public boolean shouldRequestInterstitial(String location)
		{
			// Every interstitial request is allowed.
			return true;
		}

		@Override
		public void didCacheInterstitial(String location) {
			NmgDebug.v(TAG, "didCacheInterstitial: [location="+location+"]");
			NmgDebug.d(TAG, "Interstitial cached with location: " + location);
			// A cached interstitial is reported to native code as InterstitialNew for its
			// location.
			InterstitialNew(location);
		}
		
		@Override
		public void didDisplayInterstitial(String location) {
			// Display is only logged; native code hears nothing more until a close, click or load
			// failure.
			NmgDebug.v(TAG, "didDisplayInterstitial: [location="+location+"]");
		}
		
		@Override
		public boolean shouldDisplayInterstitial(String location)
		{
			NmgDebug.v(TAG, "shouldDisplayInterstitial: [location="+location+"]");
			NmgDebug.d(TAG, "Interstitial received");
			return true;
		}
		
		@Override
		public void didDismissInterstitial(String location) {
			NmgDebug.v(TAG, "didDismissInterstitial: [location="+location+"]");
			NmgDebug.d(TAG, "Interstitial Dismissed");
			
			
		}
		
		@Override
		public void didCloseInterstitial(String location) {
			NmgDebug.v(TAG, "didCloseInterstitial: [location="+location+"]");
			NmgDebug.d(TAG, "Interstitial Closed");
			// Close, click and load failure all end in InterstitialFinished and differ only in the
			// reason code: 6 here, 5 for a click, 2 for a load failure.
			InterstitialFinished(location, 6);

		}

		@Override
		public void didClickInterstitial(String location) {
			NmgDebug.v(TAG, "didClickInterstitial: [location="+location+"]");
			NmgDebug.d(TAG, "Interstitial Closed");
			InterstitialFinished(location, 5);
		}
		
		@Override
		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
			NmgDebug.v(TAG, "didFailToLoadInterstitial: [location="+location+"]");
			NmgDebug.d(TAG, "Interstitial failed to load with location: " + location);
			// The error detail is not forwarded; native code sees only the location and reason 2.
			InterstitialFinished(location, 2);
		}
		
		@Override
		public void didInitialize() {
			NmgDebug.v(TAG, "didInitialize");
		}
		
		/**
		 * The more-apps callbacks from here on only log, and both should-methods return true, so
		 * every request and display is allowed.
		 */
		public void didFailToLoadMoreApps(CBError.CBImpressionError error) {
			NmgDebug.v(TAG, "didFailToLoadMoreApps");
		}
		
		@Override
		public void didFailToRecordClick(String uri, CBError.CBClickError error) {
			NmgDebug.v(TAG, "didFailToRecordClick");
		}
		
		public void didDisplayMoreApps() {
			NmgDebug.v(TAG, "didDisplayMoreApps");
		}
		
		public void didClickMoreApps() {
			NmgDebug.v(TAG, "didClickMoreApps");
		}
		
		public void didCloseMoreApps() {
			NmgDebug.v(TAG, "didCloseMoreApps");
		}
		
		public void didDismissMoreApps() {
			NmgDebug.v(TAG, "didDismissMoreApps");
		}
		
		public void didCacheMoreApps() {
			NmgDebug.v(TAG, "didCacheMoreApps");
		}
		
		public boolean shouldDisplayMoreApps() {
			NmgDebug.v(TAG, "shouldDisplayMoreApps");
			return true;
		}

		public boolean shouldRequestMoreApps() {
			NmgDebug.v(TAG, "shouldRequestMoreApps");
			return true;
		}
	}

	static { onNativeInit(NmgChartboost.class); }
}
