// Stand-in for the zap ad engine's MRAID interstitial (com.meldelix.sdk.zap.mraid): shows the
// creative's HTML (or URL) in a WebView and tells its delegate when it is displayed, and when it is
// dismissed (back pressed); with no creative it reports a failure to display and finishes.
package com.meldelix.sdk.zap.mraid;

import android.app.Activity;
import android.os.Bundle;
import android.content.Intent;
import android.webkit.WebView;

public class MRAIDActivity extends Activity
{
    public interface MRAIDActivityDelegate
    {
        void onDisplayed();

        void onDismissed();

        void onFailedToDisplay();

        void credit(String payload, String signature);

        void onWillOpenExternalURL();
    }

    // What the ad reports its impressions with.
    public static class MRAIDReportParameters
    {
        final String m_token;
        final String m_appContext;
        final String m_adInfo;
        final int m_clientId;

        public MRAIDReportParameters(String token, String appContext, String adInfo, int clientId)
        {
            m_token = token;
            m_appContext = appContext;
            m_adInfo = adInfo;
            m_clientId = clientId;
        }
    }

    // The delegate of the activity being launched: an Intent cannot carry it.
    private static MRAIDActivityDelegate s_pendingDelegate;

    private MRAIDActivityDelegate m_delegate;
    private boolean m_displayed = false;

    public static void launchActivity(Activity activity, String url, String html, String baseUrl, int loadTimeout, int closeDelay,
                                      boolean closeOnClickthrough, boolean internalFeaturesAccess, boolean interstitial,
                                      MRAIDReportParameters reportParameters, boolean reportEvents, MRAIDActivityDelegate delegate)
    {
        s_pendingDelegate = delegate;
        activity.startActivity(new Intent(activity, MRAIDActivity.class).putExtra("url", url).putExtra("html", html).putExtra("baseUrl", baseUrl));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_delegate = s_pendingDelegate;
        s_pendingDelegate = null;
        String url = getIntent().getStringExtra("url");
        String html = getIntent().getStringExtra("html");
        if (url == null && html == null)
        {
            m_delegate.onFailedToDisplay();
            finish();
            return;
        }
        WebView webView = new WebView(this);
        setContentView(webView);
        if (html != null)
        {
            webView.loadDataWithBaseURL(getIntent().getStringExtra("baseUrl"), html, "text/html", "UTF-8", null);
        }
        else
        {
            webView.loadUrl(url);
        }
        m_displayed = true;
        m_delegate.onDisplayed();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (m_displayed)
        {
            m_delegate.onDismissed();
        }
    }
}
