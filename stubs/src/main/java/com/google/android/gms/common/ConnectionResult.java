// Stand-in for Google Play services' ConnectionResult (com.google.android.gms:play-services-base):
// the result codes the project compares with.
package com.google.android.gms.common;

public class ConnectionResult
{
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int INVALID_ACCOUNT = 5;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int NETWORK_ERROR = 7;
    public static final int INTERNAL_ERROR = 8;
    public static final int SERVICE_INVALID = 9;
    public static final int DEVELOPER_ERROR = 10;
    public static final int LICENSE_CHECK_FAILED = 11;

    // Legacy API (GoogleApiClient): a failed connection's code and, when the user can fix it, the
    // screen that does.
    private final int m_errorCode;
    /**
     * This stub keeps an Intent where the real class keeps a PendingIntent, so the resolution
     * starts with startActivityForResult rather than startIntentSenderForResult.
     */
    private final android.content.Intent m_resolution;

    public ConnectionResult(int errorCode, android.content.Intent resolution)
    {
        m_errorCode = errorCode;
        m_resolution = resolution;
    }

    public int getErrorCode()
    {
        return m_errorCode;
    }

    public boolean hasResolution()
    {
        return m_resolution != null;
    }

    public void startResolutionForResult(android.app.Activity activity, int requestCode)
            throws android.content.IntentSender.SendIntentException
    {
        if (m_resolution == null)
        {
            throw new android.content.IntentSender.SendIntentException("no resolution");
        }
        activity.startActivityForResult(m_resolution, requestCode);
    }
}
