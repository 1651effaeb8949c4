/*
 * Pairs a reward type with its value and marks it as having worth unless the type is null or
 * exactly NO_REWARD.
 */
package com.meldelix.sdk.zap.model;

public class IncentivizedReward {
	private final String mType;
	private final String mValue;
	private final boolean mHasWorth;

	public IncentivizedReward(final String type, final String value) {
		mType = type;
		mValue = value;
		mHasWorth = ((mType != null) && !"NO_REWARD".equals(mType));
	}
}
