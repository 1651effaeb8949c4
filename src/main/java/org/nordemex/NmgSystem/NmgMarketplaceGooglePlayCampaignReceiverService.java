/*
 * Background job that copies each extra of the received intent into the private
 * "GooglePlayCampaignPrefs" preferences under the same key, read as a string, so non-string extras
 * are stored as null. The edits are written with apply(), and JOB_ID identifies this job when work
 * is enqueued.
 */
package org.nordemex.NmgSystem;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import java.util.Set;

public class NmgMarketplaceGooglePlayCampaignReceiverService extends JobIntentService
{
	// Constants
	static public final String CAMPAIGN_PREFS = "GooglePlayCampaignPrefs";

	static public final int JOB_ID = 1047395;

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		SharedPreferences.Editor editor = getSharedPreferences(CAMPAIGN_PREFS, MODE_PRIVATE).edit();

		Bundle extras = intent.getExtras();
		if (extras != null) {
			Set<String> keys = extras.keySet();
			for (String key : keys) {
				String value = extras.getString(key);

				editor.putString(key, value);
			}
		}
		editor.apply();
	}
}
