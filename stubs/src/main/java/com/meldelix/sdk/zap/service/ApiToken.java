// Stand-in for the zap ad engine's API token (com.meldelix.sdk.zap.service): the credentials that
// the ad server checks. It keeps them; a token with an app key and a secret key is accepted.
package com.meldelix.sdk.zap.service;

public class ApiToken
{
    private final int m_snId;
    private final String m_appKey;
    private final String m_zid;
    private final String m_userToken;
    private final String m_secretKey;

    public ApiToken(int snId, String appKey, String zid, String userToken, String secretKey)
    {
        m_snId = snId;
        m_appKey = appKey;
        m_zid = zid;
        m_userToken = userToken;
        m_secretKey = secretKey;
    }

    public boolean isAccepted()
    {
        return m_appKey != null && !m_appKey.isEmpty() && m_secretKey != null && !m_secretKey.isEmpty();
    }

    // Names the app and the player; the secret key stays out.
    @Override
    public String toString()
    {
        return m_snId + ":" + m_appKey + ":" + m_zid;
    }
}
