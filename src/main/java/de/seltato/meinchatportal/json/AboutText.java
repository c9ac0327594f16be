/*
 * Gson model of a text record with ids, a status and timestamps that can also travel inside a
 * Parcel. Only the text is exposed, through a getter and a setter. The constructor that takes a
 * Parcel must read the fields in exactly the order writeToParcel writes them.
 */
package de.seltato.meinchatportal.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class AboutText implements Parcelable {
	@SerializedName("id")
	private Number mId;
	@SerializedName("user_id")
	private Number mUserId;
	@SerializedName("censor_id")
	private String mCensorId;
	@SerializedName("text")
	private String mText;
	@SerializedName("status")
	private String mStatus;
	@SerializedName("created_at")
	private String mCreatedAt;
	@SerializedName("reviewed_at")
	private String mReviewedAt;

	public String getText() {
		return mText;
	}

	public void setText(final String text) {
		mText = text;
	}

	@Override
	public int describeContents() {
		// Returning 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Number fields go through Java serialization, which keeps the concrete Number subclass
		// Gson produced and allows null. The strings are written as they are, nulls included.
		dest.writeSerializable(mId);
		dest.writeSerializable(mUserId);
		dest.writeString(mCensorId);
		dest.writeString(mText);
		dest.writeString(mStatus);
		dest.writeString(mCreatedAt);
		dest.writeString(mReviewedAt);
	}

	public AboutText() {
	}

	public AboutText(final Parcel in) {
		this.mId = (Number)in.readSerializable();
		this.mUserId = (Number)in.readSerializable();
		this.mCensorId = in.readString();
		this.mText = in.readString();
		this.mStatus = in.readString();
		this.mCreatedAt = in.readString();
		this.mReviewedAt = in.readString();
	}

	public static final Parcelable.Creator<AboutText> CREATOR = new Parcelable.Creator<AboutText>() {
		@Override
		public AboutText createFromParcel(final Parcel source) {
			return new AboutText(source);
		}

		@Override
		public AboutText[] newArray(final int size) {
			return new AboutText[size];
		}
	};
}
