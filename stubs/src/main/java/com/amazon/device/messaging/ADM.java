// Stand-in for Amazon Device Messaging (ADM, the framework on Amazon devices). Registration is
// made here: the registration id is kept in the app's preferences, and the answer is sent, as ADM
// sends it, to the app's receiver (action com.amazon.device.messaging.intent.REGISTRATION).
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM
{
    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";

    private static final String SETTINGS = "com.amazon.device.messaging";

    private final Context m_context;

    public ADM(Context context)
    {
        m_context = context.getApplicationContext();
    }

    private SharedPreferences settings()
    {
        return m_context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    /** This stand-in is the device's ADM framework, so ADM is supported. */
    public boolean isSupported()
    {
        return true;
    }

    public String getRegistrationId()
    {
        return settings().getString(EXTRA_REGISTRATION_ID, null);
    }

    public void startRegister()
    {
        // The id is made on the spot from a random UUID and the answer is broadcast at once,
        // whereas real ADM gets the id from Amazon's servers and answers later.
        String registrationId = UUID.randomUUID().toString();
        settings().edit().putString(EXTRA_REGISTRATION_ID, registrationId).apply();
        send(new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, registrationId));
    }

    public void startUnregister()
    {
        String registrationId = getRegistrationId();
        settings().edit().remove(EXTRA_REGISTRATION_ID).apply();
        send(new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, registrationId));
    }

    private void send(Intent intent)
    {
        m_context.sendBroadcast(intent.setPackage(m_context.getPackageName()));
    }
}
