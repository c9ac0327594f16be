/*
 * Represents a present that one user sent to another, as Gson builds it from JSON, and lets it
 * move through a Parcel as a BaseAdapterItem. The nested Present object comes from the present key
 * and is parceled with writeParcelable. writeToParcel and the Parcel constructor list the same ten
 * fields in the same order, so any change must be made to both.
 */
package de.seltato.meinchatportal.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import de.seltato.meinchatportal.models.BaseAdapterItem;

public class UserPresents extends BaseAdapterItem implements Parcelable {

    @SerializedName("id")
    private Number mUserPresentId;

    @SerializedName("receiver_id")
    private Number mReceiverId;

    @SerializedName("sender_id")
    private Number mSenderId;

    @SerializedName("present_id")
    private Number mPresentId;

    @SerializedName("coins")
    private Number mCoins;

    @SerializedName("is_viewed")
    private Number mIsViewed;

    @SerializedName("created_at")
    private String mCreatedAt;

    @SerializedName("sender_nickname")
    private String mSenderNickname;

    @SerializedName("present")
    private Present mPresent;

    /**
     * Filled from the sender_is_deleted key, so isDeleted reports on the sender, not on the
     * present.
     */
    @SerializedName("sender_is_deleted")
    private Number mIsDeleted;

    public Number getUserPresentId() {
        return mUserPresentId;
    }

    public Number getSenderId() {
        return mSenderId;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }
    public String getSenderNickname() {
        return mSenderNickname;
    }

    public Present getPresent() {
        return mPresent;
    }

    /**
     * A missing flag reads as 0, which means the sender is treated as not deleted.
     */
    public Number getIsDeleted() {
        return mIsDeleted==null?0:mIsDeleted;
    }

    /**
     * Any non-zero value, for example 1, gives true.
     */
    public boolean isDeleted() {
       return (getIsDeleted().intValue()!=0);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mUserPresentId);
        dest.writeSerializable(mReceiverId);
        dest.writeSerializable(mSenderId);
        dest.writeSerializable(mPresentId);
        dest.writeSerializable(mCoins);
        dest.writeSerializable(mIsViewed);
        dest.writeString(mCreatedAt);
        dest.writeString(mSenderNickname);
        dest.writeParcelable(mPresent,0);
        dest.writeSerializable(mIsDeleted);
    }

    /**
     * Static creator the platform requires in order to rebuild UserPresents instances and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<UserPresents> CREATOR = new Parcelable.Creator<UserPresents>() {
        public UserPresents createFromParcel(Parcel in) {
            return new UserPresents(in);
        }

        public UserPresents[] newArray(int size) {
            return new UserPresents[size];
        }
    };

    /**
     * Mirrors writeToParcel slot for slot. Present's class loader lets readParcelable locate the
     * creator for the nested object.
     */
    public UserPresents(Parcel in) {
        mUserPresentId=(Number)in.readSerializable();
        mReceiverId=(Number)in.readSerializable();
        mSenderId=(Number)in.readSerializable();
        mPresentId=(Number)in.readSerializable();
        mCoins=(Number)in.readSerializable();
        mIsViewed=(Number)in.readSerializable();
        mCreatedAt=in.readString();
        mSenderNickname=in.readString();
        mPresent=in.readParcelable(Present.class.getClassLoader());
        mIsDeleted=(Number)in.readSerializable();
    }
}
