// Stand-in for Firebase instance id's result (firebase-iid): the instance id and its push token.
package com.google.firebase.iid;

public class InstanceIdResult
{
    private final String m_id;
    private final String m_token;

    InstanceIdResult(String id, String token)
    {
        m_id = id;
        m_token = token;
    }

    public String getId()
    {
        return m_id;
    }

    public String getToken()
    {
        return m_token;
    }
}
