// Stand-in for Google Play services' PendingResult (play-services-base): the result of a call the
// stand-ins have already answered. As on a device, a callback runs later on the main thread, and
// await() (meant for worker threads) hands the result back at once.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result>
{
    private final R m_result;

    public PendingResult(R result)
    {
        m_result = result;
    }

    public R await()
    {
        // There is no main-thread check here, unlike the real await, which throws
        // IllegalStateException on the main thread.
        return m_result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback)
    {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(m_result));
    }
}
