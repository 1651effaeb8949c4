/*
 * Forwards native calls to the Crittercism SDK through static wrappers, mostly direct. They cover
 * initialisation, breadcrumbs, user name, metadata, user flows, crash and opt-out queries, network
 * request logging and the logging level. Initialise hands the SDK the application context and app
 * ID and sets its starting log level.
 */
package org.nordemex.NmgCrittercism;

import android.app.Activity;
import android.util.Log;

import com.crittercism.app.Crittercism;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.nordemex.NmgSystem.NmgDebug;

// This class "defines" the access to the crittercism library
public class NmgCrittercism
{
	// Implemented natively, invoked when the class loads
	private static native void onNativeInit(Class<?> cls);
	
	private static final String TAG = "NmgCrittercism";
	
	static
	{
		Log.i(TAG, "Native Init");
		onNativeInit(NmgCrittercism.class);
	}
	
	// Initialisation and support of functions
	public static void Initialise(Activity activity, final String appID)
	{
		// Passes the application context, which outlives the activity.
		Crittercism.initialize(activity.getApplicationContext(), appID);
		// SDK logging is at Info level only when NmgDebug allows verbose output for this tag;
		// otherwise it is Error.
		Crittercism.setLoggingLevel(NmgDebug.isLoggable(TAG, Log.VERBOSE) ? Crittercism.LoggingLevel.Info : Crittercism.LoggingLevel.Error);
	}

	public static void Deinitialise(Activity activity)
	{
	}
	
	public static void LeaveBreadcrumb(final String breadcrumb)
	{
		Crittercism.leaveBreadcrumb(breadcrumb);
	}
	
	public static void SetUserName(final String username)
	{
		Crittercism.setUsername(username);
	}

	public static void SetMetaData(final String key, final String value)
	{
		try
		{
			// Each call builds a one-entry object from the key and value; a JSONException is
			// swallowed and nothing is sent.
			JSONObject data = new JSONObject();
			data.put(key, value);

			Crittercism.setMetadata(data);
		}
		catch (JSONException e) 
		{
			
		}
	}
	
	public static void BeginUserFlow(final String name)
	{
		Crittercism.beginUserflow(name);
	}

	public static void EndUserFlow(final String name)
	{
		Crittercism.endUserflow(name);
	}
	
	public static void FailUserFlow(final String name)
	{
		Crittercism.failUserflow(name);
	}
	
	public static void CancelUserFlow(final String name)
	{
		Crittercism.cancelUserflow(name);
	}
	
	public static boolean DidCrashOnLastLoad()
	{
		return Crittercism.didCrashOnLastLoad();
	}
	
	public static void SetOptOutStatus(boolean optedOut)
	{
		Crittercism.setOptOutStatus(optedOut);
	}
	
	public static boolean GetOptOutStatus()
	{
		return Crittercism.getOptOutStatus();
	}
	
	public static void LogNetworkRequest(String method, String url, int bytesSent, int bytesRecv, int latency, int responseCode)
	{
		try
		{
			// A url that java.net.URL cannot parse throws MalformedURLException, which is
			// swallowed, so that request goes unlogged.
			Crittercism.logNetworkRequest(method, new URL(url), latency, bytesRecv, bytesSent, responseCode, null);
		}
		catch (MalformedURLException e)
		{
		}
	}
	
	public static void SetLoggingLevel( int level )
	{
		// Maps the native level codes 0 to Info, 1 to Warning and 2 to Error; any other value, for
		// example -1 or 3, silences the SDK.
		if( level == 0 )
		{
			Crittercism.setLoggingLevel(Crittercism.LoggingLevel.Info);
		}
		else if( level == 1)
		{
			Crittercism.setLoggingLevel(Crittercism.LoggingLevel.Warning);
		}
		else if( level == 2)
		{
			Crittercism.setLoggingLevel(Crittercism.LoggingLevel.Error);
		}
		else
		{
			Crittercism.setLoggingLevel(Crittercism.LoggingLevel.Silent);
		}
	}
	
}
