// Stand-in for Firebase Cloud Messaging's message (firebase-messaging), read from the extras of
// the intent that delivers it: "from", "collapse_key", the "gcm.notification.*" fields of a
// notification message, and every other string extra as data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage
{
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    public static class Notification
    {
        private final Bundle m_extras;

        Notification(Bundle extras)
        {
            m_extras = extras;
        }

        public String getTitle()
        {
            return m_extras.getString(NOTIFICATION_PREFIX + "title");
        }

        public String getBody()
        {
            return m_extras.getString(NOTIFICATION_PREFIX + "body");
        }

        public String getIcon()
        {
            return m_extras.getString(NOTIFICATION_PREFIX + "icon");
        }
    }

    private final Bundle m_extras;

    public RemoteMessage(Bundle extras)
    {
        m_extras = extras;
    }

    public String getFrom()
    {
        return m_extras.getString("from");
    }

    public String getCollapseKey()
    {
        return m_extras.getString("collapse_key");
    }

    public Map<String, String> getData()
    {
        Map<String, String> data = new HashMap<>();
        for (String key : m_extras.keySet())
        {
            Object value = m_extras.get(key);
            // Other gcm. and google. keys stay in the data here; Firebase's getData leaves out
            // every key with those prefixes, and message_type as well.
            if (value instanceof String && !key.equals("from") && !key.equals("collapse_key") && !key.startsWith(NOTIFICATION_PREFIX))
            {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** Null for a data-only message. */
    public Notification getNotification()
    {
        for (String key : m_extras.keySet())
        {
            if (key.startsWith(NOTIFICATION_PREFIX))
            {
                return new Notification(m_extras);
            }
        }
        return null;
    }
}
