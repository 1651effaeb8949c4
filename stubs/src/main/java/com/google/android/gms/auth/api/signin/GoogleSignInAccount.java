// Stand-in for Google Sign-In's GoogleSignInAccount (play-services-auth): the signed-in Google
// account and, when the sign-in asked for one, a one-time auth code for the game's server.
package com.google.android.gms.auth.api.signin;

/**
 * Carries only an email and a code; the real account also gives id, display name, ID token and
 * scopes.
 */
public class GoogleSignInAccount
{
    private final String m_email;
    private final String m_serverAuthCode;

    GoogleSignInAccount(String email, String serverAuthCode)
    {
        m_email = email;
        m_serverAuthCode = serverAuthCode;
    }

    public String getEmail()
    {
        return m_email;
    }

    public String getServerAuthCode()
    {
        return m_serverAuthCode;
    }
}
