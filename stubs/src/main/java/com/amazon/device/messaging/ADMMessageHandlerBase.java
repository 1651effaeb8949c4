// Stand-in for Amazon Device Messaging's handler service: turns each ADM intent into the matching
// callback, off the main thread.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService
{
    protected ADMMessageHandlerBase(String name)
    {
        super(name);
    }

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    protected abstract void onRegistrationError(String error);

    protected abstract void onMessage(Intent intent);

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (ADM.ACTION_RECEIVE.equals(intent.getAction()))
        {
            onMessage(intent);
        }
        else if (intent.hasExtra(ADM.EXTRA_UNREGISTERED))
        {
            onUnregistered(intent.getStringExtra(ADM.EXTRA_UNREGISTERED));
        }
        else if (intent.hasExtra(ADM.EXTRA_REGISTRATION_ID))
        {
            onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
        }
        else
        {
            onRegistrationError(intent.getStringExtra("error"));
        }
    }
}
