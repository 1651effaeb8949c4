// Stand-in for Firebase's app (firebase-common): the default app, made from the application's
// context; the other Firebase stand-ins keep their state through it.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp
{
    private static FirebaseApp s_defaultApp;

    private final Context m_applicationContext;

    private FirebaseApp(Context applicationContext)
    {
        m_applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context)
    {
        // Unlike Firebase, which keeps a default app once it is initialised, this stub replaces it
        // when given another application's context.
        if (s_defaultApp == null || s_defaultApp.m_applicationContext != context.getApplicationContext())
        {
            s_defaultApp = new FirebaseApp(context.getApplicationContext());
        }
        return s_defaultApp;
    }

    public static synchronized FirebaseApp getInstance()
    {
        if (s_defaultApp == null)
        {
            throw new IllegalStateException("Default FirebaseApp is not initialized: call FirebaseApp.initializeApp(Context) first.");
        }
        return s_defaultApp;
    }

    public Context getApplicationContext()
    {
        return m_applicationContext;
    }
}
