// Stand-in for Tapjoy's view listener (com.tapjoy).
package com.tapjoy;

public interface TJViewListener
{
    void onViewWillOpen(int viewType);

    void onViewDidOpen(int viewType);

    void onViewWillClose(int viewType);

    void onViewDidClose(int viewType);
}
