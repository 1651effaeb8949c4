// Stand-in for the License Verification Library (LVL, com.google.android.vending.licensing): the
// licence server's answers a policy is given.
package com.google.android.vending.licensing;

public interface Policy
{
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    /** Keeps the licence server's answer. */
    void processServerResponse(int response);
}
