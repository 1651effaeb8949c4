// Stand-in for the Facebook SDK's AppEventsLogger (app events analytics). Nothing is sent: each
// app activation and purchase is kept as an event, a Bundle of its name, values and parameters.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger
{
    private static final List<Bundle> s_loggedEvents = new ArrayList<>();

    private final String m_packageName;

    private AppEventsLogger(String packageName)
    {
        m_packageName = packageName;
    }

    public static void activateApp(Application application)
    {
        activateApp(application, null);
    }

    public static void activateApp(Application application, String applicationId)
    {
        Bundle event = new Bundle();
        event.putString("fb_app_id", applicationId);
        log("fb_mobile_activate_app", application.getPackageName(), event);
    }

    public static AppEventsLogger newLogger(Context context)
    {
        return new AppEventsLogger(context.getPackageName());
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters)
    {
        Bundle event = new Bundle(parameters);
        event.putString("_valueToSum", purchaseAmount.toPlainString());
        event.putString("fb_currency", currency.getCurrencyCode());
        log("fb_mobile_purchase", m_packageName, event);
    }

    private static void log(String eventName, String packageName, Bundle event)
    {
        event.putString("_eventName", eventName);
        event.putString("_package", packageName);
        synchronized (s_loggedEvents)
        {
            s_loggedEvents.add(event);
        }
    }
}
