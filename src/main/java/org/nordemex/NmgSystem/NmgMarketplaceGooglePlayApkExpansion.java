/*
 * Runs a Google Play licence check through the licensing library and reports the outcome to native
 * code, along with any expansion file URLs, names and sizes the policy received. Authenticate
 * builds a fresh APKExpansionPolicy and LicenseChecker for each request, marks the shared status
 * field as in progress and starts the check. One of three callback methods later sets the final
 * status, serialises it with ConstructAuthenticateResponseJSON and passes both to the native
 * AuthenticateCallback. The status field is what stops a second request while one is pending, and
 * the policy field is where the callbacks read expansion data from.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

/** !
 * @brief Class interfacing the Google Play Apk Expansion licensing API.
 */
public class NmgMarketplaceGooglePlayApkExpansion
{
	
	/**
	 * Authentication status values reported to the native code.
	 */
	private static final int AUTH_STATUS_NOT_AUTHENTICATED	= 0; /*! Signifies that licensing has not yet been performed. */
	/**
	 * Only this value makes Authenticate refuse a new request; every callback replaces it, so
	 * after any response a new check can start.
	 */
	private static final int AUTH_STATUS_IN_PROGRESS		= 1; /*! Signifies that licensing has been initiated but has not yet been completed. */
	private static final int AUTH_STATUS_SUCCESS			= 2; /*! Signifies that a positive licensing response has been received. */
	private static final int AUTH_STATUS_FAILED				= 3; /*! Signifies that licensing has failed as a result of an application error. */
	private static final int AUTH_STATUS_NOT_AUTHORISED		= 4; /*! Signifies that a negative licensing response has been received. */
	private static final int AUTH_STATUS_RETRY_REQUESTED	= 5; /*! Signifies that the licensing check asked for a retry. */

	/**
	 * Reference to the Google Play Apk Expansion Policy, specifies the auth
	 * status and related data of the most recent authentication request.
	 */
	private APKExpansionPolicy m_apkPolicy = null;
	
	/**
	 * Store the current status of the license checker.
	 *
	 * This is a record of the most recent status of the authentication request.
	 */
	private int m_licenseCheckerStatus = AUTH_STATUS_NOT_AUTHENTICATED;
	
	static
	{
		// Runs once when the class is initialised, before any instance exists, so the native side
		// is prepared before anything can reach AuthenticateCallback.
		onNativeInit();
	}
	
	/**
	 * Native methods implemented by the native code.
	 */
	private static native void onNativeInit();
	
    /**
     * Receives one of the AUTH_STATUS values and the JSON string from
     * ConstructAuthenticateResponseJSON; it is called from the licensing callbacks, never from
     * Authenticate itself.
     */
    private native void AuthenticateCallback(int a_authStatus, String a_licenseData);
    
	/**
	 * Package name of the Google Play store.
	 */
	private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";
    
    /**
     * The log tag used by this class.
     */
    private static final String TAG = "NmgMarketplaceGooglePlayApkExpansion";
    
    /**
     * Determine if the application was installed from Google Play.
     * @param a_activity Reference to the host activity.
     **/
    private boolean IsGooglePlayInstall(Activity a_activity)
    {
        boolean inGPInstall;
        
        String iPackageName = a_activity.getPackageName();
        String iIntallerPackage = a_activity.getPackageManager().getInstallerPackageName(iPackageName);
        
        // Calling equals on the constant means a null installer name, returned when no installer
        // is recorded, yields false instead of throwing.
        if (GOOGLE_PLAY_PACKAGE.equals(iIntallerPackage))
        {
        	inGPInstall = true;
        }
        else
        {
        	inGPInstall = false;
        }
        
        return inGPInstall;
    }
	
