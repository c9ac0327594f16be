/*
 * Holds a profile search filter that Gson fills from JSON keys such as sex, age_min and
 * hair_color, and that is passed between Android components as a Parcelable. Numeric bounds and
 * trait lists stay null when unset. The plain getters report an unset bound as -1, while the
 * getters taking Resources turn the raw fields into display text through ProfileHelper string
 * lookups. setSexId and getSexId translate between spinner item ids and the one-letter sex codes.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, and an empty
 * or null trait list comes back from a parcel as null.
 */
package de.seltato.meinchatportal.json;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.helper.ProfileHelper;

import java.util.ArrayList;
import java.util.List;

public class ProfileSearch implements Parcelable {

    // ========================================================================
    // Constants
    // ========================================================================
    private static final String TAG = ProfileSearch.class.getSimpleName();

    /**
     * One-letter sex code, written by setSexId as m, w or b; a value arriving from JSON outside
     * these three maps to no spinner id in getSexId.
     */
    @SerializedName("sex")
    private String mSex;
    /**
     * Bounds are nullable Number objects so that an absent bound differs from any real value; the
     * formatting getters branch on which of min and max are null.
     */
    @SerializedName("age_min")
    private Number mAgeMin;
    @SerializedName("age_max")
    private Number mAgeMax;
    @SerializedName("zipcode")
    private String mZipCode;
    @SerializedName("city")
    private String mCity;
    @SerializedName("radius")
    private String mRadius;
    @SerializedName("height_min")
    private Number mHeightMin;
    @SerializedName("height_max")
    private Number mHeightMax;
    @SerializedName("weight_min")
    private Number mWeightMin;
    @SerializedName("weight_max")
    private Number mWeightMax;
    /**
     * Trait filters hold codes that getArrayString resolves through ProfileHelper; null means no
     * filter was chosen for that trait.
     */
    @SerializedName("figure")
    private List<String> mFigure;
    @SerializedName("hair_color")
    private List<String> mHairColor;
    @SerializedName("hair_length")
    private List<String> mHairLength;
    @SerializedName("eye_color")
    private List<String> mEyeColor;
    @SerializedName("intention")
    private List<String> mIntention;

    public ProfileSearch() {
    }

    public String getSex() {
        return mSex;
    }

    public void setSex(final String sex) {
        this.mSex = sex;
    }

    public Number getAgeMin() {
        // A null bound is reported as -1, so callers cannot tell an unset bound from a stored -1;
        // the formatting getters read the fields directly for that reason.
        return mAgeMin == null ? -1 : mAgeMin;
    }

    public void setAgeMin(final Number ageMin) {
        this.mAgeMin = ageMin;
    }

    public Number getAgeMax() {
        return mAgeMax == null ? -1 : mAgeMax;
    }

    public void setAgeMax(final Number ageMax) {
        this.mAgeMax = ageMax;
    }

    public String getZipCode() {
        return this.mZipCode;
    }

    public String getCity() {
        return this.mCity;
    }

    public String getRadius() {
        return this.mRadius;
    }

    public void setRadius(final String sRadius) {
        this.mRadius = sRadius;
    }

    public Number getHeightMin() {
        return mHeightMin == null ? -1 : mHeightMin;
    }

    public void setHeightMin(final Number heightMin) {
        this.mHeightMin = heightMin;
    }

    public Number getHeightMax() {
        return mHeightMax == null ? -1 : mHeightMax;
    }

    public void setHeightMax(final Number heightMax) {
        this.mHeightMax = heightMax;
    }

    public Number getWeightMin() {
        return mWeightMin == null ? -1 : mWeightMin;
    }

    public void setWeightMin(final Number weightMin) {
        this.mWeightMin = weightMin;
    }

    public Number getWeightMax() {
        return mWeightMax == null ? -1 : mWeightMax;
    }

    public void setWeightMax(final Number weightMax) {
        this.mWeightMax = weightMax;
    }

    public List<String> getFigure() {
        return mFigure;
    }

    public void setFigure(final List<String> figure) {
        this.mFigure = figure;
    }

    public List<String> getHairColor() {
        return mHairColor;
    }

    public void setHairColor(final List<String> hairColor) {
        this.mHairColor = hairColor;
    }

    public List<String> getHairLength() {
        return mHairLength;
    }

    public void setHairLength(final List<String> hairLength) {
        this.mHairLength = hairLength;
    }

    public List<String> getEyeColor() {
        return mEyeColor;
    }

