// Stand-in for Firebase instance id (firebase-iid): the app instance's id and push token, made
// here on first use and kept in the default FirebaseApp's preferences until deleteInstanceId.
// Nothing reaches a network.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId
{
    private static final String SETTINGS = "com.google.firebase.iid";
    private static final String KEY_ID = "id";
    private static final String KEY_TOKEN = "token";

    private final SharedPreferences m_settings;

    private FirebaseInstanceId(FirebaseApp app)
    {
        m_settings = app.getApplicationContext().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    public static FirebaseInstanceId getInstance()
    {
        return new FirebaseInstanceId(FirebaseApp.getInstance());
    }

    public synchronized Task<InstanceIdResult> getInstanceId()
    {
        if (!m_settings.contains(KEY_TOKEN))
        {
            m_settings.edit()
                    .putString(KEY_ID, UUID.randomUUID().toString())
                    .putString(KEY_TOKEN, UUID.randomUUID().toString())
                    .apply();
        }
        // The task is already complete here; Firebase's may complete later, once the id and token
        // are fetched.
        return Task.forResult(new InstanceIdResult(m_settings.getString(KEY_ID, null), m_settings.getString(KEY_TOKEN, null)));
    }

    /** Deletes the id and its token; the next getInstanceId makes new ones. */
    public synchronized void deleteInstanceId() throws IOException
    {
        m_settings.edit().remove(KEY_ID).remove(KEY_TOKEN).apply();
    }
}
