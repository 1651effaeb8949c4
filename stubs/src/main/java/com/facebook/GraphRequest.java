// Stand-in for the Facebook SDK's GraphRequest. No server is reached: a request answers, on the main
// thread, from the account data its access token holds. "/me" gives the requested fields the account
// has; "/me/likes" with target_id gives that page when the account likes it and an empty object when
// not, and needs the user_likes permission. A missing or expired token, a missing permission and an
// unknown path answer with an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest
{
    public interface Callback
    {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken m_accessToken;
    private final String m_graphPath;
    private final Bundle m_parameters;
    private final HttpMethod m_httpMethod;
    private final Callback m_callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
    {
        m_accessToken = accessToken;
        m_graphPath = graphPath;
        m_parameters = parameters != null ? parameters : new Bundle();
        m_httpMethod = httpMethod;
        m_callback = callback;
    }

    public void executeAsync()
    {
        final GraphResponse response = answer();
        if (m_callback != null)
        {
            new Handler(Looper.getMainLooper()).post(() -> m_callback.onCompleted(response));
        }
    }

    private GraphResponse answer()
    {
        if (m_accessToken == null || m_accessToken.isExpired())
        {
            return error(190, "Error validating access token");
        }
        Bundle account = m_accessToken.m_account;
        try
        {
            if (m_httpMethod == HttpMethod.GET && "/me".equals(m_graphPath))
            {
                JSONObject me = new JSONObject();
                for (String field : m_parameters.getString("fields", "id,name").split(","))
                {
                    if (account.containsKey(field))
                    {
                        me.put(field, account.getString(field));
                    }
                }
                return new GraphResponse(me, null);
            }
            if (m_httpMethod == HttpMethod.GET && "/me/likes".equals(m_graphPath))
            {
                if (!m_accessToken.getPermissions().contains("user_likes"))
                {
                    return error(200, "Requires the user_likes permission");
                }
                String pageId = m_parameters.getString("target_id");
                String[] likes = account.getStringArray("likes");
                JSONObject result = new JSONObject();
                if (likes != null && Arrays.asList(likes).contains(pageId))
                {
                    result.put("data", new JSONArray().put(new JSONObject().put("id", pageId)));
                }
                return new GraphResponse(result, null);
            }
        }
        catch (JSONException e)
        {
            return error(1, e.getMessage());
        }
        return error(2500, "Unknown path components: " + m_graphPath);
    }

    private static GraphResponse error(int code, String message)
    {
        return new GraphResponse(null, new FacebookRequestError(code, "OAuthException", message));
    }
}
