package com.meldelix.sdk.zap.googleplayservices;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.meldelix.sdk.zap.reflection.ReflectionClass;
import com.meldelix.sdk.zap.reflection.ReflectionMethod;

/**
 * Proxy to fetch AdInfo via the GooglePlayServices SDK.
 */
public class GooglePlayServicesProxy {

	// Used for logging
	private static final String TAG = "GooglePlayServicesProxy";

	/**
	 * Stays false when the context is null or the call is on the main thread, so a later call can
	 * retry. Once true, later calls return at once.
	 */
	private static boolean sLoaded = false;
	// Null until the advertising info has been loaded
	private static String sAdId = null;
	// False until the advertising info has been loaded
	private static boolean sLimitedAdTracking = false;

	/**
	 * Load the AdvertisingInfo data.  Blocks while fetching, so it must not be called on the main thread.
	 * 
	 * @param context
 	 * @throws ClassNotFoundException if the GooglePlayServices SDK is missing
	 */
	public static synchronized void loadAdvertisingInfo(Context context) throws ClassNotFoundException {
		if (sLoaded) {
			return;
		}

		// Checked before the sLoaded test can pass, so a missing SDK throws on every call rather
		// than being remembered.
		if( GooglePlayServicesClass.AdvertisingIdClient == null )
		{
			throw new ClassNotFoundException( "AdvertisingIdClient not found.  The GooglePlayServices SDK is missing!" );
		}

		// Check for prerequisites.
		if (context == null) {
			Log.e(TAG, "Load Adveriting Info failed, context is null");
		}
        else if (Looper.myLooper() == Looper.getMainLooper())
        {
            // Do not block the main thread.
            Log.e(TAG, "Load Advertising Info failed: attempting to fetch in main thread");
        }
		else {
			// Fetch the advertising info from the SDK using reflection.
			{
				try
				{
					// getAdvertisingIdInfo is static, so there is no receiver object.
					Object info = GooglePlayServicesMethod.getAdvertisingIdInfo.invokeObject( null, context );

					if (info != null) {
						sAdId = GooglePlayServicesMethod.getId.invokeString(info, null);

                        Log.d(TAG, "Ad ID:" + sAdId);

						sLimitedAdTracking = GooglePlayServicesMethod.isLimitedAdTrackingEnabled.invokeBoolean(info,false);

						Log.d(TAG, "Limited Ad Tracking:" + sLimitedAdTracking);
					} else {
						Log.d(TAG, "Failed to fetch advertising info, advertingInfo object is null");
					}
						
				}
				catch ( Exception e)
				{
					Log.e(TAG, "Advertising info is unavailable", e);
				}
			}
	        // Set even when the fetch threw or returned null, so a failed fetch is never retried:
	        // the ad id stays null and limited tracking stays false.
	        sLoaded = true;
		}
	}

	/**
	 * Return the Ad Id of the device.
	 * @return The Ad Id of the device or null if not available.
	 */
	public static String getAdId() {
		return sAdId;
	}

	/**
	 * Returns whether or not this device has limited ad tracking enabled.  
	 * @return Whether or not this device has limited ad tracking enabled.  
	 */
	public static boolean getLimitedAdTracking() {
		return sLimitedAdTracking;
	}

	// Google Play Services Info
    interface GooglePlayServicesClass {
        Class<?> AdvertisingIdClient = ReflectionClass.load("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        Class<?> Info = ReflectionClass.load("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
    }

	// Google Play Services Methods
	private interface GooglePlayServicesMethod {
		ReflectionMethod getAdvertisingIdInfo = new ReflectionMethod( GooglePlayServicesClass.AdvertisingIdClient, "getAdvertisingIdInfo", Context.class );
		ReflectionMethod getId = new ReflectionMethod( GooglePlayServicesClass.Info, "getId" );
		ReflectionMethod isLimitedAdTrackingEnabled = new ReflectionMethod( GooglePlayServicesClass.Info, "isLimitAdTrackingEnabled");
	}
}
