/*
 * Describes one profile visitor, as Gson reads it from JSON, as a BaseAdapterItem. Helpers turn
 * the visit time, search sex, location and profile image into display values. They fall back to
 * defaults when the zip code, city, image URL or search sex is missing.
 */
package de.seltato.meinchatportal.json;

import com.google.gson.annotations.SerializedName;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.helper.DateHelper;
import de.seltato.meinchatportal.models.BaseAdapterItem;

public class Visitors extends BaseAdapterItem {

    @SerializedName("user_id")
    private Number mUserId;

    @SerializedName("nickname")
    private String mNickname;

    @SerializedName("sex")
    private String mSex;

    @SerializedName("age")
    private Number mAge;

    @SerializedName("zipcode")
    private String mZipCode;

    @SerializedName("city")
    private String mCity;

    @SerializedName("profile_image_url")
    private String mProfileImage;

    @SerializedName("search_sex")
    private String mSearchSex;

    @SerializedName("private_chat")
    private Number mPrivateChat;

    @SerializedName("location_based_service")
    private Number mFlirtRadar;

    @SerializedName("visited")
    private String mVisited;

    @SerializedName("is_deleted")
    private Number mIsDeleted;

    public Number getUserId() {
        return mUserId;
    }

    public String getNickname() {
        return mNickname;
    }

    /**
     * Hands the raw visited string to DateHelper.formatDate for display.
     */
    public String getFormattedVisited() {
        return DateHelper.formatDate(mVisited);
    }
    public boolean isPrivateChatAllowed() {
        // Throws NullPointerException when private_chat is absent; there is no null default here,
        // unlike getIsDeleted.
        return mPrivateChat.intValue()!=0;

    }

    /**
     * Compares the raw value with the toString of the m, w and b constants; null or any other
     * text, such as "x", keeps the default u.
     */
    public RequestConstants.Sex getSearchSexEnum() {
        RequestConstants.Sex gender = RequestConstants.Sex.u;

        if(mSearchSex!=null) {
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
     * True when the private-chat and location-based flags sum to more than 0; for example, 1 and 0
     * gives true, and 0 and 0 gives false.
     */
    public boolean hasOptionalItems() {
        boolean hasOptions = false;
        if((mPrivateChat.intValue()+mFlirtRadar.intValue())>0) {
            hasOptions = true;
        }
        return hasOptions;
    }

    public String getSex() {
        return mSex;
    }

    public Number getAge() {
        return mAge;
    }

    public String getProfileImage() {
        String imageToLoad=mProfileImage;
        if(mProfileImage==null) {
            if(getSex().equals(RequestConstants.Sex.w.toString())) {
                imageToLoad= "drawable://"+R.drawable.w01;
            } else {
                imageToLoad= "drawable://"+R.drawable.m01;
            }
        }

        return imageToLoad;
    }

    public Visitors() {
    }

    /**
     * Adds the ", " separator only when both parts contribute: "12345" and "X" give "12345, X", a
     * city alone gives "X", a zip alone gives "12345", and neither gives "". An empty zip string
     * adds no separator.
     */
    public String getReadableCity() {
        String zipCodeAndCity="";
        if(null!=mZipCode) {
            zipCodeAndCity +=mZipCode;
        }
        if(null!=mCity) {
            if(!zipCodeAndCity.isEmpty()) {
                zipCodeAndCity +=", ";
            }
            zipCodeAndCity +=mCity;
        }
        return zipCodeAndCity;
    }

    /**
     * A missing is_deleted value reads as 0, so the visitor counts as not deleted.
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
}
