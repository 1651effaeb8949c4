// Stand-in for Google Play services' advertising id (play-services-ads-identifier). Play services
// keep one id for the device: here it is made once and kept in the app's preferences, with the
// user's "limit ad tracking" choice (off unless set). Unavailable without Play services.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient
{
    private static final String SETTINGS = "com.google.android.gms.ads.identifier";
    private static final String KEY_ID = "adid";
    private static final String KEY_LIMIT_AD_TRACKING = "limit_ad_tracking";

    public static class Info
    {
        private final String m_id;
        private final boolean m_limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled)
        {
            m_id = id;
            m_limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId()
        {
            return m_id;
        }

        public boolean isLimitAdTrackingEnabled()
        {
            return m_limitAdTrackingEnabled;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException
    {
        // There is no main-thread check here, unlike Play services, which throw
        // IllegalStateException when this is called on the main thread; unavailable services also
        // give IOException here rather than GooglePlayServicesNotAvailableException.
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS)
        {
            throw new IOException("Google Play services unavailable: " + GooglePlayServicesUtil.getErrorString(result));
        }
        SharedPreferences settings = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        String id = settings.getString(KEY_ID, null);
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            settings.edit().putString(KEY_ID, id).apply();
        }
        return new Info(id, settings.getBoolean(KEY_LIMIT_AD_TRACKING, false));
    }
}
