// Stand-in for the Facebook SDK's GraphResponse: a Graph request's JSON answer or its error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse
{
    private final JSONObject m_json;
    private final FacebookRequestError m_error;

    GraphResponse(JSONObject json, FacebookRequestError error)
    {
        m_json = json;
        m_error = error;
    }

    public FacebookRequestError getError()
    {
        return m_error;
    }

    public JSONObject getJSONObject()
    {
        return m_json;
    }

    public String getRawResponse()
    {
        return m_json == null ? null : m_json.toString();
    }
}
