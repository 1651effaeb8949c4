// Stand-in for the zap ad engine's slot result (com.meldelix.sdk.zap.model): the ad chosen for a
// slot.
package com.meldelix.sdk.zap.model;

public class AdSlotResult
{
    public final LineItem ad;

    public AdSlotResult(LineItem ad)
    {
        this.ad = ad;
    }
}
