// Stand-in for the Adjust SDK's AdjustConfig: keeps the app token, environment, settings and the
// listeners that the Adjust stand-in answers through.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig
{
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final Context context;
    final String appToken;
    final String environment;
    /**
     * The stub's Adjust never reads the secret, log level, buffering flag or environment, whereas
     * the SDK uses them to sign requests, filter logs, batch events and pick its server.
     */
    long[] appSecret;
    LogLevel logLevel = LogLevel.ASSERT;
    boolean eventBufferingEnabled;
    OnAttributionChangedListener attributionChangedListener;
    OnEventTrackingSucceededListener eventSucceededListener;
    OnEventTrackingFailedListener eventFailedListener;
    OnSessionTrackingSucceededListener sessionSucceededListener;
    OnSessionTrackingFailedListener sessionFailedListener;

    public AdjustConfig(Context context, String appToken, String environment)
    {
        this.context = context.getApplicationContext();
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4)
    {
        appSecret = new long[] {secretId, info1, info2, info3, info4};
    }

    public void setLogLevel(LogLevel logLevel)
    {
        this.logLevel = logLevel;
    }

    public void setEventBufferingEnabled(Boolean eventBufferingEnabled)
    {
        this.eventBufferingEnabled = eventBufferingEnabled;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener)
    {
        attributionChangedListener = listener;
    }

    public void setOnEventTrackingSucceededListener(OnEventTrackingSucceededListener listener)
    {
        eventSucceededListener = listener;
    }

    public void setOnEventTrackingFailedListener(OnEventTrackingFailedListener listener)
    {
        eventFailedListener = listener;
    }

    public void setOnSessionTrackingSucceededListener(OnSessionTrackingSucceededListener listener)
    {
        sessionSucceededListener = listener;
    }

    public void setOnSessionTrackingFailedListener(OnSessionTrackingFailedListener listener)
    {
        sessionFailedListener = listener;
    }
}
