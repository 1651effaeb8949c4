/*
 * Guesses whether the previous run ended in an out-of-memory kill by keeping lifecycle flags in
 * the activity's private preferences. Initialise reads the flags left by the last run, sets
 * appWasMemoryTerminated and resets the flags. It then registers a Callbacks instance that
 * rewrites the flags as the activity starts, stops or is destroyed, and when low memory is
 * reported. DidCrashOnLastLoadFromOOM returns the latest Initialise's verdict, and DeInitialise
 * unregisters that same Callbacks instance.
 */
package org.nordemex.NmgCrittercism;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.crittercism.app.Crittercism;

public class NmgMemoryTerminationCheck
{
	// Implemented natively, invoked when the class loads
	private static native void onNativeInit(Class<?> cls);

	private static final String TAG = "NmgMemoryTerminationCheck";

	// Keys for shared prefs
	static final String AppDidAbortKey = "AppDidAbort";
	static final String AppWasTerminatedKey = "AppWasTerminated";
	static final String AppWasBackgroundedKey = "AppWasBackgrounded";
	static final String ReceivedMemWarningKey = "MemWarning";
	static final String VersionCodeKey = "VersionCode";
	static final String OSVersionKey = "OSVersion";

	static
	{
		onNativeInit(NmgMemoryTerminationCheck.class);
	}

	// Backgrounded callback state
	static protected class Callbacks implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2
	{
        /**
         * Flags are written with commit, so each is stored synchronously before the callback
         * returns, because the process may later be killed with no further callback.
         */
        SharedPreferences m_prefs;
		/**
		 * Only events for this exact activity instance change flags; other activities of the
		 * application fail the identity checks below.
		 */
		Activity m_activity;

        public Callbacks(SharedPreferences _prefs, Activity _activity)
        {
            m_prefs = _prefs;
            m_activity = _activity;
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
		}

		@Override
		public void onActivityStarted(Activity activity)
        {
            if(activity == m_activity)
            {
                Log.i("Crittercism", "Started");
                // Returning to the foreground clears the backgrounded flag, so a later kill while
                // the activity is visible can still count as OOM.
                m_prefs.edit().putBoolean(AppWasBackgroundedKey, false).commit();
            }
		}

		@Override
		public void onActivityResumed(Activity activity)
        {
		}

		@Override
		public void onActivityPaused(Activity activity)
        {
		}

		@Override
		public void onActivityStopped(Activity activity)
        {
           if(activity == m_activity)
           {
                //save state to phone
                m_prefs.edit().putBoolean(AppWasBackgroundedKey, true).commit();
           }
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
		}
		
		@Override
		public void onActivityDestroyed(Activity activity)
        {
           if(activity == m_activity)
           {
                //save state to phone
                m_prefs.edit().putBoolean(AppWasTerminatedKey, true).commit();
            }
		}

		@Override
		public void onTrimMemory(int level) 
	    {
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig)
		{
		}

		@Override
		public void onLowMemory()
		{
			// Set for a low memory report from anywhere in the application, and stays true until
			// the next Initialise clears it.
			m_prefs.edit().putBoolean(ReceivedMemWarningKey, true).commit();
		}
	}
	
	/**
	 * Stays false until Initialise runs; DidCrashOnLastLoadFromOOM reports it.
	 */
	static boolean appWasMemoryTerminated = false;
	static Callbacks  callbacks;

    public static void Initialise(Activity activity, final String appID)
    {
    	// Read before the flags are reset, so it describes the run before this one.
    	boolean didCrash = Crittercism.didCrashOnLastLoad();

    	appWasMemoryTerminated = false;
    	SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
    	
    	// Get version code
    	int versionCode = -1;
    	// If the package cannot be found, versionCode stays -1.
    	try
    	{
			versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0) .versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {}
    	
		// Read state
    	boolean appDidAbort = prefs.getBoolean(AppDidAbortKey, true);		// asume bad 
		// Missing keys default to the bad case, so on a first run or with cleared preferences the
		// terminated and backgrounded defaults block an OOM verdict. A missing version or OS entry
		// defaults to the current value and therefore counts as unchanged.
		boolean appWasTerminated = prefs.getBoolean(AppWasTerminatedKey, true);		// asume terminated
		boolean appWasBackgrounded = prefs.getBoolean(AppWasBackgroundedKey, true);		// asume backgrounded
		boolean versionChanged = versionCode != prefs.getInt(VersionCodeKey, versionCode);
		boolean osChanged =  !Build.VERSION.INCREMENTAL.equals(prefs.getString(OSVersionKey, Build.VERSION.INCREMENTAL));
		boolean receivedMemWarning = prefs.getBoolean(ReceivedMemWarningKey, false);
		
		// Decide if things look like an OOM death
		if(!appDidAbort && !didCrash && !appWasTerminated && !versionChanged && !osChanged && !appWasBackgrounded && receivedMemWarning)
		{
			// Every condition must hold. For example, a run that got a low memory warning, stayed
			// in the foreground, and then vanished with no destroy, crash, update or OS change
			// counts as OOM; the same run stopped beforehand does not.
			appWasMemoryTerminated = true;
		}
		
        callbacks = new Callbacks(prefs, activity);
        
		// Reset the variables
        prefs.edit()
        .putBoolean(AppDidAbortKey, false)
        .putBoolean(AppWasTerminatedKey, false)
        .putBoolean(AppWasBackgroundedKey, false)
        .putBoolean(ReceivedMemWarningKey, false)
        .putInt(VersionCodeKey, versionCode)
        .putString(OSVersionKey, Build.VERSION.INCREMENTAL)
        .commit();

        // The flags were reset and the current version and OS stored before registering, so the
        // next launch judges only this run.
        activity.getApplication().registerActivityLifecycleCallbacks(callbacks);
        activity.getApplication().registerComponentCallbacks(callbacks);
    }
    
    public static void DeInitialise(Activity activity)
    {
        // Unregisters the instance stored by Initialise; callbacks is then cleared.
        activity.getApplication().unregisterActivityLifecycleCallbacks(callbacks);
        activity.getApplication().unregisterComponentCallbacks(callbacks);
        callbacks = null;
    }
		
	public static boolean DidCrashOnLastLoadFromOOM()
    {
        return appWasMemoryTerminated;
    }
}
