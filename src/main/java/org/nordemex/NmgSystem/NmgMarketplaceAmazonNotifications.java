/*
 * Registers the device with Amazon Device Messaging and passes its registration id to
 * NmgNotification as the device token. Initialise must run first: it stores the host activity and
 * looks up the ADM class by reflection. Register and Unregister do nothing unless that lookup
 * succeeded, and Deinitialise clears the stored state so later calls do nothing. Errors are
 * logged, not thrown.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;

import com.amazon.device.messaging.ADM;

public class NmgMarketplaceAmazonNotifications
{
	private static final String TAG					= "NmgMarketplaceAmazonNotifications";
	private static final String AMAZON_DEVICE_MESSAGING_CLASS = "com.amazon.device.messaging.ADM";
	
	/**
	 * Passed to each new ADM instance and stays null until Initialise runs.
	 */
	private static Activity s_hostActivity = null;
	private static boolean	s_amazonDeviceMessagingAvailable = false;

	public static boolean Initialise(Activity aHostActivity)
	{
		s_hostActivity = aHostActivity;
		
		// Check whether Amazon Device Messaging class is available on the device
	    s_amazonDeviceMessagingAvailable = false;
		
		try
		{
		    Class<?> admClass = Class.forName(AMAZON_DEVICE_MESSAGING_CLASS);
		    s_amazonDeviceMessagingAvailable = (admClass != null);

		    if (s_amazonDeviceMessagingAvailable)
		    {
		    	NmgDebug.v(TAG, "Amazon Device Messaging (ADM) class FOUND!! Feature enabled!");
		    }
		}
		catch (ClassNotFoundException e)
		{
			NmgDebug.w(TAG, "Amazon Device Messaging (ADM) class not found. Feature not available on the device.", e);
			// Returns before Register is called, so the availability flag stays false.
			return false;
		}

		// If a registration id is already stored, pass it on as the device token
		Register();
		
		return true;
	}
	
	public static void Deinitialise()
	{
		s_hostActivity = null;
		s_amazonDeviceMessagingAvailable = false;
	}
	
	public static void Register()
	{
		if ( s_amazonDeviceMessagingAvailable )
		{
			try
			{
				ADM adm = new ADM(s_hostActivity);
				  
				if (adm != null && adm.isSupported())
				{
					final String registration_id = adm.getRegistrationId();
					// An empty id counts as missing, so it starts a new registration and no empty
					// token is sent.
					if (registration_id == null || registration_id.isEmpty())
					{
						// No registration id yet: start registration with ADM
						adm.startRegister();
					}
					else
					{
						NmgNotification.SetDeviceToken(registration_id);
					}
				}
			}
			catch (Exception e)
			{
				NmgDebug.e(TAG, "Register attempt failed.", e);
			}
		}
	}
	
	public static void Unregister()
	{
		if ( s_amazonDeviceMessagingAvailable )
		{
			try
			{
				// Cleared first, so the token is emptied even if the ADM calls below throw or ADM
				// is unsupported.
				NmgNotification.SetDeviceToken("");
				
				ADM adm = new ADM(s_hostActivity);
				  
				if (adm != null && adm.isSupported()) 
				{
					final String registration_id = adm.getRegistrationId();
					if (registration_id != null && !registration_id.isEmpty())
					{
						adm.startUnregister();
					}
				}
			}
			catch (Exception e)
			{
				NmgDebug.e(TAG, "Unregister attempt failed.", e);
			}
		}
	}
}
