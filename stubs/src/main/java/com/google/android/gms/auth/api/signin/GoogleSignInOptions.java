// Stand-in for Google Sign-In's GoogleSignInOptions (play-services-auth): what a sign-in asks for;
// the stand-ins read only whether a server auth code is wanted, and for which server.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions
{
    /**
     * This stub's default holds no scopes, while the real DEFAULT_GAMES_SIGN_IN requests the Play
     * Games scope.
     */
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(null);

    final String m_serverClientId;

    private GoogleSignInOptions(String serverClientId)
    {
        m_serverClientId = serverClientId;
    }

    public static final class Builder
    {
        private String m_serverClientId;

        public Builder(GoogleSignInOptions options)
        {
            m_serverClientId = options.m_serverClientId;
        }

        public Builder requestServerAuthCode(String serverClientId)
        {
            m_serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build()
        {
            return new GoogleSignInOptions(m_serverClientId);
        }
    }
}
