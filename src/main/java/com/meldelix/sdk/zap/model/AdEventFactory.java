/*
 * Builds each kind of ad event with a fixed type string over the caller's custom data, chaining
 * set calls to add the fields that kind needs.
 */
package com.meldelix.sdk.zap.model;

import org.json.JSONObject;

public class AdEventFactory {
	public static AdEvent impression(final JSONObject customData) {
		return new AdEvent("impression", customData);
	}

	public static AdEvent click(final JSONObject customData, final String url) {
		// A null url leaves the url key out of the event.
		return new AdEvent("click", customData).set("url", url);
	}
	
	public static AdEvent failedAd(final JSONObject customData, final long attemptMs, final int rotationCount, final AdEvent.FailedAdCause cause, final String msg) {
		// A null msg only leaves out the message key, but cause must be non-null because
		// causeString is read from it.
		return new AdEvent("failedAd", customData).set("attemptMs", attemptMs).set("rotationCount", rotationCount).set("cause", cause.causeString).set("message", msg);
	}

	public static AdEvent displayedAd(final JSONObject customData, final long attemptMs, final int rotationCount) {
		return new AdEvent("displayedAd", customData).set("attemptMs", attemptMs).set("rotationCount", rotationCount);
	}

	public static AdEvent dismissedAd(final JSONObject customData, final long displayMs) {
		return new AdEvent("dismissedAd", customData).set("displayMs", displayMs);
	}

    public static AdEvent activityClientComplete(final JSONObject customData) {
        return new AdEvent("activity_client_complete", customData);
    }
}
