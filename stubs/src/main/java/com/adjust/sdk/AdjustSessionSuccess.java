// Stand-in for the Adjust SDK's AdjustSessionSuccess: the answer to a tracked session.
package com.adjust.sdk;

public class AdjustSessionSuccess
{
    public final String adid;
    /**
     * Lacks the SDK's timestamp and jsonResponse fields.
     */
    public final String message;

    AdjustSessionSuccess(String adid, String message)
    {
        this.adid = adid;
        this.message = message;
    }

    @Override
    public String toString()
    {
        return "Session Success msg:" + message + " adid:" + adid;
    }
}
