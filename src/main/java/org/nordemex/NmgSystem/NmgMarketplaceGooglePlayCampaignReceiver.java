/*
 * Collects campaign tracking values from an incoming broadcast and saves them to private shared
 * preferences, where NmgMarketplaceGooglePlayServices.GetCampaignData reads them later. Known keys
 * are read from the intent's data URI query and from its extras. After that every string extra is
 * written, then the known keys on top.
 */
package org.nordemex.NmgSystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

/**
 * Handle campaign data for the Google Play store
 * The receiver must be declared in the manifest.
 */
public class NmgMarketplaceGooglePlayCampaignReceiver extends BroadcastReceiver 
{
    /**
     * The name of the campaign shared preferences.
     */
    public final static String CAMPAIGN_PREFS = "GooglePlayCampaignPrefs";
    
    private static final String TAG = "NmgMarketplaceGooglePlayCampaignReceiver";
	
	@Override
	public void onReceive(Context a_context, Intent a_intent) 
	{
		NmgDebug.v(TAG, "onReceive: [context=" + a_context.toString() + "]");
		
		String[] googleAnalytics = { "referrer", "utm_campaign", "utm_source", 
                                     "utm_medium", "utm_term", "utm_content",
			                         "gclid", "dclid" };
		
		// tracking data can come from 2 possible locations:
		// the intent data and the intent extras

		// From the intent
		if (a_intent == null)
		{
			// A null intent ends here before any preferences are opened, so nothing stored earlier
			// is touched.
			return;
		}
		
		Bundle campaignParams = new Bundle();
		
		Uri uri = a_intent.getData();
		if (uri != null)
		{
			for (String key : googleAnalytics)
			{
				String value = uri.getQueryParameter(key);
				if (value != null)
				{
					campaignParams.putString(key, value);
				}
			}
		}
		Bundle extras = a_intent.getExtras();
		if (extras != null)
		{
			// Extras are read after the URI and replace it for the same key: utm_source=a in the
			// URI and utm_source=b in the extras leaves b.
			for (String key : googleAnalytics)
			{
				String value = extras.getString(key);
				if (value != null)
				{
					campaignParams.putString(key, value);
				}
			}
		}
		
		// Store in the preferences so it can be retrieved later
		SharedPreferences prefs = a_context.getSharedPreferences(CAMPAIGN_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		// Dump all of the intent data into the preferences
		Bundle extrasAll = a_intent.getExtras();
		if (extrasAll != null)
		{
			for (String key : extrasAll.keySet()) {
				String extra = extrasAll.getString(key);
				editor.putString(key, extra);
			}
		}
		// And the campaign parameters, those read from the intent's data included
		for (String key : campaignParams.keySet())
		{
			// These are written after the full extras dump, so a key found only in the URI is
			// added and a known key keeps the value chosen above.
			editor.putString(key, campaignParams.getString(key));
		}
		
		// apply saves asynchronously, and existing keys that are absent from this broadcast stay
		// in the preferences.
		editor.apply();
	}

}
