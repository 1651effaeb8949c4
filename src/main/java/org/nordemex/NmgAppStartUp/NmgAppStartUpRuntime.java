package org.nordemex.NmgAppStartUp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgDevice;

public class NmgAppStartUpRuntime
{
	private static final String TAG = "NmgAppStartUpRuntime";
	
    public static void onCreate(Activity activity, Bundle savedInstanceState)
    {
    	Log.v(TAG, "onCreate");
		
		// Load the ancillary ndk packages
		// 
		LoadPrerequisiteLibraries(activity);
	                	                
		// Initialise the native component of the application
		//
        try {
        	// Runs after the library load attempt. If the library is missing, this only logs.
        	onNativeInit();                
        }
    	catch( UnsatisfiedLinkError e ){
    		Log.e(TAG, "Native implementation of onNativeInit not found.", e);
        }
    }
    
    public static void onDestroy(Activity activity)
    {
    	Log.v(TAG, "onDestroy");
    	
    }
    
    public static void LoadPrerequisiteLibraries(Context context)
    {	
    	// Access NmgSound interface through reflection
    	//
    	try
    	{
    		// NmgSound is reached by reflection, so the app still runs when it is not packaged.
    		// Any failure only warns, and the library load below still runs.
    		Class<?> klass = Class.forName( "org.nordemex.NmgSound.NmgSound" );
			Method method = klass.getMethod( "onCreate" );
			
			Log.v( TAG, "Invoke: org.nordemex.NmgSound.NmgSound.onCreate" );
			method.invoke( null );
    	}
    	catch( Exception e )
    	{
    		Log.w( TAG, "NmgSound could not be initialised", e );
    	}
		
		// Load the primary native dynamic library
		//
    	try{
    		PackageManager manager = context.getPackageManager();
    		Intent intent = manager.getLaunchIntentForPackage(context.getPackageName());
    		// With no launch activity the intent is null. The resulting exception is caught by the
    		// outer Throwable handler, and no library is loaded.
    		ComponentName componentName = intent.getComponent();
			try {
				ActivityInfo info = manager.getActivityInfo(componentName, PackageManager.GET_META_DATA);
			
	    		try {
	    			// The library name comes from the "android.app.lib_name" meta-data of the
	    			// launch activity.
	    			System.loadLibrary(info.metaData.getString("android.app.lib_name"));
	    		} catch (UnsatisfiedLinkError e) {
	    			Log.e(TAG, "Exception encountered loading native library: "+ info.metaData.getString("android.app.lib_name"), e);
	    		}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "Load native lib failed. Application not found when trying to get launch info of launch component!", e);
			}
        }
    	catch( Throwable e )
    	{
    		Log.e(TAG, "Couldn't load native lib!", e);
        }
    }
    
    public static boolean handleActivityEvents(int nEvent, final Activity activity, final Intent intent, final Bundle extras)
    {
    	boolean handledEvent = false;
    	
    	// START and NEW_INTENT both process the launch intent. The method returns false either way.
    	switch (nEvent)
    	{
    		// Activity started / new intent received
    		case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START:
    		case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_NEW_INTENT:
    		{
       			ProcessLaunchIntent(activity, intent);
    		}
    		break;
    	}
    	
        return handledEvent;
    }
    
	/**
	 * Retain a reference to the last processed launch intent so that duplicate
	 * calls to ProcessLaunchIntent with the same Intent do not process launch data
	 * more than once.
	 */
    private static Intent s_lastLaunchIntent;
    
    private static void ProcessLaunchIntent(Activity activity, Intent intent)
    {
    	Log.v(TAG, "ProcessLaunchIntent: " + intent);
    	
    	// Intent does not override equals, so only the very same Intent object is skipped. A null
    	// intent is never skipped.
    	if( (intent != null) && (intent.equals(s_lastLaunchIntent)) )
    	{
    		Log.w(TAG, "ProcessLaunchIntent called with a previously handled Intent. Ignoring...");
    		return;
    	}
    	
    	s_lastLaunchIntent = intent;
    	
    	// Update appLaunchReason in native environment
    	//
    	int appLaunchReason = NmgDevice.NMG_APP_LAUNCH_REASON_USER;
    	
    	try
    	{
			Bundle extras = (intent != null) ? intent.getExtras() : null;
			
			if (extras != null)
    		{
    			Set<String> keys = extras.keySet();
    			Iterator<String> it = keys.iterator();
	
	    		while( it.hasNext() )
	    		{
		    		String key = it.next();
					Log.v(TAG, "Extra: " + key +"="+ extras.get(key));
		    	}
    		}
			
			String intentAction = (intent != null) ? intent.getAction() : null;
			Uri url = (intent != null) ? intent.getData() : null;
			
			if( intentAction == null )
			{
				intentAction = (extras != null) ? extras.getString("intentAction") : null;
			}
			
			// The scheme is compared with the package name ignoring case. A URI with no scheme
			// throws here; the catch below handles it and the reason stays USER.
			if( url != null && url.getScheme().toLowerCase().equals(activity.getPackageName().toLowerCase()) )
			{
				// Launched via URL
				appLaunchReason = NmgDevice.NMG_APP_LAUNCH_REASON_APPLICATION;
				
	    		String parsedURL =  url.toString();
	    		Log.i( TAG, "Launched via URL: " + parsedURL );
	    		try{
	    			LaunchedFromURL( activity, parsedURL );
	    		}
	    		catch( UnsatisfiedLinkError e ){
	    			Log.e(TAG, "Native implementation of LaunchedFromURL not found.", e);
	    		}
			}
		}
    	catch( Exception e )
    	{
    		Log.w( TAG, "Failed to process launch intent.", e );
    	}
		
    	// The reason is reported even if processing the intent threw.
    	NmgDevice.SetAppLaunchReason(appLaunchReason);
    }
	
	
    // Native functions 
    //
    private native static void onNativeInit();
    
    private native static void LaunchedFromURL(Activity activity, String url);
}
