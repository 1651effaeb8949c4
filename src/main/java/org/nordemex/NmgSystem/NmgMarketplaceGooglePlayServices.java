/*
 * Asks Google Play Services for the advertising ID and the limit-ad-tracking flag off the main
 * thread and hands both to native code. Separately, it turns the campaign preferences written by
 * NmgMarketplaceGooglePlayCampaignReceiver into a JSON string. Initialise stores the host activity
 * and posts the lookup to the main looper, from which an AsyncTask runs it in the background.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Map;

/** !
 * @brief Class interfacing the Google Play Services API.
 *
 */
public class NmgMarketplaceGooglePlayServices
{
	private static final String TAG = "NmgMarketplaceGooglePlayServices";
	
	static
	{
		onNativeInit(NmgMarketplaceGooglePlayServices.class);
	}
	
	/**
    * Native methods implemented by the native code.
    */
	private static native void onNativeInit(Class<?> a_class);
	
	private native void AdvertisingIdCallback(String a_advertisingId, boolean a_limitAdTrackingEnabled);

	/**
	 * Stores the host activity and requests the advertising ID.
	 */
	public void Initialise(Activity a_host)
	{
		m_hostActivity = a_host;
		
        // Posting to the main looper means the AsyncTask is always created and started on the main
        // thread, whichever thread called Initialise.
        new Handler(Looper.getMainLooper()).post(new Runnable() 
        {
			@Override
			public void run() 
			{
				// Grab the advertising ID
		    	new GetAsyncAdvertisingId(m_hostActivity).execute();
			}
        	
        });
	}
	
	// No-op.
	public void Deinitialise() {}

	// No-op.
	public boolean Invalidate() { return false; }
	
	/**
	 * The host activity reference.
	 */
	private Activity m_hostActivity = null;
	
	// Async task to get the advertising ID
	private class GetAsyncAdvertisingId extends AsyncTask<Void, Void, Void>
	{
		private Activity m_activity;
		GetAsyncAdvertisingId(Activity a_activity)
		{
			m_activity = a_activity;
		}
		
		@Override
		protected Void doInBackground(Void... aParams)
		{
			try
			{
				AdvertisingIdClient.Info iAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_activity);
				final String id = iAdInfo.getId();
				final boolean isLAT = iAdInfo.isLimitAdTrackingEnabled();
				
				// Called on the background thread; if the lookup throws, the catch below only logs
				// and the native side gets no call at all.
				AdvertisingIdCallback(id, isLAT);
			}
			catch (Throwable t)
			{
				NmgDebug.w(TAG, "Failed to retrieve advertising id", t);
			}
			
			return null;
		}
	}
	
	public static String GetCampaignData(Context a_activity)
	{
		StringBuilder json = new StringBuilder();
		// Every stored preference becomes a quoted string pair under "gpcm"; with no entries the
		// output is {   "gpcm" :   {   } }.
		json.append( "{   \"gpcm\" :   { " );
		
		SharedPreferences prefs = a_activity.getSharedPreferences(NmgMarketplaceGooglePlayCampaignReceiver.CAMPAIGN_PREFS, Context.MODE_PRIVATE);
		Map<String,?> keys = prefs.getAll();
		boolean addSeparator = false;
		for (Map.Entry<String,?> entry : keys.entrySet()) 
		{
			// The separator is written before every entry but the first, so two entries give "a" :
			// "x", "b" : "y".
			if (addSeparator)
			{
				json.append( ", ");
			}
			addSeparator = true;
			json.append( "\"" );
			json.append( entry.getKey() );
			json.append( "\" : \"" );
			json.append( entry.getValue().toString() );
			json.append( "\"" );
		}

		json.append( "  } }" );
		return json.toString();
	}
}
