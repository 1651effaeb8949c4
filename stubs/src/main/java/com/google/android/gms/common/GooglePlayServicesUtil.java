// Stand-in for Google Play services' availability check (play-services-base). Play services count
// as available when the package com.google.android.gms is installed on the device.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil
{
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public static int isGooglePlayServicesAvailable(Context context)
    {
        try
        {
            PackageManager packageManager = context.getPackageManager();
            // Only whether the package is installed and enabled is checked here; the real check
            // also compares the installed version and the package signature, so
            // SERVICE_VERSION_UPDATE_REQUIRED and SERVICE_INVALID, which it can return, never come
            // from this stub.
            return packageManager.getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0).enabled
                    ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public static boolean isUserRecoverableError(int errorCode)
    {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED
                || errorCode == ConnectionResult.SERVICE_INVALID;
    }

    public static String getErrorString(int errorCode)
    {
        switch (errorCode)
        {
            case ConnectionResult.SUCCESS: return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING: return "SERVICE_MISSING";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: return "SERVICE_VERSION_UPDATE_REQUIRED";
            case ConnectionResult.SERVICE_DISABLED: return "SERVICE_DISABLED";
            case ConnectionResult.SIGN_IN_REQUIRED: return "SIGN_IN_REQUIRED";
            case ConnectionResult.INVALID_ACCOUNT: return "INVALID_ACCOUNT";
            case ConnectionResult.RESOLUTION_REQUIRED: return "RESOLUTION_REQUIRED";
            case ConnectionResult.NETWORK_ERROR: return "NETWORK_ERROR";
            case ConnectionResult.INTERNAL_ERROR: return "INTERNAL_ERROR";
            case ConnectionResult.SERVICE_INVALID: return "SERVICE_INVALID";
            case ConnectionResult.DEVELOPER_ERROR: return "DEVELOPER_ERROR";
            case ConnectionResult.LICENSE_CHECK_FAILED: return "LICENSE_CHECK_FAILED";
            default: return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }

    /**
     * A dialog that tells the user what stops Play services; null when the error can't be
     * recovered by the user. requestCode is kept for the install flow a device would start.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
    {
        if (!isUserRecoverableError(errorCode))
        {
            return null;
        }
        // This dialog has only an OK button, while the real one's button starts the install,
        // update or enable flow for Play services.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services: " + getErrorString(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
