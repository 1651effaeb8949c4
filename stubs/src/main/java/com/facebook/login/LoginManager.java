// Stand-in for the Facebook SDK's LoginManager. A login starts the Facebook login screen for a
// result (request code 0xface); the screen itself is not part of the stand-in (in a test, the test
// answers for it). Its result goes through the registered CallbackManager: RESULT_CANCELED cancels,
// RESULT_OK with data logs in (the data's extras are the account: id, name, other profile fields and
// the "likes" page ids), anything else is an error. A login makes a 60-day token with the requested
// permissions and the current profile; logOut clears both.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class LoginManager
{
    private static final int LOGIN_REQUEST_CODE = 0xface;
    private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    private static LoginManager s_instance;

    private ArrayList<String> m_requestedPermissions = new ArrayList<>();

    public static synchronized LoginManager getInstance()
    {
        if (s_instance == null)
        {
            s_instance = new LoginManager();
        }
        return s_instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback)
    {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> onLoginResult(resultCode, data, callback));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
    {
        m_requestedPermissions = new ArrayList<>(permissions);
        Intent login = new Intent().setClassName(activity, "com.facebook.FacebookActivity");
        activity.startActivityForResult(login.putStringArrayListExtra("permissions", m_requestedPermissions), LOGIN_REQUEST_CODE);
    }

    public void logOut()
    {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private boolean onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback)
    {
        if (resultCode == Activity.RESULT_CANCELED)
        {
            callback.onCancel();
        }
        else if (resultCode != Activity.RESULT_OK || data == null)
        {
            callback.onError(new FacebookException("The login screen gave no result"));
        }
        else
        {
            Bundle account = data.getExtras() != null ? data.getExtras() : new Bundle();
            AccessToken token = new AccessToken(m_requestedPermissions, new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS), account);
            AccessToken.setCurrentAccessToken(token);
            Profile.setCurrentProfile(new Profile(account.getString("id"), account.getString("name")));
            callback.onSuccess(new LoginResult(token));
        }
        return true;
    }
}
