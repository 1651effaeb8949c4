// Stand-in for Playhaven's open request (com.playhaven.android.req): opens a session when Playhaven
// is configured with a token and a secret, and fails otherwise.
package com.playhaven.android.req;

import android.content.Context;

import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;

public class OpenRequest
{
    private RequestListener m_listener;

    public void setResponseHandler(RequestListener listener)
    {
        m_listener = listener;
    }

    public void send(Context context)
    {
        PlayHaven.post(() -> {
            if (PlayHaven.isConfigured())
            {
                m_listener.handleResponse(context, "{}");
            }
            else
            {
                m_listener.handleResponse(context, new PlayHavenException("Playhaven is not configured"));
            }
        });
    }
}
