// Stand-in for the License Verification Library (LVL, com.google.android.vending.licensing): the
// licence server's answers a policy is given.
package com.google.android.vending.licensing;

public interface Policy
{
    int LICENSED = 1;
    int NOT_LICENSED = 2;
    int RETRY = 3;

    /** Keeps the licence server's answer. */
    void processServerResponse(int response);
}
