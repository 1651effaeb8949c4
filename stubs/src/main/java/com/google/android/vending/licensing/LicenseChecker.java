// Stand-in for the License Verification Library (LVL): the licence check. There is no licence
// server here: the check always refuses (NOT_LICENSED). As on a device, the answer arrives later,
// on the main thread.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker
{
    private final Policy m_policy;

    /**
     * Ignores the key, which the LVL decodes here, throwing IllegalArgumentException if it is
     * invalid.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
    {
        m_policy = policy;
    }

    public void checkAccess(final LicenseCheckerCallback callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                m_policy.processServerResponse(Policy.NOT_LICENSED);
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }
}
