/*
 * Bridges native code to the Adjust analytics SDK. StartSession configures and starts the SDK once
 * on the UI thread. LogEvent turns a token, a JSON argument string and an optional revenue into a
 * tracked event, and OpenUrl forwards a deep link. Those calls share m_hostActivity and
 * m_sessionStarted, so StartSession has to run first. Native methods receive the device identifier
 * from success callbacks and learn when the session is active.
 */
package org.nordemex.NmgAnalyticsAdjust;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.nordemex.NmgSystem.NmgDebug;

public class NmgAdjust
{
	// Native functions
	//
	private native static void onNativeInit(Class<?> jc);
	/**
	 * Receives the identifier carried by each successful event or session tracking response.
	 */
	public native static void SetAdid(String adid);
	/**
	 * Called once per successful start, only after Adjust.onCreate has returned without throwing.
	 */
	public native static void SetSessionActive();
	
	/**
	 * Static so EndSession unregisters the same instance StartSession registered; each successful
	 * start replaces it.
	 */
	static Callbacks callbacks;
	
	private Activity m_hostActivity = null;
	/**
	 * Set only on the UI thread inside StartSession, and cleared by a runnable that EndSession
	 * posts, so a repeat start never creates the SDK twice.
	 */
	private boolean m_sessionStarted = false;
	
	private static final String TAG = "NmgAdjust";
	
