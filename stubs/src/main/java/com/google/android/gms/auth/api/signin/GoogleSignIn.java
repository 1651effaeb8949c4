// Stand-in for Google Sign-In's GoogleSignIn (play-services-auth). A sign-in is for a Google
// account on the device (AccountManager, type com.google): the interactive one goes through the
// system's account picker, whose result names the account (AccountManager.KEY_ACCOUNT_NAME); no
// name is a cancel, an account not on the device a failure. The signed-in account is kept in the
// app's preferences until sign-out.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn
{
    private static final String PREFERENCES = "com.google.android.gms.signin";
    private static final String KEY_ACCOUNT = "signedInAccount";

    /** The client whose sign-in screen is open: the picker's result signs in through it. */
    static GoogleSignInClient s_signingInClient = null;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
    {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context)
    {
        String name = signedInAccountName(context);
        return name != null ? new GoogleSignInAccount(name, null) : null;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
    {
        String name = data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
        if (name == null || s_signingInClient == null)
        {
            return Task.forException(new ApiException(new Status(Status.CANCELED, "sign-in cancelled", null)));
        }
        return s_signingInClient.signIn(name);
    }

    static boolean isOnDevice(Context context, String name)
    {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google"))
        {
            if (account.name.equals(name))
            {
                return true;
            }
        }
        return false;
    }

    /** The kept account, while it is still on the device. */
    static String signedInAccountName(Context context)
    {
        String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_ACCOUNT, null);
        return name != null && isOnDevice(context, name) ? name : null;
    }

    static void keepSignedInAccountName(Context context, String name)
    {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_ACCOUNT, name).apply();
    }
}