    /**
     * Attempt to check that this code is running from a valid Google Play
     * store install.
     * The response will be asynchronously provided via the native
     * AuthenticateCallback()
     *
     * @return Returns true if the callback has been successfully set up, false on error.
     * @param a_activity The activity that is currently live.
     */
    public boolean Authenticate(Activity a_activity)
    {
        boolean iCallbackSetUp = true;
        
        // The permission is checked before anything else, so a missing permission returns false
        // even when a request is already pending, and it leaves the status unchanged.
        if (NmgPermissions.QueryPermission(a_activity,"com.android.vending.CHECK_LICENSE") == false)
        {
            NmgDebug.w(TAG, "Authentication failed. Missing required 'com.android.vending.CHECK_LICENSE' permission.");
            iCallbackSetUp = false;
        }
        else if(this.m_licenseCheckerStatus != AUTH_STATUS_IN_PROGRESS)
        {
        	// We only want one request at a time so check and make sure another isn't in progress.
            
        	final String deviceId = NmgSystem.GetDeviceAndroidId(a_activity) + NmgSystem.GetDeviceSerial();

            // Construct the LicenseChecker with a APKExpansionPolicy.
            AESObfuscator obfuscator = 
        		new AESObfuscator(
					NmgMarketplaceGooglePlay.UnobfuscatedSALT(),
					a_activity.getPackageName(),
					deviceId);
            
            // A new policy replaces the one from any earlier request; the callbacks read the
            // field, not a local, so they see whichever policy was set last.
            this.m_apkPolicy = new APKExpansionPolicy(a_activity, obfuscator);
            // Force the refresh of the relevant status the first time.
            this.m_apkPolicy.resetPolicy();

            LicenseChecker checker = new LicenseChecker(a_activity, this.m_apkPolicy, NmgMarketplaceGooglePlay.UnobfuscatedPublicKey());

            // Define an anonymous class to handle the response
            LicenseCheckerCallback callback = new LicenseCheckerCallback()
            {
            	// The license server says we have legitimate access
                @Override
                public void allow(int reason) 
                {
                	// Update our cached version of the licensing status.
                    m_licenseCheckerStatus = AUTH_STATUS_SUCCESS;

                    // Status is set before building the JSON so the string and the native call
                    // carry the same value; the reason from the library is passed through
                    // unchanged as licenseCode.
                    String licenseData = ConstructAuthenticateResponseJSON(m_licenseCheckerStatus, reason, m_apkPolicy);
                                        
                    NmgDebug.d(TAG, "Authentication successful.");
                    NmgDebug.v(TAG, licenseData);
                    
                    AuthenticateCallback(m_licenseCheckerStatus, licenseData);
                }

                @Override
                public void dontAllow(int reason) 
                {
                	// Policy.RETRY gets its own status so native code can tell a response that
                	// asks to try again from an outright refusal; any other reason counts as not
                	// authorised.
                	if (reason == Policy.RETRY)
                    {
                		m_licenseCheckerStatus = AUTH_STATUS_RETRY_REQUESTED;

                        String licenseData = ConstructAuthenticateResponseJSON(m_licenseCheckerStatus, reason, m_apkPolicy);
                                                
                        NmgDebug.d(TAG, "Retry requested.");
                        NmgDebug.v(TAG, licenseData);
                        
                        AuthenticateCallback(m_licenseCheckerStatus, licenseData);
                    }
                    else
                    {
                    	m_licenseCheckerStatus = AUTH_STATUS_NOT_AUTHORISED;

                        String licenseData = ConstructAuthenticateResponseJSON(m_licenseCheckerStatus, reason, m_apkPolicy);
                                                
                        NmgDebug.d(TAG, "Authentication rejected.");
                        NmgDebug.v(TAG, licenseData);
                        
                        AuthenticateCallback(m_licenseCheckerStatus, licenseData);
                    }
                }

                @Override
                public void applicationError(int errorCode)
                {
                    // This is a polite way of saying the developer made a mistake
                    // while setting up or calling the license checker library.
                    String licenseData;

                    m_licenseCheckerStatus = AUTH_STATUS_FAILED;

                    String strErrorCode;
                    // Maps the library's error constants to names for the log line only; an
                    // unlisted code is logged as "unknown error".
                    switch(errorCode)
                    {
                    case ERROR_INVALID_PACKAGE_NAME:
                        strErrorCode = "ERROR_INVALID_PACKAGE_NAME";
                        break;

                    case ERROR_NON_MATCHING_UID:
                        strErrorCode = "ERROR_NON_MATCHING_UID";
                        break;

                    case ERROR_NOT_MARKET_MANAGED:
                        strErrorCode = "ERROR_NOT_MARKET_MANAGED";
                        break;

                    case ERROR_CHECK_IN_PROGRESS:
                        strErrorCode = "ERROR_CHECK_IN_PROGRESS";
                        break;

                    case ERROR_INVALID_PUBLIC_KEY:
                        strErrorCode = "ERROR_INVALID_PUBLIC_KEY";
                        break;

                    case ERROR_MISSING_PERMISSION:
                        strErrorCode = "ERROR_MISSING_PERMISSION";
                        break;

                    default:
                        strErrorCode = "unknown error";
                        break;
                    }

                    // An application error has no licence reason, so -1 fills licenseCode; the
                    // named error reaches only the log, not the native side.
                    licenseData = ConstructAuthenticateResponseJSON(m_licenseCheckerStatus, -1, m_apkPolicy);

                    NmgDebug.d(TAG, "Authentication failed. (" + strErrorCode + ")");
                    NmgDebug.v(TAG, licenseData);
                    
                    AuthenticateCallback(m_licenseCheckerStatus, licenseData);
                }
            };
            
            // Set before checkAccess so that a callback delivered at any point after it, even
            // during checkAccess itself, overwrites IN_PROGRESS instead of being overwritten by
            // it.
            this.m_licenseCheckerStatus = AUTH_STATUS_IN_PROGRESS;

            checker.checkAccess(callback);  
            
            // True means only that the check was started; the result arrives later through
            // AuthenticateCallback.
            iCallbackSetUp = true;
        }
        
    	// There was already a licensing request in progress.
        // Do nothing, and don't set up a callback.
        else
        {
            // A pending request is left alone and false is returned; no second checker is created
            // and this call produces no callback.
            iCallbackSetUp = false;
        }
        
        return iCallbackSetUp;
    }
    
