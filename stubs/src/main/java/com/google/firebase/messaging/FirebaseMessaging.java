// Stand-in for Firebase Cloud Messaging (firebase-messaging): keeps the auto-init setting in the
// default FirebaseApp's preferences.
package com.google.firebase.messaging;

import android.content.Context;

import com.google.firebase.FirebaseApp;

public class FirebaseMessaging
{
    private static final String SETTINGS = "com.google.firebase.messaging";
    private static final String KEY_AUTO_INIT = "auto_init";

    private final FirebaseApp m_app;

    private FirebaseMessaging(FirebaseApp app)
    {
        m_app = app;
    }

    public static FirebaseMessaging getInstance()
    {
        return new FirebaseMessaging(FirebaseApp.getInstance());
    }

    public void setAutoInitEnabled(boolean enable)
    {
        m_app.getApplicationContext().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_AUTO_INIT, enable).apply();
    }
}
