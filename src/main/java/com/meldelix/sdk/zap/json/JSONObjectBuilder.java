/*
 * Wraps one JSONObject so callers can add booleans, numbers, strings, objects and arrays without
 * handling JSONException: a failed put is logged and the object is left as it was. copyTo and
 * copyFrom both go through the static copyJSON, which merges top-level keys from one object into
 * another, so values can move between the builder and other JSONObject instances in either
 * direction.
 */
package com.meldelix.sdk.zap.json;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builder for holding a JSONObject and copying values to and from.
 */
public class JSONObjectBuilder {

    // Used for logging
    private static final String LOG_TAG = JSONObjectBuilder.class.getSimpleName();

    /**
     * Created once in the constructor and never replaced; every put, copy and toString acts on
     * this same instance.
     */
    private final JSONObject mJSONObject;

    public JSONObjectBuilder()
    {
        super();
        mJSONObject = new JSONObject();
    }

    /**
     * Returns the live object, not a copy, so changes made through it show up in the builder.
     */
    public JSONObject getJSONObject()
    {
        return mJSONObject;
    }

    public void put (String key, boolean value)
    {
        try
        {
            mJSONObject.put(key, value);
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
        }
    }

    public void put (String key, int value)
    {
        try
        {
            mJSONObject.put(key, value);
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
        }
    }

    public void put (String key, long value)
    {
        try
        {
            mJSONObject.put(key, value);
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
        }
    }

    /**
     * A null value goes to JSONObject.put, which removes any existing mapping for the key instead
     * of storing null.
     */
    public void put (String key, String value)
    {
        try
        {
            mJSONObject.put(key, value);
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
        }
    }

    public void put (String key, JSONObject value)
    {
        try
        {
            mJSONObject.put(key, value);
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
        }
    }


    public void put (String key, JSONArray value)
    {
        try
        {
            mJSONObject.put(key, value);
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
        }
    }


    /**
     * Copies values from mJSONObject into a JSONObject
     * @param json JSON to copy the builder's values to.
     */
    public void copyTo(JSONObject json)
    {
        copyJSON(mJSONObject, json);
    }

    /**
     * Copies values from a JSONObject into mJSONObject
     * @param json JSON to copy to the builder.
     */
    public void copyFrom(JSONObject json)
    {
        copyJSON(json, mJSONObject);
    }

    @Override
    public String toString() { return mJSONObject.toString(); }

    /**
     * Merges from into to and does nothing if either is null or from is empty. Each key of from
     * overwrites the same key in to, and keys only in to are kept, so merging {a:1,b:2} into
     * {b:9,c:3} gives {a:1,b:2,c:3}. A key that put rejects is logged and skipped, and the
     * remaining keys are still copied.
     */
    public static void copyJSON(JSONObject from, JSONObject to) {
        if (to == null || from == null || from.length() == 0) {
            return;
        }
        Iterator<String> iterator = from.keys();
        while (iterator.hasNext()) {
            final String key = iterator.next();
            // Values are passed on as opt returns them, so nested objects and arrays are not
            // deep-copied here.
            final Object value = from.opt(key);
            try {
                to.put(key, value);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
            }
        }
    }
}
