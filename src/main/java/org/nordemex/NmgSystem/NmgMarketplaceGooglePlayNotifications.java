/*
 * Sets up Google Cloud Messaging for one host activity and starts the instance-ID registration
 * service on request. Initialise must run first: it stores the activity and creates the messaging
 * instance only when the Play Services check passes. Register and Unregister do nothing while that
 * instance is null. Deinitialise closes the instance and drops the activity, so later Register or
 * Unregister calls are no-ops until Initialise runs again.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/*
	Handles the initialisation of Google Cloud Messaging.
*/
public class NmgMarketplaceGooglePlayNotifications
{
	// Logging
	static private final String TAG = "NmgMarketplaceGooglePlayNotifications";

	// Context
	static private Activity 				s_hostActivity = null;

	// Systems
	static private GoogleCloudMessaging		s_googleCloudMessaging = null;

	/*
		Initialise the Google Cloud Messaging components.
	 */
	static public boolean Initialise(Activity activity)
	{
		// Any exception here is logged and becomes a false result, which can leave s_hostActivity
		// set while the messaging instance stays null.
		try
		{
			s_hostActivity = activity;

			if (CheckGooglePlayServicesInstalled(s_hostActivity) == true)
			{
				s_googleCloudMessaging = GoogleCloudMessaging.getInstance(s_hostActivity);

				return true;
			}
			else
			{
				NmgDebug.w(TAG, "Google Play Services not installed or not supported.");
			}
		}
		catch (Throwable t)
		{
			NmgDebug.e(TAG, "Could not initialise Google Cloud Messaging components.", t);
		}

		return false;
	}

	/*
		Cleans up Google Cloud Messaging components.
	*/
	static public void Deinitialise()
	{
		if (s_googleCloudMessaging != null)
		{
			s_googleCloudMessaging.close();

			s_googleCloudMessaging = null;
		}

		s_hostActivity = null;
	}

	/*
		Check Google Play Services is installed on the user's device.
	*/
	static private boolean CheckGooglePlayServicesInstalled(final Activity activity)
	{
		try
		{
			// Any result other than SUCCESS, such as a missing or outdated install, makes the
			// check fail.
			final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

			// If result code is OK, return.
			if (resultCode == ConnectionResult.SUCCESS)
			{
				return true;
	        }

			// Attempt to fix the problem (ignored).
			Handler mainHandler = new Handler(Looper.getMainLooper());
			// The error dialog is posted to the main looper because it is UI work and this method
			// may run on another thread. The caller gets false whether or not the dialog appears.
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
						{
							// Only errors the user can resolve get a dialog; 3001 is the request
							// code the dialog reports its result with.
							GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 3001 /*PLAY_SERVICES_RESOLUTION_REQUEST*/).show();
						}
					}
					catch (Throwable t)
					{
						NmgDebug.e(TAG, "Failed to present error dialog.", t);
					}
				}
			});

			return false;
		}
		catch (Throwable t)
		{
			NmgDebug.e(TAG, "Failed to check presence of Google Play Services.", t);
		}

		// Reached only when the availability check itself throws; the check then reports success,
		// so initialisation still goes ahead.
		return true;
	}

	/*
		Attempt to register the device for push notifications.
	*/
	static public void Register()
	{
		try
		{
			// Registration itself is done by the service; this path only starts it, with no
			// extras.
			if (s_googleCloudMessaging != null)
			{
				Intent intent = new Intent(s_hostActivity, NmgMarketplaceGooglePlayInstanceIDRegistrationService.class);
				s_hostActivity.startService(intent);
			}
		}
		catch (Throwable t)
		{
			NmgDebug.e(TAG, "Register attempt failed.", t);
		}
	}

	/*
		Attempt to unregister the device for push notifications.
	*/
	static public void Unregister()
	{
		try
		{
			if (s_googleCloudMessaging != null)
			{
				NmgDebug.d(TAG, "Unregistering device messaging.");
				// The stored device token is cleared before the service is started with the
				// "unregister" flag.
				NmgNotification.SetDeviceToken("");

				Intent intent = new Intent(s_hostActivity, NmgMarketplaceGooglePlayInstanceIDRegistrationService.class);
				intent.putExtra("unregister", true);
				s_hostActivity.startService(intent);
			}
		}
		catch (Throwable t)
		{
			NmgDebug.e(TAG, "Unregister attempt failed.", t);
		}
	}
}
