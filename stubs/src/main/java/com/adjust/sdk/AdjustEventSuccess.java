// Stand-in for the Adjust SDK's AdjustEventSuccess: the answer to a tracked event.
package com.adjust.sdk;

public class AdjustEventSuccess
{
    public final String eventToken;
    public final String adid;
    /**
     * No timestamp, callbackId or jsonResponse, unlike the SDK's class.
     */
    public final String message;

    AdjustEventSuccess(String eventToken, String adid, String message)
    {
        this.eventToken = eventToken;
        this.adid = adid;
        this.message = message;
    }

    @Override
    public String toString()
    {
        return "Event Success msg:" + message + " adid:" + adid + " event:" + eventToken;
    }
}
