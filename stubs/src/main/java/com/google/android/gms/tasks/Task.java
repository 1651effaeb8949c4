// Stand-in for Google Play services' Task (play-services-tasks): the result of an operation the
// stand-ins have already finished. As on a device, listeners run later on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T>
{
    private final T m_result;
    private final Exception m_exception;

    private Task(T result, Exception exception)
    {
        m_result = result;
        m_exception = exception;
    }

    public static <T> Task<T> forResult(T result)
    {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception)
    {
        return new Task<>(null, exception);
    }

    public boolean isComplete()
    {
        return true;
    }

    public boolean isSuccessful()
    {
        return m_exception == null;
    }

    public Exception getException()
    {
        return m_exception;
    }

    public T getResult()
    {
        if (m_exception != null)
        {
            // The library throws RuntimeExecutionException here, while this stub wraps the failure
            // in a plain RuntimeException.
            throw new RuntimeException(m_exception);
        }
        return m_result;
    }

    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X
    {
        if (exceptionType.isInstance(m_exception))
        {
            throw exceptionType.cast(m_exception);
        }
        return getResult();
    }

    private Task<T> post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
        return this;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener)
    {
        return isSuccessful() ? post(() -> listener.onSuccess(m_result)) : this;
    }

    /**
     * The activity is ignored, so the listener is not removed when the activity stops, as the
     * library does in onStop.
     */
    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener)
    {
        return addOnSuccessListener(listener);
    }

    public Task<T> addOnFailureListener(OnFailureListener listener)
    {
        return isSuccessful() ? this : post(() -> listener.onFailure(m_exception));
    }

    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener)
    {
        return addOnFailureListener(listener);
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener)
    {
        return post(() -> listener.onComplete(this));
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener)
    {
        return addOnCompleteListener(listener);
    }
}
