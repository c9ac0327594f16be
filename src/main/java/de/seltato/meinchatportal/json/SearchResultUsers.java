/*
 * Represents one user row in a search result list, filled by Gson, or a header row when built with
 * the String constructor; isHeaderItem tells the list which kind it is. Getters turn raw server
 * fields into display values: fallback text for zip codes, a placeholder drawable URI when no
 * profile image is set, an enum for the searched sex, and flags derived from numeric values.
 */
package de.seltato.meinchatportal.json;

import com.google.gson.annotations.SerializedName;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.models.BaseAdapterItem;

public class SearchResultUsers extends BaseAdapterItem {

    @SerializedName("nickname")
    private String mNickname;

    @SerializedName("id")
    private Number mId;

    @SerializedName("sex")
    private String mSex;

    @SerializedName("city")
    private String mCity;

    @SerializedName("private_chat")
    private Number mPrivateChat;

    @SerializedName("location_based_service")
    private Number mFlirtRadar;

    @SerializedName("zipcode")
    private String mZipcode;

    @SerializedName("age")
    private Number mAge;

    @SerializedName("teletext")
    private Number mTeletext;

    @SerializedName("search_sex")
    private String mSearchSex;

    @SerializedName("profile_image_url")
    private String mProfileImage;

    /**
     * Default constructor
     */
    public SearchResultUsers() {
        // Gson uses this no-argument constructor, so parsed users are ordinary rows, never
        // headers.
        this.mIsHeaderItem = false;
    }

    private boolean mIsHeaderItem;

    private String mHeaderText;

    public SearchResultUsers(String headerString) {
        // Header rows carry only the header text; every user field stays null.
        this.mIsHeaderItem = true;
        setHeaderText(headerString);
    }

    public Number getId() {
        return mId;
    }

    public String getNickname() {
        return mNickname;
    }

    public String getSex() {
        return mSex;
    }

    public Number getAge() {
        return mAge;
    }

    public String getZipcode() {
        // Shows the zip code only when its first character parses as a digit: "10115" passes,
        // while a text value, an empty string or null fails inside the try and yields the fixed
        // text keine Angabe.
        boolean isZipcode = false;
        try {
            // a zipcode is only shown if it starts with a digit
            char[] charArray = {mZipcode.charAt(0)};
            Integer.parseInt(new String(charArray));
            isZipcode = true;
        } catch (Exception e) {
        }

        return (isZipcode ? mZipcode : "keine Angabe");
    }

    public Number getTeletext() {
        // A missing value counts as 0, which isTeletextUser reads as not a teletext user.
        return (mTeletext == null ? 0 : mTeletext);
    }

    public String getSearchSex() {
        return (mSearchSex == null ? "" : mSearchSex);
    }

    public String getProfileImage() {
        // Without an image URL, builds a drawable URI for a placeholder: sex w gets bild_w and any
        // other sex gets bild_m.
        String imageToLoad = mProfileImage;
        if (mProfileImage == null) {
            if (getSex().equals(RequestConstants.Sex.w.toString())) {
                imageToLoad = "drawable://" + R.drawable.bild_w;
            } else {
                imageToLoad = "drawable://" + R.drawable.bild_m;
            }
        }
        return imageToLoad;
    }

    public RequestConstants.Sex getSearchSexEnum() {
        // u is returned for a null search sex or any code other than m, w and b.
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

    public boolean isPrivateChatAllowed() {
        // Any nonzero value allows private chat; the private_chat field must be present.
        return (mPrivateChat.intValue() == 0 ? false : true);
    }

    public boolean isTeletextUser() {
        return (getTeletext().intValue() == 0 ? false : true);
    }

    public String getReadableCity() {
        // Joins zip code and city with a comma: zip 10115 and city Berlin give "10115, Berlin",
        // only a city gives "Berlin", only a zip gives the zip alone.
        String zipCodeAndCity = "";
        if (mZipcode != null) {
            zipCodeAndCity += mZipcode;
        }
        if (mCity != null) {
            zipCodeAndCity = (!zipCodeAndCity.isEmpty() ? zipCodeAndCity += ", " : "");
            zipCodeAndCity += mCity;
        }
        return zipCodeAndCity;
    }

    public boolean hasOptionalItems() {
        // True when the private chat and flirt radar values sum above zero, for example 1 and 0;
        // both fields must be present.
        return (mPrivateChat.intValue() + mFlirtRadar.intValue() > 0 ? true : false);
    }

    public boolean isHeaderItem() {
        return mIsHeaderItem;
    }

    public String getHeaderText() {
        return mHeaderText;
    }

    public void setHeaderText(String headerText) {
        this.mHeaderText = headerText;
    }

    @Override
    public String toString() {
        // The nickname serves as the item's text wherever it is converted to a string.
        return mNickname;
    }
}
