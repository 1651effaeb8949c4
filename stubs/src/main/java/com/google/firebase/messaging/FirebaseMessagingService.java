// Stand-in for Firebase Cloud Messaging's service (firebase-messaging): Play services start it with
// a new push token (action com.google.firebase.messaging.NEW_TOKEN, extra "token") or a message
// (action com.google.firebase.MESSAGING_EVENT, the message in the extras); it hands each to the
// app's subclass.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onNewToken(String token)
    {
    }

    public void onMessageReceived(RemoteMessage message)
    {
    }

    public void onDeletedMessages()
    {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction()))
        {
            onNewToken(intent.getStringExtra("token"));
        }
        else if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction()))
        {
            Bundle extras = intent.getExtras();
            // Every messaging event reaches onMessageReceived here; Firebase calls
            // onDeletedMessages instead for a deleted-messages event, which this stub never does.
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
