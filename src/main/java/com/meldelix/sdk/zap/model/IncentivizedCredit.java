/*
 * Holds a reward claim and a provider payload, each with its signature, plus the ad slot and
 * impression they belong to. It is built either from those strings directly or by parsing a credit
 * JSON string. In the parsing path, explicit slot and impression arguments take priority over the
 * JSON's own values.
 */
package com.meldelix.sdk.zap.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IncentivizedCredit {
	private final String mAdSlotName;
	private final String mRewardClaim;
	private final String mRewardClaimSignature;
	private String mProviderPayload;
	private String mProviderSignature;
	private String mImpressionId;
	private int mNotificationCount = 0;

	/**
	 * Leaves the impression id null until setImpressionId is called, and the notification count at
	 * 0.
	 */
	public IncentivizedCredit(final String adSlotName, final String rewardClaim,
							  final String rewardClaimSignature, final String providerPayload,
							  final String providerSignature) {
		mAdSlotName = adSlotName;
		mRewardClaim = rewardClaim;
		mRewardClaimSignature = rewardClaimSignature;
		mProviderPayload = providerPayload;
		mProviderSignature = providerSignature;
	}

	public IncentivizedCredit(final String creditJson, final String slotName, final String impId) throws JSONException {
		// Malformed creditJson throws JSONException; keys that are absent below read as empty
		// strings, or as 0 for the count.
		JSONObject credit = new JSONObject(creditJson);
		mRewardClaim = credit.optString("w2eRewardClaim");
		mRewardClaimSignature = credit.optString("w2eRewardClaimSignature");
		mProviderPayload = credit.optString("w2eProviderPayload");
		mProviderSignature = credit.optString("w2eProviderPayloadSignature");

		// A null or empty argument falls back to the JSON field, so the one-argument constructor,
		// which passes null, takes both values from the JSON.
		mAdSlotName = TextUtils.isEmpty(slotName) ? credit.optString("name") : slotName;
		mImpressionId = TextUtils.isEmpty(impId) ?  credit.optString("impressionId") : impId;
		
		mNotificationCount = credit.optInt("notificationCount");
	}
		
	public IncentivizedCredit(final String creditJson) throws JSONException {
		this(creditJson, null, null);
	}

	public String getAdSlotName() {
		return mAdSlotName;
	}

	public String getRewardClaim() {
		return mRewardClaim;
	}

	public String getRewardClaimSignature() {
		return mRewardClaimSignature;
	}

	public String getProviderPayload() {
		return mProviderPayload;
	}

	public String getProviderPayloadSignature() {
		return mProviderSignature;
	}
	
	public void setImpressionId(String impId) {
		mImpressionId = impId;
	}
	
	public String getImpressionId() {
		return mImpressionId;
	}
}