	public void StartSession(final Activity activity, final String appToken, final String appUrl, final boolean sandBox, final boolean debugLog)
	{
		// Off the UI thread the call re-posts itself and returns at once, so the start happens
		// later and any failure is only logged there, never thrown to the caller.
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					StartSession(activity, appToken, appUrl, sandBox, debugLog);
				}
			});
			
			return;
		}
		
		// The host is replaced even when the session is already running; a repeat call changes
		// nothing else.
		m_hostActivity = activity;

		try
		{		
			if (!m_sessionStarted)
			{
				String environment = sandBox ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
				AdjustConfig config = new AdjustConfig(activity, appToken, environment);
				// Adjust app secret (placeholder values)
				config.setAppSecret( 0L, 0L, 0L, 0L, 0L );
				// VERBOSE logs everything, while ASSERT is the highest level and so hides nearly
				// all SDK output.
				if (debugLog) {
					config.setLogLevel(LogLevel.VERBOSE);
				} else {
					config.setLogLevel(LogLevel.ASSERT);
				}
				config.setEventBufferingEnabled( false );
				config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
					@Override
					public void onAttributionChanged(AdjustAttribution attribution) {
						NmgDebug.d(TAG, "attribution: " + attribution.toString());
					}
				});
				config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
					@Override
					public void onFinishedEventTrackingSucceeded(AdjustEventSuccess eventSuccessResponseData) {
						NmgDebug.d(TAG, "success event tracking: " + eventSuccessResponseData.toString());
						NmgAdjust.SetAdid(eventSuccessResponseData.adid);
					}
				});
				config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
					@Override
					public void onFinishedEventTrackingFailed(AdjustEventFailure eventFailureResponseData) {
						NmgDebug.d(TAG, "failed event tracking: " + eventFailureResponseData.toString());
					}
				});
				config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
					@Override
					public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessResponseData) {
						NmgDebug.d(TAG, "success session tracking: " + sessionSuccessResponseData.toString());
						NmgAdjust.SetAdid(sessionSuccessResponseData.adid);
					}
				});
				config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
					@Override
					public void onFinishedSessionTrackingFailed(AdjustSessionFailure sessionFailureResponseData) {
						NmgDebug.d(TAG, "failed session tracking: " + sessionFailureResponseData.toString());
					}
				});
				
				// The flag and SetSessionActive come after onCreate, so if creation throws the
				// flag stays false and a later StartSession tries again.
				Adjust.onCreate(config);
				m_sessionStarted = true;
				NmgAdjust.SetSessionActive();

				Adjust.setEnabled(true);
				
				// The registered callbacks only see later lifecycle changes, so the SDK is told of
				// the current resume directly below.
				NmgAdjust.callbacks = new Callbacks();
				activity.getApplication().registerActivityLifecycleCallbacks(NmgAdjust.callbacks);
				Adjust.onResume();
	        
				NmgDebug.i(TAG, "NmgAdjust initialised.");
			}
		}
		catch (Exception e) {
			NmgDebug.e( TAG, "Failed to initialise Adjust.", e);
		}
	}

	public void EndSession()
	{
		if (m_sessionStarted)
		{
			// Unregistered here, so a later StartSession's callbacks are the only ones.
			m_hostActivity.getApplication().unregisterActivityLifecycleCallbacks(NmgAdjust.callbacks);
			// The flag is cleared asynchronously, while m_hostActivity is nulled at once below, so
			// LogEvent stops sending immediately.
			m_hostActivity.runOnUiThread( new Runnable() {
				@Override
				public void run()
				{
					try {
						// The flag is cleared on the UI thread. LogEvent already drops events once
						// the host is released below.
						m_sessionStarted = false;
					}
					catch (Exception e) {
						NmgDebug.e( TAG, "Failed to end Adjust session.", e);
					}		
				}
			} );
		}
		
		m_hostActivity = null;
	}
	
	/**
	 * An empty eventArgsJSON means no callback parameters and an empty currency means no revenue,
	 * e.g. ("tok", "", 0.99, "") sends a bare event.
	 */
	public void LogEvent(final String eventToken, final String eventArgsJSON, final double revenue, final String currency)
	{
		NmgDebug.d(TAG, "LogEvent: " + eventToken);
		
		// Events logged before the session starts, or after EndSession, are dropped, not queued.
		if (!m_sessionStarted || m_hostActivity == null)
		{
			NmgDebug.w(TAG, "Skipped event logging. Session was not started.");
			return;
		}
	    
		JSONObject jsonArgs = null;
		try {
	        // Malformed JSON only logs a warning and leaves jsonArgs null, so the event is still
	        // sent without parameters.
	        if (eventArgsJSON.length() > 0)
	            jsonArgs = new JSONObject(eventArgsJSON);
	    } 
		catch (JSONException e) {
			NmgDebug.w(TAG, "Failed to create JSON event arguments.", e);
	    }
		
		final JSONObject runnableJsonArgs = jsonArgs;
		
		m_hostActivity.runOnUiThread( new Runnable() {
		@Override
		public void run()
		{
			try {
				AdjustEvent event = new AdjustEvent(eventToken);
				
				if (runnableJsonArgs != null) {
					NmgDebug.v(TAG, "ADJUST_EVENT" + runnableJsonArgs.toString());
					Iterator<String> iter = runnableJsonArgs.keys();
					
					while (iter.hasNext()) {
						String key = iter.next();
						try {
							// Each value is added in string form, so {"level":3} gives parameter
							// level with value "3"; a key that fails is skipped and the rest still
							// go.
							event.addCallbackParameter(key, runnableJsonArgs.getString(key));
						} catch (JSONException e) {
							NmgDebug.e( TAG, "MapObjectFromJSONObject: Failed getting object " + key + " from object", e );
						}
					}
				}
				
				// Revenue is attached only with a currency, so a revenue of 0.99 with an empty
				// currency is dropped.
				if (currency.length() > 0) {
					event.setRevenue(revenue, currency);
				}
				Adjust.trackEvent(event);
			}
			catch (Exception e) {
				NmgDebug.e( TAG, "Failed to register event.", e);
			}
		}
		});
	}
	
	public void OpenUrl(final String url)
	{
		NmgDebug.d(TAG, "OpenUrl \"" + url + "\"");
		
		m_hostActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// The host activity serves as the context the SDK needs to read the link.
					Adjust.appWillOpenUrl(Uri.parse(url), m_hostActivity);
				}
				catch (Exception e) {
					NmgDebug.e( TAG, "Failed to open URL", e );
				}
			}
		});
	}

	/**
	 * Forwards resume and pause of every activity in the application to the SDK; the other
	 * lifecycle events are ignored.
	 */
	protected static class Callbacks implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityResumed(Activity activity) {
			Adjust.onResume();
		}

		@Override
		public void onActivityPaused(Activity activity) {
			Adjust.onPause();
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity,
				Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}
	};
	
	static {

			// Hands the class to native code as soon as it loads, before any instance exists.
			NmgAdjust.onNativeInit(NmgAdjust.class);
	}
}
