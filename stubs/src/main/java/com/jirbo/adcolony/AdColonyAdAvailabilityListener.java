// Stand-in for AdColony's zone availability listener (com.jirbo.adcolony).
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener
{
    void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
