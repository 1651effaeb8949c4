/*
 * Wraps the Facebook SDK for native code: login, login state, install and purchase events, a page
 * like check and a profile fetch. Initialise stores the host activity and permissions, registers
 * for activity results and hooks a login callback into a CallbackManager. handleActivityEvents
 * must then forward each activity result to that manager, which is what fires the login callback.
 * Results go back to native code asynchronously through the static native on...Complete methods,
 * each carrying one of the FB_RESPONSE_ codes.
 */
package org.nordemex.NmgFacebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;

public class NmgFacebook implements NmgActivityEventsReceiver
{

    static
    {
        // Hands the class object to native code once, when the class loads.
        onNativeInit(NmgFacebook.class);
    }

    private static final String TAG = "NmgFacebook";

    // Facebook response codes passed to the native side
    private static final int FB_RESPONSE_INVALID = 0;
    /**
     * Each code goes as a plain int to the native callbacks, so these numbers are what native code
     * sees; this class sends only SUCCESS, FAILURE and CANCELLED.
     */
    private static final int FB_RESPONSE_IN_PROGRESS = 1;
    private static final int FB_RESPONSE_SUCCESS = 2;
    private static final int FB_RESPONSE_FAILURE = 3;
    private static final int FB_RESPONSE_CANCELLED = 4;
    private static final int FB_RESPONSE_NOT_AVAILABLE = 5;
    private static final int FB_RESPONSE_NOT_PERMITTED = 6;

    /**
     * Created in Initialise and used by handleActivityEvents, so activity results cannot be
     * forwarded before Initialise.
     */
    private CallbackManager m_callbackManager;
    private Activity m_hostActivity = null;
    private AppEventsLogger m_eventsLogger = null;
    /**
     * Null before Initialise and after Deinitialise; Login passes it as the permission list.
     */
    private ArrayList<String> m_sessionRequestedPermissions = null;

    public void Initialise(String[] permissions, Activity activity)
    {
        m_hostActivity = activity;

        // 32: activity result events
        NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT);

        m_callbackManager = CallbackManager.Factory.create();

        // Maps the three SDK outcomes to codes: success 2, cancel 4, error 3; the callback fires
        // only when results reach the manager through handleActivityEvents.
        LoginManager.getInstance().registerCallback(m_callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        onLoginComplete(FB_RESPONSE_SUCCESS);
                    }

