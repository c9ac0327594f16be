/*
 * Models a user account that Gson reads from JSON and that can travel between Android components
 * as a Parcelable. Gson fills the private fields by their serialized keys. The Parcel constructor
 * and writeToParcel copy the same fields in the same fixed order, so the two must always change
 * together. Numeric flags are stored as Number and read through getters that turn null into 0. The
 * boolean accessors then compare intValue against exactly 1, or, for the deleted flag, against 0.
 */
package de.seltato.meinchatportal.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class User implements Parcelable {

    /**
     * No-argument constructor, so an empty instance can be built and then filled by Gson or by the
     * setters.
     */
    public User() {

    }

    @SerializedName("id")
    private Number mUserId;

    @SerializedName("msisdn")
    private String mMSISDN;

    @SerializedName("nickname")
    private String mNickName;

    @SerializedName("nickname_sort")
    private String mNickNameSort;

    @SerializedName("sex")
    private String mSex;

    @SerializedName("email")
    private String mEmail;

    @SerializedName("email_verified")
    private Number mEmailVerified;

    @SerializedName("password")
    private String mPassword;

    @SerializedName("firstname")
    private String mFirstName;

    @SerializedName("lastname")
    private String mLastName;

    @SerializedName("birthdate")
    private String mBirthday;

    @SerializedName("weight")
    private String mWeight;

    @SerializedName("height")
    private String mHeight;

    @SerializedName("nationality")
    private String mNationality;

    @SerializedName("children")
    private Number mChildrenCount;

    @SerializedName("hide_zodiac")
    private Number mHideZodiac;

    @SerializedName("allow_friendship")
    private Number mAllowFriendship;

    @SerializedName("allow_one_to_one")
    private Number mAllowOneToOne;

    @SerializedName("allow_sms_info")
    private Number mAllowSmsInfo;

    @SerializedName("allow_info_rtl")
    private Number mAllowInfoRtl;

    @SerializedName("allow_offers_chat")
    private Number mAllowOffersChat;

    /**
     * The CommonDate values are nested objects, so they go through the Parcel with writeParcelable
     * and readParcelable rather than as strings or Numbers.
     */
    @SerializedName("last_login_online")
    private CommonDate mLastLoginOnline;

    @SerializedName("last_login_mobile")
    private CommonDate mLastLoginMobile;

    @SerializedName("last_login_app")
    private CommonDate mLastLoginApp;

    @SerializedName("deleted")
    private String mDeleted;

    @SerializedName("created_at")
    private CommonDate mCreatedAt;

    @SerializedName("edited_at")
    private CommonDate mEditedAt;

    @SerializedName("dummy_msisdn")
    private Number mDummyMSISDN;

    @SerializedName("location_based_service")
    private Number mChatterNavi;

    @SerializedName("private_chat")
    private Number mPrivateChat;

    /**
     * The JSON key is spelled "mIsdelted"; otherwise it is set through setIsDeleted.
     */
    @SerializedName("mIsdelted")
    private Number mIsDeleted;

    public Number getUserId() {
        return mUserId;
    }

    public void setUserId(Number userId) {
        mUserId = userId;
    }

    public String getMSISDN() {
        return mMSISDN;
    }

    public String getNickName() {
        return mNickName;
    }

    public void setNickName(String nickName) {
        this.mNickName = nickName;
    }

    public String getSex() {
        return mSex;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getBirthday() {
        return mBirthday;
    }

    /**
     * True only when the flag is present and its intValue is exactly 1. Null, 0 or 2 all give
     * false, while a fractional value such as 1.5 truncates to 1 and gives true.
     */
    public boolean hideZodiac() {
        boolean hideZodiac=false;

        if(null!=mHideZodiac) {
            if(mHideZodiac.intValue()==1) {
                hideZodiac=true;
            }
        }
       return hideZodiac;
    }

    /**
     * Substitutes 0 for a missing value so isOneToOneActivated can call intValue without a null
     * check; getDummyMSISDN and getPrivateChat follow the same pattern.
     */
    public Number getAllowOneToOne() {
        return mAllowOneToOne==null ? 0:mAllowOneToOne;
    }

    public Number getDummyMSISDN() {
        return mDummyMSISDN==null ?0:mDummyMSISDN;
    }

    /**
     * Requires exactly 1, unlike isDeleted, which accepts any non-zero value; for example, a value
     * of 2 gives false here.
     */
    public boolean isOneToOneActivated() {
        boolean isActive=false;

        if(getAllowOneToOne().intValue()==1) {
            isActive=true;
        }

        return isActive;
    }

    public boolean isDummyMsisdn() {
        boolean dummy=false;
        if(getDummyMSISDN().intValue()==1) {
            dummy=true;
        }

        return dummy;
    }

    public boolean isPrivateChatEnabled() {
        boolean privateChat=false;
        if(getPrivateChat().intValue()==1) {
            privateChat=true;
        }

        return privateChat;
    }

    public Number getPrivateChat() {
        return mPrivateChat==null ?0:mPrivateChat;

    }

    public void setIsDeleted(Number isDeleted) {
        mIsDeleted=isDeleted;
    }

    public Number getIsDeleted() {
            return mIsDeleted==null?0:mIsDeleted;
    }

    /**
     * Any non-zero value counts as deleted, so 1 or -1 give true, while a missing flag reads as 0
     * through getIsDeleted and gives false.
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

        dest.writeSerializable(this.mUserId);
        dest.writeString(mMSISDN);
        dest.writeString(mNickName);
        dest.writeString(mNickNameSort);
        dest.writeString(mSex);
        dest.writeString(mEmail);
        dest.writeSerializable(mEmailVerified);
        dest.writeString(mPassword);
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mBirthday);
        dest.writeString(mWeight);
        dest.writeString(mHeight);
        dest.writeString(mNationality);
        dest.writeSerializable(mChildrenCount);
        dest.writeSerializable(mHideZodiac);
        dest.writeSerializable(mAllowFriendship);
        dest.writeSerializable(mAllowOneToOne);
        dest.writeSerializable(mAllowSmsInfo);
        dest.writeSerializable(mAllowInfoRtl);
        dest.writeSerializable(mAllowOffersChat);
        dest.writeParcelable(mLastLoginOnline,flags);
        dest.writeParcelable(mLastLoginMobile,flags);
        dest.writeParcelable(mLastLoginApp,flags);
        dest.writeString(mDeleted);
        dest.writeParcelable(mCreatedAt,flags);
        dest.writeParcelable(mEditedAt,flags);
        dest.writeSerializable(mDummyMSISDN);
        dest.writeSerializable(mChatterNavi);
        dest.writeSerializable(mPrivateChat);
        dest.writeSerializable(mIsDeleted);
    }

    /**
     * Required by the Parcelable contract: the platform uses this static field to rebuild single
     * User instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them, and each cast to Number
     * relies on that slot holding a Number. The nested dates are read with CommonDate's class
     * loader so that readParcelable can find their creator.
     */
    public User(Parcel in) {
        this.mUserId=(Number)in.readSerializable();
        this.mMSISDN=in.readString();
        this.mNickName=in.readString();
        this.mNickNameSort=in.readString();
        this.mSex=in.readString();
        this.mEmail=in.readString();
        this.mEmailVerified=(Number)in.readSerializable();
        this.mPassword=in.readString();
        this.mFirstName=in.readString();
        this.mLastName=in.readString();
        this.mBirthday=in.readString();
        this.mWeight=in.readString();
        this.mHeight=in.readString();
        this.mNationality=in.readString();
        this.mChildrenCount=(Number)in.readSerializable();
        this.mHideZodiac=(Number)in.readSerializable();
        this.mAllowFriendship=(Number)in.readSerializable();
        this.mAllowOneToOne=(Number)in.readSerializable();
        this.mAllowSmsInfo=(Number)in.readSerializable();
        this.mAllowInfoRtl=(Number)in.readSerializable();
        this.mAllowOffersChat=(Number)in.readSerializable();
        this.mLastLoginOnline=in.readParcelable(CommonDate.class.getClassLoader());
        this.mLastLoginMobile=in.readParcelable(CommonDate.class.getClassLoader());
        this.mLastLoginApp=in.readParcelable(CommonDate.class.getClassLoader());
        this.mDeleted=in.readString();
        this.mCreatedAt=in.readParcelable(CommonDate.class.getClassLoader());
        this.mEditedAt =in.readParcelable(CommonDate.class.getClassLoader());
        this.mDummyMSISDN=(Number)in.readSerializable();
        this.mChatterNavi=(Number)in.readSerializable();
        this.mPrivateChat=(Number)in.readSerializable();
        this.mIsDeleted=(Number)in.readSerializable();

    }

    @Override
    public String toString() {
        return getNickName();
    }
}
