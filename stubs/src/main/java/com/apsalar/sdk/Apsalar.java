// Stand-in for the Apsalar analytics SDK (com.apsalar.sdk.Apsalar). Nothing is sent: it keeps the
// session's key and secret, whether a session runs, whether its network receiver is registered
// (from the start of a session until it is unregistered), and each event logged during a session.
package com.apsalar.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Apsalar
{
    private static String s_apiKey;
    private static String s_secret;
    private static boolean s_sessionActive = false;
    private static boolean s_receiverRegistered = false;
    private static final List<String> s_events = new ArrayList<>();

    public static synchronized void startSession(Context context, String apiKey, String secret)
    {
        s_apiKey = apiKey;
        s_secret = secret;
        s_sessionActive = true;
        s_receiverRegistered = true;
    }

    public static synchronized void endSession()
    {
        s_sessionActive = false;
    }

    public static synchronized void event(String name)
    {
        if (s_sessionActive)
        {
            s_events.add(name);
        }
    }

    public static synchronized void eventJSON(String name, JSONObject args)
    {
        if (s_sessionActive)
        {
            s_events.add(name + " " + args);
        }
    }

    public static synchronized void unregisterApsalarReceiver()
    {
        s_receiverRegistered = false;
    }
}