	/**
	 * Builds the JSON by hand. With no policy or no expansion URLs, status 3 and code -1 give {
	 * "authStatus":3, "licenseCode":-1 }. Otherwise an "expansionFiles" array is added, with one
	 * object per index holding url, fileName and fileSize.
	 */
	private static String ConstructAuthenticateResponseJSON(int a_authStatus, int a_licenseCode, APKExpansionPolicy a_policy)
	{
		StringBuilder sb = new StringBuilder();

		sb.append( "{ " );
		sb.append( "\"authStatus\":" );
		sb.append( a_authStatus );
		sb.append( ", " );
		sb.append( "\"licenseCode\":" );
		sb.append( a_licenseCode );

		if( a_policy != null && a_policy.getExpansionURLCount() > 0 )
		{
			sb.append( ", \"expansionFiles\": [" );
			// The loop re-reads getExpansionURLCount on each pass and uses the same index for URL,
			// name and size, so the three lists are taken to line up by index.
			for(int i = 0; i < a_policy.getExpansionURLCount(); ++i)
			{
				sb.append( "{ " );
				sb.append( "\"url\": \"" );
				sb.append( a_policy.getExpansionURL(i) );
				sb.append("\",");
				sb.append( " \"fileName\": \"" );
				sb.append( a_policy.getExpansionFileName(i) );
				sb.append( "\", \"fileSize\": " );
				sb.append( a_policy.getExpansionFileSize(i) );
				sb.append( "}" );
				// A comma follows every entry but the last: with two files it is written after
				// index 0 only, which keeps the array valid.
				if( i < a_policy.getExpansionURLCount() - 1 ) sb.append( "," );
			}
			sb.append( "]" );
		}
		sb.append( " }" );
		return sb.toString();
	}
}
