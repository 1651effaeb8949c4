/*
 * IntentService runs onHandleIntent on its worker thread, one intent at a time. Each run opens a
 * GoogleCloudMessaging instance, registers or unregisters, and closes the instance whatever the
 * outcome.
 */
package org.nordemex.NmgSystem;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/*
	Registers the device with Google Cloud Messaging off the main thread and hands the token to
	the native side; started with the boolean extra "unregister", removes the registration instead.
*/
public class NmgMarketplaceGooglePlayInstanceIDRegistrationService extends IntentService
{
	// Logging
	static private final String TAG = "NmgMarketplaceGooglePlayInstanceIDRegistrationService";

	public NmgMarketplaceGooglePlayInstanceIDRegistrationService()
	{
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(this);
		try
		{
			// A null intent, or one without the extra, takes the register branch.
			if (intent != null && intent.getBooleanExtra("unregister", false))
			{
				googleCloudMessaging.unregister();
			}
			else
			{
				// register blocks the worker thread until it answers; the token reaches
				// SetDeviceToken only on success, because a failure throws IOException first.
				NmgNotification.SetDeviceToken(googleCloudMessaging.register(NmgMarketplaceGooglePlay.UnobfuscatedGcmAppId()));
			}
		}
		catch (IOException e)
		{
			NmgDebug.e(TAG, "Google Cloud Messaging registration request failed.", e);
		}
		finally
		{
			googleCloudMessaging.close();
		}
	}
}
