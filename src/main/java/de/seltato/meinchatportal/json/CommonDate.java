/*
 * Parcelable Gson model of a date held as a raw date string, a numeric timezone type and a
 * timezone string. It does no parsing and has no getters.
 */
package de.seltato.meinchatportal.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CommonDate implements Parcelable {
	@SerializedName("date")
	private String mDateString;
	@SerializedName("timezone_type")
	private Number mTimeZoneType;
	@SerializedName("timezone")
	private String mTimeZoneString;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The Parcel constructor reads these three values in this same order. The timezone type
		// goes through Java serialization, so a null value or any Number subclass survives.
		dest.writeString(this.mDateString);
		dest.writeSerializable(this.mTimeZoneType);
		dest.writeString(this.mTimeZoneString);
	}

	public CommonDate() {
	}

	public CommonDate(final Parcel in) {
		this.mDateString = in.readString();
		this.mTimeZoneType = (Number)in.readSerializable();
		this.mTimeZoneString = in.readString();
	}

	public static final Parcelable.Creator<CommonDate> CREATOR = new Parcelable.Creator<CommonDate>() {
		@Override
		public CommonDate createFromParcel(final Parcel source) {
			return new CommonDate(source);
		}

		@Override
		public CommonDate[] newArray(final int size) {
			return new CommonDate[size];
		}
	};
}
