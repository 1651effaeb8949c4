// Stand-in for Tapjoy's legacy connect notifier (com.tapjoy).
package com.tapjoy;

public interface TapjoyConnectNotifier
{
    void connectSuccess();

    void connectFail();
}
