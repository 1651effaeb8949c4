// Stand-in for AdColony's video ad (com.jirbo.adcolony); see AdColonyAd.
package com.jirbo.adcolony;

public class AdColonyVideoAd extends AdColonyAd
{
    public AdColonyVideoAd(String zoneId)
    {
        super(zoneId);
    }
}
