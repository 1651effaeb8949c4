// Stand-in for Google Play services' GoogleApiClient (play-services-base, legacy API). Connecting
// signs in with the device's Google account (AccountManager, type com.google); with none, the
// connection fails with SIGN_IN_REQUIRED and a resolution: the system's account picker, where the
// user adds or picks one. Callbacks run on the main thread, as on a device.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(android.os.Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder
    {
        private final Context m_context;
        private final ConnectionCallbacks m_callbacks;
        private final OnConnectionFailedListener m_failedListener;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
        {
            m_context = context;
            m_callbacks = callbacks;
            m_failedListener = failedListener;
        }

        public Builder addApi(Api api)
        {
            // The API is ignored here; the real builder keeps it, and a call to an API that was
            // not added throws IllegalArgumentException.
            return this;
        }

        public Builder addScope(Scope scope)
        {
            // The scope is ignored here, while the real client asks the user to grant it when
            // connecting.
            return this;
        }

        /** The stand-ins show no popups, so where they would go is not kept. */
        public Builder setGravityForPopups(int gravity)
        {
            return this;
        }

        public Builder setViewForPopups(View view)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(this);
        }
    }

    private final Builder m_builder;
    private volatile String m_accountName = null;

    private GoogleApiClient(Builder builder)
    {
        m_builder = builder;
    }

    public void connect()
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            Account[] accounts = AccountManager.get(m_builder.m_context).getAccountsByType("com.google");
            if (accounts.length > 0)
            {
                m_accountName = accounts[0].name;
                m_builder.m_callbacks.onConnected(null);
            }
            else
            {
                m_builder.m_failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                        AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null)));
            }
        });
    }

    public void disconnect()
    {
        m_accountName = null;
    }

    public boolean isConnected()
    {
        return m_accountName != null;
    }

    /** The signed-in account's name while connected (stand-in side: read by the games stand-ins). */
    public String getAccountName()
    {
        return m_accountName;
    }
}
