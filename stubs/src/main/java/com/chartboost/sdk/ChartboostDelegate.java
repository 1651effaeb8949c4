// Stand-in for Chartboost's delegate (com.chartboost.sdk): every location may be requested and
// displayed unless the app's delegate says otherwise.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public abstract class ChartboostDelegate
{
    public boolean shouldRequestInterstitial(String location)
    {
        return true;
    }

    public boolean shouldDisplayInterstitial(String location)
    {
        return true;
    }

    public void didCacheInterstitial(String location)
    {
    }

    public void didDisplayInterstitial(String location)
    {
    }

    public void didDismissInterstitial(String location)
    {
    }

    public void didCloseInterstitial(String location)
    {
    }

    public void didClickInterstitial(String location)
    {
    }

    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error)
    {
    }

    public void didInitialize()
    {
    }

    public void didFailToRecordClick(String uri, CBError.CBClickError error)
    {
    }
}
