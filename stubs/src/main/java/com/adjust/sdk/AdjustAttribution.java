// Stand-in for the Adjust SDK's AdjustAttribution: the tracker an install is attributed to.
package com.adjust.sdk;

public class AdjustAttribution
{
    /**
     * Lacks the SDK's network, campaign, adgroup and creative fields.
     */
    public final String trackerToken;
    public final String adid;

    AdjustAttribution(String trackerToken, String adid)
    {
        this.trackerToken = trackerToken;
        this.adid = adid;
    }

    @Override
    public String toString()
    {
        return "tt:" + trackerToken + " adid:" + adid;
    }
}
