// Stand-in for the zap ad engine's ad selection result (com.meldelix.sdk.zap.adengine): whether the
// ad server answered, and the ad it chose for each slot.
package com.meldelix.sdk.zap.adengine;

import com.meldelix.sdk.zap.model.AdSlotResult;

import java.util.Map;

public class SelectAdsResult
{
    private final boolean m_success;
    private final Map<String, AdSlotResult> m_ads;

    SelectAdsResult(boolean success, Map<String, AdSlotResult> ads)
    {
        m_success = success;
        m_ads = ads;
    }

    public boolean isSuccess()
    {
        return m_success;
    }

    public Map<String, AdSlotResult> getAds()
    {
        return m_ads;
    }
}
