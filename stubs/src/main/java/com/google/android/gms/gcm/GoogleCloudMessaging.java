// Stand-in for Google Cloud Messaging (play-services-gcm): registration with the push service. The
// registration id is made here and kept in the app's preferences until unregister; nothing reaches
// a network.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
    private static final String SETTINGS = "com.google.android.gms.gcm";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private final Context m_context;

    private GoogleCloudMessaging(Context context)
    {
        m_context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context)
    {
        return new GoogleCloudMessaging(context);
    }

    private SharedPreferences settings()
    {
        return m_context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    /** The device's registration id for these senders; the same one until unregister. */
    public String register(String... senderIds) throws IOException
    {
        String registrationId = settings().getString(KEY_REGISTRATION_ID, null);
        if (registrationId == null)
        {
            registrationId = UUID.randomUUID().toString();
            settings().edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
        }
        return registrationId;
    }

    public void unregister() throws IOException
    {
        settings().edit().remove(KEY_REGISTRATION_ID).apply();
    }

    public void close()
    {
    }
}
