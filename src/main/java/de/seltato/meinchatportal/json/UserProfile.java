/*
 * Holds a user's profile attributes, as Gson reads them or as the setters change them, and turns
 * them into display text. Most string getters return "-1" for a missing value. The Resources
 * overloads pass that value, or the stored one, to ProfileHelper.getStringResId to pick a label,
 * so "-1" serves as the no-entry key. Helpers parse weight and height into int and turn the
 * birthday into a calendar or a zodiac sign. The Parcel constructor and writeToParcel copy all
 * thirteen fields in one fixed order.
 */
package de.seltato.meinchatportal.json;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.helper.DateHelper;
import de.seltato.meinchatportal.helper.ProfileHelper;
import de.seltato.meinchatportal.helper.ZodiacHelper;

import java.util.GregorianCalendar;

public class UserProfile implements Parcelable {
    /**
     * Log tag for the debug output written when weight or height fail to parse.
     */
    private final static String TAG = UserProfile.class.getSimpleName();
    @SerializedName("user_id")
    private Number mUserId;

    @SerializedName("sex")
    private String mSex;

    @SerializedName("birthdate")
    private String mBirthday;

    @SerializedName("age")
    private Number mAge;

    @SerializedName("zipcode")
    private String mZipCode;

    @SerializedName("city")
    private String mCity;

    @SerializedName("country")
    private String mCountry;

    @SerializedName("weight")
    private String mWeight;

    @SerializedName("height")
    private String mHeight;

    @SerializedName("figure")
    private String mFigure;

    @SerializedName("hair_color")
    private String mHairColor;

    @SerializedName("hair_length")
    private String mHairLength;

    @SerializedName("eye_color")
    private String mEyeColor;

    public UserProfile() {

    }

    /**
     * A missing sex comes back as an empty string rather than the "-1" used by the other getters.
     */
    public String getSex() {
        return mSex==null ?"":mSex;
    }

    public void setSex(String sex) {
        mSex=sex;
    }


    /**
     * Maps a view id to the stored sex code: R.id.profile_sex_m gives "m" and R.id.profile_sex_w
     * gives "w". Any other id leaves the current value unchanged.
     */
    public void setSexId(int id) {
        if(id==R.id.profile_sex_m){
            setSex("m");
        } else if(id==R.id.profile_sex_w) {
            setSex("w");
        }
    }

    public String getBirthday() {
        return mBirthday;
    }

    /**
     * Parses the stored birthday with the pattern yyyy-MM-dd, for example "1990-05-17"; DateHelper
     * decides what an absent or malformed string yields.
     */
    public GregorianCalendar getBirthdayCalendar() {
        return DateHelper.getDateFromString(getBirthday(), "yyyy-MM-dd");
    }

    public void setBirthday(String birthday) {
        mBirthday = birthday;
    }

    public Number getAge() {
        return mAge;
    }

    /**
     * Text form of the age for display; a missing age yields the fixed German placeholder instead
     * of null.
     */
    public String getAgeString() {
        return mAge==null?"keine Angabe":mAge.toString();
    }

    public void setAge(Number age) {
        mAge = age;
    }

    public String getZipCode(Resources res) {
        if(null!=res) {
            return res.getString(ProfileHelper.getStringResId("-1"));
        } else {
            return mZipCode==null?"-1":mZipCode;
        }
    }

    public String getZipCode() {

        return mZipCode;
    }

    public void setZipCode(String zipCode) {
        mZipCode = zipCode;
    }

    public String getCity() {
        return mCity;
    }

    public String getCountry() {
        return mCountry;
    }

    /**
     * Uses the resource label for "-1" only when Resources are given and no city is stored.
     * Without Resources, a missing city comes back as the raw "-1". A stored city is returned
     * unchanged either way.
     */
    public String getCity(Resources res) {
       if(null!=res && mCity==null) {
           return res.getString(ProfileHelper.getStringResId("-1"));
       } else {
           return mCity==null?"-1":mCity;
       }
    }

    public void setCity(String city) {
        mCity=city;
    }

    public void setCountry(String country) {
        mCountry=country;
    }

    /**
     * "-1" stands in for a missing weight, which is the same key the Resources overload tests for.
     */
    public String getWeight() {

        return (mWeight==null)?"-1":mWeight;
    }

    /**
     * Parses the raw field rather than getWeight, so a null field also lands in the catch, because
     * Integer.parseInt throws NumberFormatException for null. Both that case and non-numeric text
     * such as "70kg" log at debug level and return -1, and a stored "-1" parses to the same -1.
     */
    public int getWeightInt() {
        int weight=-1;
        try {
            weight= Integer.parseInt(mWeight);
        } catch (NumberFormatException e) {
            Log.d(TAG, "getWeightInt", e);
        }
        return weight;
    }

