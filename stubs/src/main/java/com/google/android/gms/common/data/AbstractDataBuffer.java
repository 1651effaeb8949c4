// Stand-in for Google Play services' AbstractDataBuffer (play-services-base): a list of results
// that is read, then closed; reading a closed buffer fails.
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDataBuffer<T>
{
    private List<T> m_items;

    protected AbstractDataBuffer(List<T> items)
    {
        m_items = new ArrayList<>(items);
    }

    public int getCount()
    {
        return m_items.size();
    }

    public T get(int position)
    {
        return m_items.get(position);
    }

    public void close()
    {
        m_items = new ArrayList<>();
    }

    public void release()
    {
        close();
    }
}