    public void setEyeColor(final List<String> eyeColor) {
        this.mEyeColor = eyeColor;
    }

    public List<String> getIntention() {
        return mIntention;
    }

    public String getIntention(Resources res) {
        // A null list yields the text for ProfileHelper.getStringResId(null); otherwise each code
        // is resolved and joined by getArrayString.
        return (mIntention == null ?
                res.getString(ProfileHelper.getStringResId(null)) : getArrayString(mIntention, res));
    }

    public void setIntention(final List<String> intention) {
        this.mIntention = intention;
    }

    public void setSexId(final int sexId) {
        // An id matching none of the three spinner items leaves the current sex unchanged rather
        // than clearing it.
        if (sexId == R.id.spinner_sex_item_male) {
            setSex("m");
        } else if (sexId == R.id.spinner_sex_item_female) {
            setSex("w");
        } else if (sexId == R.id.spinner_sex_item_both) {
            setSex("b");
        }
    }

    public int getSexId() {
        // 0 is the no-match result, returned when sex is null or holds a code other than m, w or
        // b.
        int sexId = 0;
        if (mSex != null) {
            if ("m".equals(mSex)) {
                sexId = R.id.spinner_sex_item_male;
            } else if ("w".equals(mSex)) {
                sexId = R.id.spinner_sex_item_female;
            } else if ("b".equals(mSex)) {
                sexId = R.id.spinner_sex_item_both;
            }
        }
        return sexId;
    }

    public String getZipCode(Resources res) {
        // Only a missing zip code goes through the resource lookup; a present one is returned as
        // stored, without translation.
        return mZipCode == null ? res.getString(ProfileHelper.getStringResId(mZipCode)) : mZipCode;
    }

    public String getRadius(Resources res) {
        String radius;
        // Unlike the other display getters, a missing radius uses R.string.no_spec directly, while
        // a set radius is treated as a code for ProfileHelper.
        if (mRadius == null) {
            radius = res.getString(R.string.no_spec);
        } else {
            radius = res.getString(ProfileHelper.getStringResId(mRadius));
        }
        return radius;
    }

    public String getSize(Resources res) {
        // Picks one of four formats from which bounds are set: min 160 and max 180 give max_height
        // with both values, 170 and 170 give exakt_height, only a min gives min_height, only a max
        // gives max_height_only, and neither gives the ProfileHelper text for null.
        String size;
        if (mHeightMin != null && mHeightMax != null) {
            // The comparison uses intValue, so bounds of 170.2 and 170.8 both truncate to 170 and
            // are shown as an exact height.
            if (mHeightMin.intValue() != mHeightMax.intValue()) {
                size = res.getString(R.string.max_height, mHeightMin, mHeightMax);
            } else {
                size = res.getString(R.string.exakt_height, mHeightMin);
            }
        } else if (mHeightMin != null && mHeightMax == null) {
            size = res.getString(R.string.min_height, mHeightMin);
        } else if (mHeightMin == null && mHeightMax != null) {
            size = res.getString(R.string.max_height_only, mHeightMax);
        } else {
            size = res.getString(ProfileHelper.getStringResId(null));
        }
        return size;
    }

    public String getWeight(Resources res) {
        String weight;
        // Same four-way choice as getSize, applied to the weight bounds and the weight format
        // strings.
        if (mWeightMin != null && mWeightMax != null) {
            if (mWeightMin.intValue() != mWeightMax.intValue()) {
                weight = res.getString(R.string.max_weight, mWeightMin, mWeightMax);
            } else {
                weight = res.getString(R.string.exakt_weight, mWeightMin);
            }
        } else if (mWeightMin != null && mWeightMax == null) {
            weight = res.getString(R.string.min_weight, mWeightMin);
        } else if (mWeightMin == null && mWeightMax != null) {
            weight = res.getString(R.string.max_weight_only, mWeightMax);
        } else {
            weight = res.getString(ProfileHelper.getStringResId(null));
        }
        return weight;
    }

    public String getAge(Resources res) {
        String age;
        // Same pattern for age; the range format receives the minimum first and the maximum
        // second, and single_age receives only the minimum.
        if (mAgeMin != null && mAgeMax != null) {
            if (mAgeMax.intValue() != mAgeMin.intValue()) {
                age = res.getString(R.string.age, mAgeMin, mAgeMax);
            } else {
                age = res.getString(R.string.single_age, mAgeMin);
            }
        } else if (mAgeMin != null && mAgeMax == null) {
            age = res.getString(R.string.ageMinOnly, mAgeMin);
        } else if (mAgeMin == null && mAgeMax != null) {
            age = res.getString(R.string.age_max_only, mAgeMax);
        } else {
            age = res.getString(ProfileHelper.getStringResId(null));
        }
        return age;
    }

