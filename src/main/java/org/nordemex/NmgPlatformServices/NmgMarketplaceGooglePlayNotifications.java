/*
 * Sets up Firebase Cloud Messaging for push notifications and passes the device token to
 * NmgNotification. Register and Unregister act only while the messaging instance stored by a
 * successful Initialise is present. Deinitialise clears that instance, after which both do
 * nothing.
 */
package org.nordemex.NmgPlatformServices;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgNotification;

public class NmgMarketplaceGooglePlayNotifications {
    private final static String TAG = "NmgMarketplaceGooglePlayNotifications";
    private static FirebaseMessaging s_firebaseMessaging = null;

    /**
     * Returns false without touching Firebase when Play Services are not usable. Auto-init is
     * turned on so a token is generated without an explicit request.
     */
    public static boolean Initialise(final Activity activity) {
        if (CheckGooglePlayServicesInstalled(activity))
        {
            FirebaseApp.initializeApp(activity.getApplicationContext());
            s_firebaseMessaging = FirebaseMessaging.getInstance();
            s_firebaseMessaging.setAutoInitEnabled(true);
            FirebaseInstanceId.getInstance();
            return true;
        }
        else
        {
            NmgDebug.w(TAG, "Google Play Services not installed or not supported.");
            return false;
        }
    }

    public static void Deinitialise()
    {
        if (s_firebaseMessaging != null) {
            s_firebaseMessaging = null;
        }
    }

    /**
     * When the availability check does not return SUCCESS, it posts the platform's prompt on the
     * main thread and returns false without waiting.
     */
    private static boolean CheckGooglePlayServicesInstalled(final Activity activity) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int canConnectToGooglePlayServices = api.isGooglePlayServicesAvailable(activity);
        if (ConnectionResult.SUCCESS != canConnectToGooglePlayServices) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    GoogleApiAvailability
                            .getInstance()
                            .makeGooglePlayServicesAvailable(activity);
                }
            });

            return false;
        }
        return true;
    }

    /**
     * The token arrives asynchronously through SetDeviceToken; a failed token request is not
     * reported.
     */
    public static void Register()
    {
        if (s_firebaseMessaging != null) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            NmgNotification.SetDeviceToken(instanceIdResult.getToken());
                        }
                    });
        }
    }

    /**
     * deleteInstanceId is a blocking call that can throw IOException; a failure is only logged and
     * not passed on.
     */
    public static void Unregister()
    {
        try {
            if (s_firebaseMessaging != null) {
                FirebaseInstanceId.getInstance().deleteInstanceId();
            }
        } catch (IOException e) {
            NmgDebug.e(TAG, "Failed to remove instanceID", e);
        }
    }
}
