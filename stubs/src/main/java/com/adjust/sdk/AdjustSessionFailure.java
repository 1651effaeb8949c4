// Stand-in for the Adjust SDK's AdjustSessionFailure: the answer to a tracked session.
package com.adjust.sdk;

public class AdjustSessionFailure
{
    public final String adid;
    /**
     * Lacks the SDK's timestamp, willRetry and jsonResponse fields.
     */
    public final String message;

    AdjustSessionFailure(String adid, String message)
    {
        this.adid = adid;
        this.message = message;
    }

    @Override
    public String toString()
    {
        return "Session Failure msg:" + message + " adid:" + adid;
    }
}
