// Stand-in for Google Sign-In's GoogleSignInClient (play-services-auth): a silent sign-in succeeds
// for the account kept from an earlier sign-in; the sign-in screen is the system's account picker.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class GoogleSignInClient
{
    private final Activity m_activity;
    private final GoogleSignInOptions m_options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options)
    {
        m_activity = activity;
        m_options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn()
    {
        String name = GoogleSignIn.signedInAccountName(m_activity);
        if (name == null)
        {
            return Task.forException(new ApiException(new Status(Status.SIGN_IN_REQUIRED, "sign-in required", null)));
        }
        return Task.forResult(account(name));
    }

    public Intent getSignInIntent()
    {
        GoogleSignIn.s_signingInClient = this;
        return AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null);
    }

    public Task<Void> signOut()
    {
        GoogleSignIn.keepSignedInAccountName(m_activity, null);
        return Task.forResult(null);
    }

    Task<GoogleSignInAccount> signIn(String name)
    {
        if (!GoogleSignIn.isOnDevice(m_activity, name))
        {
            return Task.forException(new ApiException(new Status(Status.SIGN_IN_FAILED, "no such account", null)));
        }
        GoogleSignIn.keepSignedInAccountName(m_activity, name);
        return Task.forResult(account(name));
    }

    /** A fresh one-time code for the game's server when the options ask for one. */
    private GoogleSignInAccount account(String name)
    {
        // The server auth code here is a random UUID string; the real one is issued by Google, for
        // the server to exchange for tokens.
        return new GoogleSignInAccount(name, m_options.m_serverClientId != null ? UUID.randomUUID().toString() : null);
    }
}