                    @Override
                    public void onCancel() {
                        onLoginComplete(FB_RESPONSE_CANCELLED);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        onLoginComplete(FB_RESPONSE_FAILURE);
                    }
                });

        // Exceptions here are only logged, so a null permissions array or an SDK failure leaves
        // m_eventsLogger null.
        try
        {
            m_sessionRequestedPermissions = new ArrayList<String>();

            // Request the given permissions with every login
            Collections.addAll(m_sessionRequestedPermissions, permissions);

            AppEventsLogger.activateApp(activity.getApplication());
            m_eventsLogger = AppEventsLogger.newLogger(m_hostActivity);
        }
        catch(Exception e)
        {
            NmgDebug.e(TAG, "Failed attempting to initialise NmgFacebook.", e);
        }
    }

    /**
     * Clears only the activity and permission list; the activity-result listener, login callback
     * and events logger stay in place.
     */
    public void Deinitialise()
    {
        m_hostActivity = null;
        m_sessionRequestedPermissions = null;
    }

    public void Login() {
        // When already logged in, success is reported at once and the SDK login is skipped, so the
        // permissions are not requested again.
        if(LoggedIn())
        {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            NmgDebug.v(TAG, "Current permissions: " + accessToken.getPermissions().toString());
            onLoginComplete(FB_RESPONSE_SUCCESS);
            return;
        }
        LoginManager.getInstance().logInWithReadPermissions(m_hostActivity, m_sessionRequestedPermissions);
    }

    /**
     * Needs a non-expired access token and a cached Profile; a valid token with no Profile yet
     * counts as logged out.
     */
    public boolean LoggedIn()
    {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Profile profile = Profile.getCurrentProfile();
        return accessToken != null && !accessToken.isExpired() && profile != null;
    }

    public void Logout()
    {
        LoginManager.getInstance().logOut();
    }

    public void PublishInstall(final String appID)
    {
        // Needs Initialise first, since it reads the host activity's Application.
        AppEventsLogger.activateApp(m_hostActivity.getApplication(), appID);
    }

    public void LogPurchase(double amount, final String currency, final String transactionID)
    {
        Bundle params = new Bundle();
        params.putString("transactionId", transactionID);

        // BigDecimal.valueOf goes through Double.toString, so 0.99 stays 0.99;
        // Currency.getInstance throws IllegalArgumentException for codes that are not ISO 4217,
        // and nothing here catches it.
        m_eventsLogger.logPurchase(
                BigDecimal.valueOf(amount),
                Currency.getInstance(currency),
                params);
    }

    /**
     * Queries /me/likes filtered by target_id; the answer arrives asynchronously through
     * onCheckLikeComplete, while a logged-out call reports failure synchronously on the caller's
     * thread.
     */
    public void CheckLikeStatus(final String pageId)
    {
        if(LoggedIn())
        {
            String graphPath = "/me/likes";
            Bundle params = new Bundle(1);
            params.putString("target_id", pageId);

            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    graphPath,
                    params,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {

                            FacebookRequestError err = response.getError();
                            // Errors report failure with likeStatus false; otherwise any key in
                            // the response object counts as liked, so {} gives false.
                            if (err != null) {
                                // TODO: propagate the error code
                                onCheckLikeComplete(FB_RESPONSE_FAILURE, false);
                            } else {
                                // if there's anything in the response, it means we like it
                                onCheckLikeComplete(FB_RESPONSE_SUCCESS, response.getJSONObject().length() != 0);
                            }
                        }
                    });
            request.executeAsync();
        }
        else
        {
            NmgDebug.e(TAG, "CheckLikeStatus: failed because we're not logged in");
            onCheckLikeComplete(FB_RESPONSE_FAILURE, false);
        }
    }

    /**
     * Asks the Graph API for the listed fields and passes the unparsed response text to native
     * code; failure, including being logged out, sends an empty string.
     */
    public void FetchFullProfile()
    {
        if(LoggedIn())
        {
            String graphPath = "/me";
            Bundle params = new Bundle(1);
            params.putString("fields", "id,name,last_name,first_name,email,gender,locale,age_range,timezone,updated_time");
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    graphPath,
                    params,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {

                            FacebookRequestError err = response.getError();
                            if (err != null) {
                                // TODO: propagate the error code
                                onProfileComplete(FB_RESPONSE_FAILURE, "");
                            } else {
                                onProfileComplete(FB_RESPONSE_SUCCESS, response.getRawResponse());
                            }
                        }
                    });
            request.executeAsync();
        }
        else
        {
            NmgDebug.e(TAG, "FetchFullProfile: failed because we're not logged in");
            onProfileComplete(FB_RESPONSE_FAILURE, "");
        }
    }

    public boolean handleActivityEvents(int eventId, Activity activity, Intent data, Bundle outputParameters)
    {
        boolean handled = false;
        // 32: activity result events
        if(eventId == NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT)
        {
            // Request and result codes come from the broadcast's bundle, while the Intent is
            // passed through as the result data.
            int requestCode = outputParameters.getInt("requestCode");
            int resultCode = outputParameters.getInt("resultCode");
            NmgDebug.v(TAG, "handleActivityEvents (EVENT_ON_ACTIVITY_RESULT) requestCode=" + requestCode + " resultCode=" + resultCode);

            // Returns whether the Facebook SDK consumed the result; other event ids return false.
            handled = m_callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        return handled;
    }

    // *************
    // Event native
    // *************
    private static native void onNativeInit(Class<?> facebookClass);
    /**
     * Implemented in native code; response is one of the FB_RESPONSE_ values above.
     */
    private static native void onLoginComplete(int response);
    private static native void onCheckLikeComplete(int response, boolean likeStatus);
    private static native void onProfileComplete(int response, String profileData);
};
