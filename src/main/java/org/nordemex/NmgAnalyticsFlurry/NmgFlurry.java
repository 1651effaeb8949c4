/*
 * Wraps the Flurry analytics agent in static methods for native callers. Each entry point checks
 * the thread, and if it is not the main thread it re-posts itself to the activity's UI thread and
 * returns, so agent calls run on the UI thread. StartSession configures and initialises the agent
 * once per process, tracked by s_initialised, and then opens a session. LogEvent sends nothing
 * until that flag is set, and agent calls are serialised on the class lock.
 */
package org.nordemex.NmgAnalyticsFlurry;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.nordemex.NmgSystem.NmgDebug;

// This class "defines" the access to the flurry library
public class NmgFlurry
{
	private static final String TAG = "NmgFlurry";
	
	/**
	 * Set true only after FlurryAgent.init returns and never reset, so later StartSession calls
	 * skip configuration and only open a session.
	 */
	private static boolean	s_initialised = false;

	// Implemented natively, invoked when the class loads
	private static native void onNativeInit(Class<?> cls); 
	
	static
	{
		Log.i(TAG, "Native Init");
		onNativeInit(NmgFlurry.class);
	}
	
	public static void StartSession(final Activity activity, final String key)
	{
		if(Looper.getMainLooper().getThread() != Thread.currentThread()) 
		{
			  activity.runOnUiThread(new Runnable() { 
			    public void run() {
			    	StartSession(activity, key);
			    } 
			  }); 

			  return; 
		}
		
		NmgDebug.d(TAG, "StartSession");
		
		NmgDebug.v(TAG, "Release Version: " + FlurryAgent.getReleaseVersion());
		
		try
		{
            synchronized (NmgFlurry.class)
            {
                if( !s_initialised )
                {
                    FlurryAgent.setCaptureUncaughtExceptions(true);
                    // The three logging switches follow whether NmgDebug allows verbose output for
                    // this tag; otherwise the agent logs errors only.
                    FlurryAgent.setLogEnabled(NmgDebug.isLoggable(TAG, Log.VERBOSE));
                    FlurryAgent.setLogEvents(NmgDebug.isLoggable(TAG, Log.VERBOSE));
                    FlurryAgent.setLogLevel((NmgDebug.isLoggable(TAG, Log.VERBOSE)) ? Log.VERBOSE : Log.ERROR);
                    // With 10000 ms, a session restarted within ten seconds of ending continues
                    // the previous one instead of counting as new.
                    FlurryAgent.setContinueSessionMillis(10000);

                    FlurryAgent.init(activity, key);
                    s_initialised = true;
                }
                
                FlurryAgent.onStartSession(activity);
                NmgDebug.i(TAG, "Session started.");
            }
		}
		catch (Exception e) 
		{
			NmgDebug.e(TAG, "Failed to start Flurry session.", e);
		}
	}
	
	public static void EndSession(final Activity activity)
	{
		if(Looper.getMainLooper().getThread() != Thread.currentThread()) 
		{
			  activity.runOnUiThread(new Runnable() { 
			    public void run() {
			    	EndSession(activity);
			    } 
			  }); 

			  return; 
		}
		
		NmgDebug.d(TAG, "EndSession");

		try
		{
		    synchronized (NmgFlurry.class)
		    {
		        FlurryAgent.onEndSession(activity);                
		    }
		    NmgDebug.i(TAG, "Session ended.");
		}
		catch (Exception e) 
		{
			NmgDebug.e(TAG, "Failed to end Flurry session.", e);
		}
	}
	
	public static void LogEvent(final Activity activity, final String name, final String[] paramName, final String[] paramValue)
	{
		if(Looper.getMainLooper().getThread() != Thread.currentThread()) 
		{
			activity.runOnUiThread(new Runnable() 
			{ 	    
				public void run() 
				{
					LogEvent(activity, name, paramName, paramValue);
				} 
			}); 

			return; 
		}
		
		NmgDebug.d(TAG, "LogEvent: " + name);
		
		if( !s_initialised )
		{
			NmgDebug.w(TAG, "Skipped event logging. Flurry was not initialised.");
			return;
		}
		
		// Parameters are paired by index, so paramValue needs at least as many entries as
		// paramName: names {"a","b"} with values {"1","2"} give {a=1, b=2}. A null paramName sends
		// an empty map, and a repeated name keeps its last value.
		Map<String, String> map = new HashMap<String, String>();
		if( paramName != null )
		{
			for(int i = 0; i < paramName.length; ++i)
			{
				map.put(paramName[i], paramValue[i]);
			}
		}

		try
		{
            synchronized (NmgFlurry.class)
            {
                FlurryAgent.logEvent(name, map);
            }
		}
		catch (Exception e) 
		{
			NmgDebug.e(TAG, "Failed to log Flurry event.", e);
		}
	}
}
