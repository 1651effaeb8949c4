// Stand-in for Google Play services' ApiException (play-services-base): a failed call's Status.
package com.google.android.gms.common.api;

public class ApiException extends Exception
{
    private final Status m_status;

    public ApiException(Status status)
    {
        super(status.getStatusCode() + ": " + (status.getStatusMessage() != null ? status.getStatusMessage() : ""));
        m_status = status;
    }

    public int getStatusCode()
    {
        return m_status.getStatusCode();
    }
}
