// Stand-in for the Adjust SDK's OnAttributionChangedListener listener.
package com.adjust.sdk;

public interface OnAttributionChangedListener
{
    void onAttributionChanged(AdjustAttribution attribution);
}
