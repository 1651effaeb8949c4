/*
 * Works out which app market installed the application by comparing the installer package name. It
 * also lets a launch intent extra override the market provider kept on the native side. Class
 * loading registers the class with native code. Initialise stores the activity, subscribes to
 * new-intent events and applies the launch intent at once; Deinitialise unsubscribes.
 * LaunchProviderUi opens the app's store page, but only for the Play provider.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class NmgMarketplace implements NmgActivityEventsReceiver {
	private static final String	TAG						= "NmgMarketplace";

	private static final String	GOOGLE_PLAY_PACKAGE			= "com.android.vending";
	private static final String	INTERNAL_APPSTORE_PACKAGE	= "com.nordemex.NmgAndroidAppStore";

	/**
	 * Integer codes that cross the native boundary through GetCurrentProvider and
	 * SetCurrentProvider; NUM_MARKET_PROVIDERS counts the codes 0 to 2.
	 */
	public static class MarketProvider {
		public static final int		MARKET_UNKNOWN			= 0;
		public static final int		MARKET_INTERNAL			= 1;
		public static final int		MARKET_GOOGLE_PLAY		= 2;

		public static final int NUM_MARKET_PROVIDERS = 3;
		
		/**
		 * Any unrecognised value, for example 7, falls through to MARKET_UNKNOWN, the same as 0.
		 */
		public static String GetName(int provider) {
			String name = "";
			
			switch (provider) {
			case MARKET_INTERNAL:
				name = "MARKET_INTERNAL";
				break;
			case MARKET_GOOGLE_PLAY:
				name = "MARKET_GOOGLE_PLAY";
				break;
			case MARKET_UNKNOWN:
			default:
				name = "MARKET_UNKNOWN";
			}
			
			return name;
		}
	}

	public static native int GetCurrentProvider();

	private static native void SetCurrentProvider(int provider);

	// NmgMarketplace

	private int GetApplicationInstaller() {
		PackageManager lPackageManager = m_hostActivity.getPackageManager();
		String packageName = lPackageManager.getInstallerPackageName(NmgSystem.GetApplicationPackage(m_hostActivity));

		NmgDebug.d(TAG, "PackageManager.getInstallerPackageName aka Market name: "+packageName+", application package: "+NmgSystem.GetApplicationPackage(m_hostActivity));
		
		if ((packageName != null) && packageName.equals(GOOGLE_PLAY_PACKAGE)) {
			return MarketProvider.MARKET_GOOGLE_PLAY;
		} else if ((packageName != null) && packageName.equals(INTERNAL_APPSTORE_PACKAGE)) {
			return MarketProvider.MARKET_INTERNAL;
		}

		return MarketProvider.MARKET_UNKNOWN;
	}

	private static native void onNativeInit(Class<?> marketplaceClass);

	static {
		onNativeInit(NmgMarketplace.class);
	}

	public void Deinitialise() {
		NmgDebug.i(TAG, "Deinitialise");

		NmgActivityEventsBroadcast.UnregisterEventsListener(this);
	}

	/**
	 * Must run before LaunchProviderUi, which dereferences m_hostActivity. The field is assigned
	 * first because the direct call below reads the launch intent from it.
	 */
	public void Initialise(final Activity hostActivity) {
		NmgDebug.i(TAG, "Initialise");

		m_hostActivity = hostActivity;

		NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_NEW_INTENT);

		// The intent that launched the activity arrived before registration, so its extras are
		// applied here by hand.
		handleActivityEvents(NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_NEW_INTENT, m_hostActivity, m_hostActivity.getIntent(), null);
	}
	
	/**
	 * Only MARKET_GOOGLE_PLAY builds an intent, so other codes return false; it also returns false
	 * when no activity handles the market URI.
	 */
	public boolean LaunchProviderUi(int provider) {
		String package_name = NmgSystem.GetApplicationPackage(m_hostActivity);
		
		Intent intent = null;
		
		switch (provider) {
		case MarketProvider.MARKET_GOOGLE_PLAY:
			NmgDebug.d(TAG, "Launching Google Play.");
			intent = new Intent( Intent.ACTION_VIEW, Uri.parse("market://details?id="+package_name));
			// NO_HISTORY keeps the store activity off the back stack; CLEAR_WHEN_TASK_RESET clears
			// it from the task when the task is reset.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			break;
		default:
			break;
		}
		
		if (null != intent)
			try {
				m_hostActivity.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e) {			
			}
		
		return false;
	}

	// ============================================================
	// = NmgActivityEventsReceiver
	// ============================================================
	@Override
	public boolean handleActivityEvents(int event, final Activity hostActivity, final Intent intent, final Bundle statusBundle) {
		switch (event) {
		case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_NEW_INTENT:
			// A launch extra may override the reported market provider.
			if (intent != null) {
				Bundle data = intent.getExtras();
				if (data != null) {
					// The extra key is the TAG string; Bundle.getInt gives 0, MARKET_UNKNOWN, if
					// the value is not an int.
					if (data.containsKey(TAG)) {
						int provider = data.getInt(TAG);

						NmgDebug.w(TAG, "Overriding NmgMarketplace's reported installer: " + MarketProvider.GetName(provider));

						// The raw value is stored as is; GetName affects only the log line, so 5
						// logs as MARKET_UNKNOWN while native code receives 5.
						SetCurrentProvider(provider);
					}
				}
			}

			break;
		}

		// Returns false for every event, including EVENT_ON_ACTIVITY_NEW_INTENT.
		return false;
	}

	/**
	 * Set by Initialise and used for the package manager, package name and starting activities.
	 */
	private Activity		m_hostActivity;
}
