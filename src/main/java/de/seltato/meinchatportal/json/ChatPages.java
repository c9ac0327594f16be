/*
 * Gson model of one chat listing with a name, number, grade and activity index.
 */
package de.seltato.meinchatportal.json;

import com.google.gson.annotations.SerializedName;

public class ChatPages {
	@SerializedName("activity_index")
	private Number mActivityIndex;
	@SerializedName("name")
	private String mChatName;
	@SerializedName("number")
	private Number mChatNumber;
	@SerializedName("grade")
	private String mGrade;
	/**
	 * This field is a primitive int, so a missing digital_only key leaves it at 0, while the
	 * Number fields stay null.
	 */
	@SerializedName("digital_only")
	private int mDigitalOnly;

	public Number getChatNumber() {
		return mChatNumber;
	}

	public String getChatName() {
		return mChatName;
	}

	public Number getActivityIndex() {
		return mActivityIndex;
	}

	public int getDigitalOnly() {
		return mDigitalOnly;
	}

	public String getGrade() {
		return mGrade;
	}
}
