// Stand-in for Tapjoy's legacy offer wall notifier (com.tapjoy).
package com.tapjoy;

public interface TapjoyOffersNotifier
{
    void getOffersResponse();

    void getOffersResponseFailed(String errorMessage);
}
