/*
 * Turns one ad's JSON into a model whose fields are fixed during construction. Missing numbers
 * become 0 and most missing strings become empty strings. Text enums are matched without regard to
 * case through the nested lookup methods, and each lookup falls back to a default. For the
 * news-tab class, the payload is also parsed as JSON to read the auto-roll and badging settings.
 */
package com.meldelix.sdk.zap.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AdContent {
	private final long mId;
	private final int mHeight;
	private final int mWidth;
	private final String mSubType;
	private final PayloadType mPayloadType;
	private final String mPayload;
	private final String mPayloadBaseUrl;
	private final int mBitrate;
	private final String mOfferText;
	private final String mOfferSubText;
	private final ProgressType mVideoProgressType;
	private final ContentClass mContentClass;
	private final String mVic;
    private final String m3pUserId;
    private int mAutoRoll;
    private boolean mBadging;

	public AdContent(final JSONObject json) throws JSONException {
		if (json == null) {
			throw new JSONException("json is null");
		}
		mId = json.optLong("id");
		mHeight = json.optInt("height");
		mWidth = json.optInt("width");
		mSubType = json.optString("subtype");
		// Must run before processPayload on the next line, which reads the type through
		// getPayloadType to decide whether to add a scheme prefix.
		mPayloadType = PayloadType.getPayloadTypeForJsonValue(json.optString("payloadType"));
		mPayload = processPayload(json.optString("payload"));
		// Unlike the other strings, this one is null rather than an empty string when the key is
		// absent.
		mPayloadBaseUrl = json.optString("payloadBaseUrl", null);
		mBitrate = json.optInt("bitrate");
		mOfferText = json.optString("text");
		mOfferSubText = json.optString("subtext");
		mVideoProgressType = ProgressType.getProgressTypeForJsonValue(json.optString("videoProgressType"));
		mContentClass = ContentClass.getContentClassForJsonValue(json.optString("class"));
        // Falls back to the second key when the first is absent, and to an empty string when both
        // are absent.
        mVic = json.optString("vendorIntegrationCode", json.optString("w2eVendorIntegrationCode"));
        m3pUserId = json.optString("thirdPartyUserId");

        if (mContentClass != null && mContentClass == ContentClass.XPROMO_NEWSTAB){
            // For this class the payload must itself be a JSON object string; otherwise
            // JSONException escapes the constructor.
            JSONObject payloadObj = new JSONObject(json.optString("payload"));
            if (payloadObj != null){
                mAutoRoll = payloadObj.optInt("autoRoll");
                JSONObject badging = payloadObj.optJSONObject("badging");
                // getString throws JSONException if the badging object lacks its own badging key;
                // only the value on, in any case, sets mBadging.
                if (badging != null && badging.getString("badging").equalsIgnoreCase("on")){
                    mBadging = true;
                }
            }
        }
	}

	public String getPayload() {
		return mPayload;
	}

	public PayloadType getPayloadType() {
		return mPayloadType;
	}

	public String getPayloadBaseUrl() {
		return mPayloadBaseUrl;
	}

	// Method to correct payload if necessary
	private String processPayload(final String payload) {
		String processedPayload = payload;
		// If payload type is URL, then prepend a "http:" if necessary
		if (getPayloadType() == PayloadType.URL) {
			if (payload != null && payload.length() > 0) {
				if (payload.startsWith("//")) {
					processedPayload = "http:" + payload;
				}
			}
		}

		return processedPayload;
	}

	public enum PayloadType {
		HTML("HTML"), URL("URL");

		private final String mJsonValue;

		PayloadType(final String jsonValue) {
			mJsonValue = jsonValue;
		}

		/**
		 * URL is the default, so "html" gives HTML, while an absent key (an empty string) or
		 * unknown text gives URL.
		 */
		public static PayloadType getPayloadTypeForJsonValue(final String jsonValue) {
			PayloadType retVal = URL;
			PayloadType[] payloadTypes = values();
			for (PayloadType payloadType : payloadTypes) {
				if (payloadType.mJsonValue != null &&
						payloadType.mJsonValue.equalsIgnoreCase(jsonValue)) {
					retVal = payloadType;
					break;
				}
			}
			return retVal;
		}
	}

	public enum ProgressType {
		TIMER("TIMER"), POWER_BAR("powerBar"), NONE("none");

		private final String mJsonValue;

		private ProgressType(final String jsonValue) {
			mJsonValue = jsonValue;
		}

		/**
		 * Defaults to NONE; "powerbar" still matches POWER_BAR because case is ignored.
		 */
		static public ProgressType getProgressTypeForJsonValue(final String jsonValue) {
			ProgressType retVal = NONE;
			ProgressType[] progressTypes = values();
			for (ProgressType progressType : progressTypes) {
				if (progressType.mJsonValue.equalsIgnoreCase(jsonValue)) {
					retVal = progressType;
					break;
				}
			}
			return retVal;
		}
	}

	public enum ContentClass {
		CONTENT("content"), BRANDED_ASSET("brandedAsset"), THIRDPARTY("thirdParty"), UNSUPPORTED(
				"unsupported"), XPROMO_NEWSTAB("xnewstab"), PROMPT("prompt");

		private final String mJsonValue;

		private ContentClass(final String jsonValue) {
			mJsonValue = jsonValue;
		}

		/**
		 * Defaults to UNSUPPORTED for absent or unknown text; "XNEWSTAB" still maps to
		 * XPROMO_NEWSTAB.
		 */
		static public ContentClass getContentClassForJsonValue(final String jsonValue) {
			ContentClass retVal = UNSUPPORTED;
			ContentClass[] contentClasses = values();
			for (ContentClass contentClass : contentClasses) {
				if (contentClass.mJsonValue.equalsIgnoreCase(jsonValue)) {
					retVal = contentClass;
					break;
				}
			}
			return retVal;
		}
	}
}
