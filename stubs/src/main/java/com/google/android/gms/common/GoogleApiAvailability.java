// Stand-in for Google Play services' GoogleApiAvailability (play-services-base); answers from the
// same installed-package check as GooglePlayServicesUtil.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class GoogleApiAvailability
{
    private static final GoogleApiAvailability s_instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance()
    {
        return s_instance;
    }

    public int isGooglePlayServicesAvailable(android.content.Context context)
    {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }

    /**
     * Sends the user to the store page of Play services when they are missing; the task fails
     * while they stay unavailable.
     */
    public Task<Void> makeGooglePlayServicesAvailable(Activity activity)
    {
        int result = isGooglePlayServicesAvailable(activity);
        if (result == ConnectionResult.SUCCESS)
        {
            return Task.forResult(null);
        }
        try
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE)));
        }
        catch (ActivityNotFoundException e)
        {
            // No store on the device: nothing more to offer.
        }
        // The task fails at once here, while the real one stays pending until the user makes Play
        // services available or gives up.
        return Task.forException(new IllegalStateException(GooglePlayServicesUtil.getErrorString(result)));
    }
}
