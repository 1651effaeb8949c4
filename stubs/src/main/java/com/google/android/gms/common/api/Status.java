// Stand-in for Google Play services' Status (play-services-base): a status code, an optional
// message and, for a failure the user can fix, the screen that fixes it.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class Status implements Result
{
    /** Codes the stand-ins give: sign-in needed, user cancelled, sign-in refused. */
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int CANCELED = 16;
    public static final int SIGN_IN_FAILED = 12500;

    private final int m_statusCode;
    private final String m_statusMessage;
    /**
     * This stub keeps an Intent where the real Status keeps a PendingIntent, which it starts with
     * startIntentSenderForResult.
     */
    private final Intent m_resolution;

    public Status(int statusCode)
    {
        this(statusCode, null, null);
    }

    public Status(int statusCode, String statusMessage, Intent resolution)
    {
        m_statusCode = statusCode;
        m_statusMessage = statusMessage;
        m_resolution = resolution;
    }

    public int getStatusCode()
    {
        return m_statusCode;
    }

    public String getStatusMessage()
    {
        return m_statusMessage;
    }

    public boolean isSuccess()
    {
        return m_statusCode <= 0;
    }

    public boolean isCanceled()
    {
        return m_statusCode == CANCELED;
    }

    public boolean hasResolution()
    {
        return m_resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
    {
        if (m_resolution == null)
        {
            throw new IntentSender.SendIntentException("no resolution");
        }
        activity.startActivityForResult(m_resolution, requestCode);
    }

    @Override
    public Status getStatus()
    {
        return this;
    }

    @Override
    public String toString()
    {
        return "Status{statusCode=" + m_statusCode + ", statusMessage=" + m_statusMessage + ", resolution=" + m_resolution + "}";
    }
}
