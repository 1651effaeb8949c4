// Stand-in for Flurry's ad targeting (com.flurry.android.ads): keeps the user cookies it is given.
package com.flurry.android.ads;

import java.util.HashMap;
import java.util.Map;

public class FlurryAdTargeting
{
    private final Map<String, String> m_userCookies = new HashMap<>();

    public void setUserCookies(Map<String, String> userCookies)
    {
        m_userCookies.clear();
        m_userCookies.putAll(userCookies);
    }
}
