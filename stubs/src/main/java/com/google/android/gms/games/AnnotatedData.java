// Stand-in for Play Games services' AnnotatedData (play-services-games): loaded data.
package com.google.android.gms.games;

public class AnnotatedData<T>
{
    private final T m_data;

    public AnnotatedData(T data)
    {
        m_data = data;
    }

    public T get()
    {
        return m_data;
    }
}
