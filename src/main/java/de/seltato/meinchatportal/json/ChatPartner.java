/*
 * Gson model of another user's profile that can also be passed in a Parcel. Several getters derive
 * display values instead of returning raw fields: a label for deleted users, an icon URI when no
 * picture is set, a combined zip and city line, and an enum for the searched sex. Missing sex
 * strings read as empty and a missing deletion flag reads as 0.
 */
package de.seltato.meinchatportal.json;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.constants.RequestConstants;

public class ChatPartner implements Parcelable {

	@SerializedName("id")
	private Number mUserID;
	@SerializedName("nickname")
	private String mNickname;
	@SerializedName("sex")
	private String mSex;
	@SerializedName("age")
	private Number mAge;
	@SerializedName("city")
	private String mCity;
	@SerializedName("zipcode")
	private String mZipCode;
	@SerializedName("search_sex")
	private String mSearchSex;
	@SerializedName("is_blocked")
	private Number mIsBlocked;
	@SerializedName("is_favorite")
	private Number mIsFavorite;
	@SerializedName("is_deleted")
	private Number mIsDeleted;
	@SerializedName("is_online")
	private Number mIsOnline;
	@SerializedName("picture")
	private String mImageUrl;

	public Number getUserID() {
		return mUserID;
	}

	/**
	 * A deleted user's nickname is replaced by a localised label only when Resources are supplied.
	 * With null, the stored nickname is returned even for a deleted user.
	 */
	public String getNickname(Resources res) {
		String returnNickname = mNickname;
		if (res != null && isDeleted()) {
			returnNickname = res.getString(R.string.Label_deletedUser);
		}
		return returnNickname;
	}

	public void setNickname(String nickname) {
		this.mNickname = nickname;
	}

	public String getSex() {
		return mSex == null ? "" : mSex;
	}

	public Number getAge() {
		return mAge;
	}

	public String getSearchSex() {
		return mSearchSex == null ? "" : mSearchSex;
	}

	public String getImageUrl() {
		String imageToLoad = mImageUrl;
		if(this.mImageUrl == null) {
			if(getSex().equals(RequestConstants.Sex.w.toString())) {
				imageToLoad = "drawable://" + R.drawable.ic_list_female;
			} else {
				imageToLoad = "drawable://" + R.drawable.ic_list_male;
			}
		}
		return imageToLoad;
	}

	public RequestConstants.Sex getSearchSexEnum() {
		// Defaults to Sex.u, so a search sex matching none of m, w or b also yields u.
		RequestConstants.Sex oRet = RequestConstants.Sex.u;
		if (mSearchSex != null) {
			if (mSearchSex.equals(RequestConstants.Sex.m.toString())) {
				oRet = RequestConstants.Sex.m;
			} else if (mSearchSex.equals(RequestConstants.Sex.w.toString())) {
				oRet = RequestConstants.Sex.w;
			} else if (mSearchSex.equals(RequestConstants.Sex.b.toString())) {
				oRet = RequestConstants.Sex.b;
			}
		}
		return oRet;
	}

	public String getReadableCity() {
		// Zip "12345" and city "Town" give "12345, Town", only a city gives "Town", and neither
		// gives "". The comma appears only when both are present.
		String sRet = "";
		if (mZipCode != null) sRet += mZipCode;
		if (mCity != null) {
			if (sRet.length() > 0) sRet += ", ";
			sRet += mCity;
		}
		return sRet;
	}

	public Number getIsBlocked() {
		return mIsBlocked;
	}

	public Number getIsFavorite() {
		return mIsFavorite;
	}

	public Number getIsDeleted() {
		// Falls back to an Integer 0 so isDeleted never meets null, unlike the blocked and
		// favorite getters.
		return mIsDeleted == null ? 0 : mIsDeleted;
	}

	public boolean isDeleted() {
		return (getIsDeleted().intValue() != 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeSerializable(this.mUserID);
		dest.writeString(this.mNickname);
		dest.writeString(this.mSex);
		dest.writeSerializable(this.mAge);
		dest.writeString(this.mCity);
		dest.writeString(this.mZipCode);
		dest.writeString(this.mSearchSex);
		// mImageUrl is written between mSearchSex and mIsBlocked, not in declaration order. The
		// Parcel constructor reads it in the same position, so both sides must change together.
		dest.writeString(mImageUrl);
		dest.writeSerializable(this.mIsBlocked);
		dest.writeSerializable(this.mIsFavorite);
		dest.writeSerializable(this.mIsDeleted);
		dest.writeSerializable(this.mIsOnline);
	}

	public ChatPartner() {
	}

	protected ChatPartner(final Parcel in) {
		this.mUserID = (Number)in.readSerializable();
		this.mNickname = in.readString();
		this.mSex = in.readString();
		this.mAge = (Number)in.readSerializable();
		this.mCity = in.readString();
		this.mZipCode = in.readString();
		this.mSearchSex = in.readString();
		this.mImageUrl = in.readString();
		this.mIsBlocked = (Number)in.readSerializable();
		this.mIsFavorite = (Number)in.readSerializable();
		this.mIsDeleted = (Number)in.readSerializable();
		this.mIsOnline = (Number)in.readSerializable();
	}

	public static final Parcelable.Creator<ChatPartner> CREATOR = new Parcelable.Creator<ChatPartner>() {
		@Override
		public ChatPartner createFromParcel(final Parcel source) {
			return new ChatPartner(source);
		}

		@Override
		public ChatPartner[] newArray(final int size) {
			return new ChatPartner[size];
		}
	};
}