    /**
     * Returns the no-entry label when the weight is missing or "-1"; otherwise it formats the
     * value with R.string.format_weight, for example "70" fills that string's placeholder. res
     * must be non-null.
     */
    public String getWeight(Resources res) {
        String weightString;
        if("-1".equals(getWeight())) {
            weightString=res.getString(ProfileHelper.getStringResId("-1"));
        } else {
            weightString = res.getString(R.string.format_weight, getWeight());
        }
        return weightString;
    }

    public void setWeight(String weight) {
        mWeight=weight;
    }

    public String getHeight() {

        return (mHeight==null)?"-1":mHeight;
    }

    /**
     * Same parsing as getWeightInt: null or non-numeric height gives -1 and a debug log entry.
     */
    public int getHeightInt() {
        int height=-1;
         try {
            height= Integer.parseInt(mHeight);
         } catch (NumberFormatException e) {
             Log.d(TAG, "getHeightInt", e);
         }
        return height;
    }

    /**
     * Same pattern as getWeight(Resources), but formatted with R.string.format_size.
     */
    public String getHeight(Resources res) {
        String heightString;
        if("-1".equals(getHeight())) {
            heightString=res.getString(ProfileHelper.getStringResId("-1"));
        } else {
            heightString = res.getString(R.string.format_size, getHeight());
        }
        return heightString;
    }

    public void setHeight(String height) {
        mHeight=height;
    }

    public String getFigure() {

        return (mFigure==null)?"-1":mFigure;
    }

    /**
     * Looks up the label for the stored figure code, or for "-1" when none is set; hair color, eye
     * color and hair length use the same scheme.
     */
    public String getFigure(Resources res) {
        return res.getString(ProfileHelper.getStringResId(getFigure()));
    }

    public void setFigure(String figure) {
        mFigure=figure;
    }

    public String getHairColor() {

        return (mHairColor==null)?"-1":mHairColor;
    }

    public String getHairColor(Resources res) {
        return res.getString(ProfileHelper.getStringResId(getHairColor()));
    }

    public void setHairColor(String hairColor) {
        mHairColor=hairColor;
    }

    public String getEyeColor() {

        return (mEyeColor==null)?"-1":mEyeColor;
    }

    public String getEyeColor(Resources res) {
        return res.getString(ProfileHelper.getStringResId(getEyeColor()));
    }

    public void setEyeColor(String eyeColor) {
        mEyeColor=eyeColor;
    }

    public String getHairLength() {

        return (mHairLength==null)?"-1":mHairLength;
    }

    public String getHairLength(Resources res) {
        return res.getString(ProfileHelper.getStringResId(getHairLength()));
    }

    public void setHairLength(String hairLength) {
        mHairLength=hairLength;
    }

    /**
     * Returns an empty string when no birthday is stored; otherwise ZodiacHelper derives the sign
     * from the yyyy-MM-dd date.
     */
    public String getZodiac(Resources res) {
        return   getBirthday() == null ? "" : ZodiacHelper.getZodiac(getBirthday(), "yyyy-MM-dd",res);
    }

    /**
     * With no zip code (null or empty), the result is only getZipCode(res). Otherwise it is the
     * zip, a comma and getCity(res): for example, zip "12345" with no city and non-null Resources
     * gives "12345, " followed by the no-entry label.
     */
    public String getLocation(Resources res ) {
        StringBuilder location= new StringBuilder();

        if(getZipCode()==null || getZipCode().isEmpty()) {
            location.append(getZipCode(res));
        } else {
            location.append(getZipCode()).append(", ").append(getCity(res));
        }

        return location.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mUserId);
        dest.writeString(mSex);
        dest.writeString(mBirthday);
        dest.writeSerializable(mAge);
        dest.writeString(mZipCode);
        dest.writeString(mCity);
        dest.writeString(mCountry);
        dest.writeString(mWeight);
        dest.writeString(mHeight);
        dest.writeString(mFigure);
        dest.writeString(mHairColor);
        dest.writeString(mHairLength);
        dest.writeString(mEyeColor);
    }

    /**
     * Reads the thirteen fields back in the order writeToParcel wrote them.
     */
    public UserProfile(Parcel in) {
        this.mUserId=(Number)in.readSerializable();
        this.mSex=in.readString();
        this.mBirthday=in.readString();
        this.mAge=(Number)in.readSerializable();
        this.mZipCode=in.readString();
        this.mCity=in.readString();
        this.mCountry=in.readString();
        this.mWeight=in.readString();
        this.mHeight=in.readString();
        this.mFigure=in.readString();
        this.mHairColor=in.readString();
        this.mHairLength=in.readString();
        this.mEyeColor=in.readString();
     }

    /**
     * Static creator the platform requires in order to rebuild UserProfile instances and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel source) {
            return new UserProfile(source);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
}
