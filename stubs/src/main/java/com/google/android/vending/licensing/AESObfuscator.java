// Stand-in for the License Verification Library (LVL): the obfuscator that a policy would use to
// hide what it stores. It keeps what it is given; the stand-in policy stores nothing.
package com.google.android.vending.licensing;

public class AESObfuscator
{
    private final byte[] m_salt;
    private final String m_applicationId;
    private final String m_deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
        m_salt = salt;
        m_applicationId = applicationId;
        m_deviceId = deviceId;
    }
}
