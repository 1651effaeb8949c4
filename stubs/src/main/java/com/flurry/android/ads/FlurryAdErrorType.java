// Stand-in for Flurry's ad error types (com.flurry.android.ads).
package com.flurry.android.ads;

public enum FlurryAdErrorType
{
    FETCH,
    RENDER
}
