package de.seltato.meinchatportal.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.models.BaseAdapterItem;

/**
 * a favorite entry has many similar attributes as found in SearchResult
 */
public class Favorites extends BaseAdapterItem implements Parcelable {

    @SerializedName("user_id")
    private Number mFavoriteId;
    @SerializedName("nickname")
    private String mFavoriteNickname;
    @SerializedName("sex")
    private String mSex;
    @SerializedName("age")
    private Number mAge;
    @SerializedName("city")
    private String mCity;
    @SerializedName("zipcode")
    private String mZipCode;
    @SerializedName("online")
    private Number mOnline;
    @SerializedName("private_chat")
    private Number mPrivateChat;
    /**
     * The JSON key is location_based_service; this count is added to the private chat count in
     * hasOptionalItems.
     */
    @SerializedName("location_based_service")
    private Number mFlirtRadar;
    @SerializedName("teletext")
    private Number mTeletext;
    @SerializedName("search_sex")
    private String mSearchSex;
    @SerializedName("profile_image_url")
    private String mProfileImage;

    @SerializedName("is_deleted")
    private Number mIsDeleted;

    public static final Parcelable.Creator<Favorites> CREATOR = new Parcelable.Creator<Favorites>() {
        @Override
        public Favorites createFromParcel(Parcel parcel) {
            return new Favorites(parcel);
        }

        @Override
        public Favorites[] newArray(int i) {
            return new Favorites[i];
        }
    };

    public Favorites() {

    }

    /**
     * Gives back the id of the user
     *
     * @return the id
     */
    public Number getFavoriteId() {
        return mFavoriteId;
    }

    /**
     * Gives back the nickname of the user.
     *
     * @return the nick name
     */
    public String getFavoriteNickname() {
        return mFavoriteNickname;
    }

    /**
     * Gives back a string which represents the gender.
     *
     * @return the gender
     */
    public String getSex() {
        return mSex == null ? "" : mSex;
    }

    /**
     * Gives back the age of the user.
     *
     * @return the age
     */
    public Number getAge() {
        return mAge;
    }

    /**
     * Gives back a string which represents the sexual taste.
     *
     * @return the sexual taste
     */
    public String getSearchSex() {
        return mSearchSex == null ? "" : mSearchSex;
    }

    /**
     * Maps the raw search sex to the enum; null or any unknown string falls back to Sex.u.
     */
    public RequestConstants.Sex getSearchSexEnum() {
        RequestConstants.Sex gender = RequestConstants.Sex.u;
        if (mSearchSex != null) {
            if (mSearchSex.equals(RequestConstants.Sex.m.toString())) {
                gender = RequestConstants.Sex.m;
            } else if (mSearchSex.equals(RequestConstants.Sex.w.toString())) {
                gender = RequestConstants.Sex.w;
            } else if (mSearchSex.equals(RequestConstants.Sex.b.toString())) {
                gender = RequestConstants.Sex.b;
            }
        }
        return gender;
    }

    /**
     * Gives back the image url of the actual profile image of the user.
     *
     * @return the profile image url
     */
    public String getProfileImage() {
        // Uses a bundled drawable when no image URL is sent, chosen by the user's sex; missing sex
        // uses the second drawable.
        String imageToLoad = mProfileImage;
        if (mProfileImage == null) {
            if (getSex().equals(RequestConstants.Sex.w.toString())) {
                imageToLoad = "drawable://2130837684";
            } else {
                imageToLoad = "drawable://2130837612";
            }
        }
        return imageToLoad;
    }

    /**
     * Tells whether a private chat is allowed.
     *
     * @return is private chat allowed
     */
    public boolean isPrivateChatAllowed() {
        // Any nonzero value means allowed; throws if private_chat was absent from the JSON.
        return mPrivateChat.intValue() == 0 ? false : true;
    }

    public Number getIsDeleted() {
        // Missing is_deleted is treated as 0, that is, not deleted.
        return mIsDeleted == null ? 0 : mIsDeleted;
    }

    /**
     * Tells has the user deleted his account (true) or is still alive (false).
     */
    public boolean isDeleted() {
        return getIsDeleted().intValue() == 0 ? false : true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeSerializable(mFavoriteId);
        parcel.writeString(mFavoriteNickname);
        parcel.writeString(mSex);
        parcel.writeSerializable(mAge);
        parcel.writeString(mCity);
        parcel.writeString(mZipCode);
        parcel.writeSerializable(mOnline);
        parcel.writeSerializable(mPrivateChat);
        parcel.writeSerializable(mFlirtRadar);
        parcel.writeSerializable(mTeletext);
        parcel.writeString(mSearchSex);
        parcel.writeString(mProfileImage);
        parcel.writeSerializable(mIsDeleted);
    }

    /**
     * Must read in the same order that writeToParcel writes.
     */
    public Favorites(Parcel in) {
        mFavoriteId = (Number) in.readSerializable();
        mFavoriteNickname = in.readString();
        mSex = in.readString();
        mAge = (Number) in.readSerializable();
        mCity = in.readString();
        mZipCode = in.readString();
        mOnline = (Number) in.readSerializable();
        mPrivateChat = (Number) in.readSerializable();
        mFlirtRadar = (Number) in.readSerializable();
        mTeletext = (Number) in.readSerializable();
        mSearchSex = in.readString();
        mProfileImage = in.readString();
        mIsDeleted = (Number) in.readSerializable();
    }

    /**
     * Gives back the city of the user. A separator is inserted, when there is also a valid zip code.
     *
     * @return city of the user
     */
    public String getReadableCity() {
        // Example: zip "50667" and city "Köln" give "50667, Köln"; only a city gives "Köln";
        // neither gives "".
        String zipCodeAndCity = "";
        if (mZipCode != null) {
            zipCodeAndCity += mZipCode;
        }
        if (mCity != null) {
            if (!zipCodeAndCity.isEmpty()) {
                zipCodeAndCity += ", ";
            }
            zipCodeAndCity += mCity;
        }
        return zipCodeAndCity;
    }

    public boolean hasOptionalItems() {
        boolean hasOptions = false;
        // True when the sum is positive, e.g. 1 + 0; both fields must be present or this throws.
        if ((mPrivateChat.intValue() + mFlirtRadar.intValue()) > 0) {
            hasOptions = true;
        }
        return hasOptions;
    }
}