    public String getFigur(Resources res) {
        return (mFigure == null ?
                res.getString(ProfileHelper.getStringResId(null)) : getArrayString(mFigure, res));
    }

    public String getHairColor(Resources res) {
        return (mHairColor == null ?
                res.getString(ProfileHelper.getStringResId(null)) : getArrayString(mHairColor, res));
    }

    public String getHairLength(Resources res) {
        return (mHairLength == null ?
                res.getString(ProfileHelper.getStringResId(null)) : getArrayString(mHairLength, res));
    }

    public String getEyeColor(Resources res) {
        return (mEyeColor == null ?
                res.getString(ProfileHelper.getStringResId(null)) : getArrayString(mEyeColor, res));
    }

    private String getArrayString(List<String> list, Resources res) {
        // Resolves each code through ProfileHelper and puts a comma and space between entries but
        // none after the last, so three codes give "A, B, C". The list must be non-null; every
        // caller checks this first.
        StringBuilder builder = new StringBuilder();
        int size = list.size();
        int lastPos = size - 1;
        for (int i = 0; i < size; i++) {
            builder.append(res.getString(ProfileHelper.getStringResId(list.get(i))));
            if (i < lastPos) {
                builder.append(", ");
            }
        }

        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly,
        // because a Parcel stores no field names; adding or moving a field in only one place
        // shifts every later value.
        dest.writeString(mSex);
        // Number fields go through writeSerializable so that a null bound survives the round trip
        // and the concrete Number subclass is restored on read.
        dest.writeSerializable(mAgeMin);
        dest.writeSerializable(mAgeMax);
        dest.writeString(mZipCode);
        dest.writeString(mCity);
        dest.writeString(mRadius);
        dest.writeSerializable(mHeightMin);
        dest.writeSerializable(mHeightMax);
        dest.writeSerializable(mWeightMin);
        dest.writeSerializable(mWeightMax);
        dest.writeList(mFigure);
        dest.writeList(mHairColor);
        dest.writeList(mHairLength);
        dest.writeList(mEyeColor);
        dest.writeList(mIntention);
    }

    public static final Parcelable.Creator<ProfileSearch> CREATOR
            = new Parcelable.Creator<ProfileSearch>() {
        public ProfileSearch createFromParcel(Parcel in) {
            return new ProfileSearch(in);
        }

        public ProfileSearch[] newArray(int size) {
            return new ProfileSearch[size];
        }
    };

    public ProfileSearch(Parcel in) {
        this.mSex = in.readString();
        // The cast holds because this slot was written from a Number field in writeToParcel.
        this.mAgeMin = (Number) in.readSerializable();
        this.mAgeMax = (Number) in.readSerializable();
        this.mZipCode = in.readString();
        this.mCity = in.readString();
        this.mRadius = in.readString();
        this.mHeightMin = (Number) in.readSerializable();
        this.mHeightMax = (Number) in.readSerializable();
        this.mWeightMin = (Number) in.readSerializable();
        this.mWeightMax = (Number) in.readSerializable();
        // Each list is read into a fresh ArrayList and then replaced by null when empty, so a list
        // that was null before parcelling reads back as null and one that was empty also becomes
        // null; the display getters show the no-value text for both.
        this.mFigure = new ArrayList<>();
        in.readList(mFigure, List.class.getClassLoader());
        this.mFigure = (this.mFigure.isEmpty() ? null : this.mFigure);
        this.mHairColor = new ArrayList<>();
        in.readList(mHairColor, List.class.getClassLoader());
        this.mHairColor = (this.mHairColor.isEmpty() ? null : this.mHairColor);
        this.mHairLength = new ArrayList<>();
        in.readList(mHairLength, List.class.getClassLoader());
        this.mHairLength = (this.mHairLength.isEmpty() ? null : this.mHairLength);
        this.mEyeColor = new ArrayList<>();
        in.readList(mEyeColor, List.class.getClassLoader());
        this.mEyeColor = (this.mEyeColor.isEmpty() ? null : this.mEyeColor);
        this.mIntention = new ArrayList<>();
        in.readList(mIntention, List.class.getClassLoader());
        this.mIntention = (this.mIntention.isEmpty() ? null : this.mIntention);
    }
}
