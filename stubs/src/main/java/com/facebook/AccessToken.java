// Stand-in for the Facebook SDK's AccessToken: the logged-in user's token, with its permissions,
// its expiry and the account data that the GraphRequest stand-in answers from.
package com.facebook;

import android.os.Bundle;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AccessToken
{
    private static AccessToken s_current;

    private final Set<String> m_permissions;
    private final Date m_expires;
    final Bundle m_account;

    public AccessToken(Collection<String> permissions, Date expires, Bundle account)
    {
        m_permissions = Collections.unmodifiableSet(new LinkedHashSet<>(permissions));
        m_expires = expires;
        m_account = account;
    }

    public static synchronized AccessToken getCurrentAccessToken()
    {
        return s_current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token)
    {
        s_current = token;
    }

    public Set<String> getPermissions()
    {
        return m_permissions;
    }

    public boolean isExpired()
    {
        return new Date().after(m_expires);
    }
}
