// Stand-in for the Facebook SDK's Profile: the logged-in user's id and name.
package com.facebook;

public final class Profile
{
    private static Profile s_current;

    private final String m_id;
    private final String m_name;

    public Profile(String id, String name)
    {
        m_id = id;
        m_name = name;
    }

    public static synchronized Profile getCurrentProfile()
    {
        return s_current;
    }

    public static synchronized void setCurrentProfile(Profile profile)
    {
        s_current = profile;
    }

    @Override
    public String toString()
    {
        return m_id + " " + m_name;
    }
}
