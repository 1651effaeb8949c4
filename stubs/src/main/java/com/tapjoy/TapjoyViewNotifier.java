// Stand-in for Tapjoy's legacy view notifier (com.tapjoy).
package com.tapjoy;

public interface TapjoyViewNotifier
{
    void viewWillOpen(int viewType);

    void viewDidOpen(int viewType);

    void viewWillClose(int viewType);

    void viewDidClose(int viewType);
}
