// Stand-in for the Adjust SDK's OnSessionTrackingFailedListener listener.
package com.adjust.sdk;

public interface OnSessionTrackingFailedListener
{
    void onFinishedSessionTrackingFailed(AdjustSessionFailure sessionFailureResponseData);
}
