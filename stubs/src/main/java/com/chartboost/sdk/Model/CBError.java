// Stand-in for Chartboost's errors (com.chartboost.sdk.Model): why an impression or click failed.
package com.chartboost.sdk.Model;

public final class CBError
{
    public enum CBImpressionError
    {
        SESSION_NOT_STARTED,
        NO_AD_FOUND
    }

    public enum CBClickError
    {
        URI_INVALID
    }
}
