/*
 * Models one ad event as a flat JSON field map that holds at least a type and a millisecond
 * timestamp. The constructors build the map and chainable set calls extend it. Readers get a fresh
 * top-level copy through toJSONObject, and ATTEMPT_COMPARATOR orders events by attempt count.
 */
package com.meldelix.sdk.zap.model;

import android.util.Log;

import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AdEvent extends DatabaseModel {

	public static final String LOG_TAG = AdEvent.class.getSimpleName();

    // Comparator to sort Ad Event objects in ascending numerical order based on their attempt count.
    public static Comparator<AdEvent> ATTEMPT_COMPARATOR = new Comparator<AdEvent>() {
        @Override
        public int compare (AdEvent lhs, AdEvent rhs) {
            // Compares explicitly instead of subtracting; counts 2 and 0 return 1, which puts the
            // event with 0 attempts first.
            if (lhs.getAttemptCount() < rhs.getAttemptCount()) {
                return -1;
            } else if (lhs.getAttemptCount() == rhs.getAttemptCount()) {
                return 0;
            } else {
                return 1;
            }
        }
    };
	
	public enum FailedAdCause {
		AdAbandoned("AD_ABANDONED"), NoAd("NO_AD"), Unfulfilled("UNFULFILLED"), LoadFailed("LOAD_FAILED"), DisplayFailed("DISPLAY_FAILED");

		public final String causeString;
		FailedAdCause(String causeString) {
			this.causeString = causeString;
		}
	}

	private int mAttempts = 0;
	private JSONObject mFields = new JSONObject();

	public AdEvent(final String eventType, final JSONObject extraFields) {
		// Stamps the event with the current wall-clock time in milliseconds.
		this(eventType, System.currentTimeMillis(), extraFields);
	}

	public AdEvent(final String eventType, final long eventTime, final JSONObject extraFields) {
		try {
			// Add any "extra fields" first, so those can be overruled by the two key-values added below.
			if (extraFields != null) {
				copyJSON(extraFields, mFields);
			}
			mFields.put("type", eventType);
			mFields.put("timestamp", eventTime);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Error adding to JSON when creating event: " + e.getLocalizedMessage());
		}
	}


	/**
	 * A null value is ignored and any existing key is kept, so optional strings can be chained
	 * without checks.
	 */
	public AdEvent set(final String key, final String value) {
		if (value != null) {
			try {
				mFields.put(key, value);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Error adding to JSON when creating event: " + e.getLocalizedMessage());
			}
		}

		return this;
	}
	
	/**
	 * Always stores the value; int arguments such as rotation counts widen to this overload.
	 */
	public AdEvent set(final String key, final long value) {
		
		try {
			mFields.put(key, value);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Error adding to JSON when creating event: " + e.getLocalizedMessage());
		}
		return this;
	}


	/**
	 * Each call returns a new object, so adding or removing keys on the result leaves this event
	 * unchanged.
	 */
	public JSONObject toJSONObject() {
		JSONObject copy = new JSONObject();

		try {
			copyJSON(mFields, copy);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Error adding to JSON when creating event: " + e.getLocalizedMessage());
		}
		return copy;

	}

	@Override
	public String toString() {
		return String.valueOf(toJSONObject());
	}


    public int getAttemptCount()
    {
        return mAttempts;
    }


    /**
     * Overwrites same-named keys in dest and, unlike JSONObjectBuilder.copyJSON, lets
     * JSONException reach the caller.
     */
    private static void copyJSON(final JSONObject source, final JSONObject dest) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            dest.put(key, source.get(key));
        }

    }

}
