// Stand-in for the Adjust SDK's AdjustEventFailure: the answer to a tracked event.
package com.adjust.sdk;

public class AdjustEventFailure
{
    public final String eventToken;
    public final String adid;
    /**
     * No timestamp, willRetry, callbackId or jsonResponse, unlike the SDK's.
     */
    public final String message;

    AdjustEventFailure(String eventToken, String adid, String message)
    {
        this.eventToken = eventToken;
        this.adid = adid;
        this.message = message;
    }

    @Override
    public String toString()
    {
        return "Event Failure msg:" + message + " adid:" + adid + " event:" + eventToken;
    }
}
