/*
 * Holds one user's full profile, filled by Gson from the JSON keys in the annotations and passed
 * between Android components as a Parcelable. It can also be built from a ChatPartner, which fills
 * only the user, the two viewer flags and the picture. The getters for the nested profile, about
 * text and search objects return a fresh empty object when the field is null. The two viewer flags
 * read as 0 when unset. writeToParcel and the Parcel constructor must handle the fields in the
 * same order.
 */
package de.seltato.meinchatportal.json;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import de.seltato.meinchatportal.constants.RequestConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * this object holds all informations for a given Profile
 */
public class CompleteUserProfile implements Parcelable {

    /**
     * the basic information about the profile
     */
    @SerializedName("profile")
    private UserProfile mUserProfile;

    /**
     * the short text of the profile
     */
    @SerializedName("about_text")
    private AboutText mAboutText;

    /**
     * Picture URL. When it is null, getPictureToLoad substitutes one of two bundled drawable URIs.
     */
    @SerializedName("picture")
    private String mPicture;

    @SerializedName("user")
    private User mUser;

    @SerializedName("profile_search")
    private ProfileSearch mProfileSearch;

    /**
     * Initialised to an empty list so that readTypedList in the Parcel constructor has a list to
     * fill.
     */
    @SerializedName("gallery_pictures")
    private List<GalleryPicture> mGalleryPictures = new ArrayList<GalleryPicture>();

    /**
     * Both viewer flags hold JSON numbers. They are read through getters that turn null into 0,
     * and any non-zero value means true.
     */
    @SerializedName("is_blocked_by_viewer")
    private Number mIsBlockedByViewer;

    @SerializedName("is_favorite_of_viewer")
    private Number mIsFavoriteOfViewer;

    public static final Parcelable.Creator<CompleteUserProfile> CREATOR = new Parcelable.Creator<CompleteUserProfile>() {
        @Override
        public CompleteUserProfile createFromParcel(Parcel parcel) {
            return new CompleteUserProfile(parcel);
        }

        @Override
        public CompleteUserProfile[] newArray(int i) {
            return new CompleteUserProfile[i];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering one side without the
     * other misaligns every later read.
     */
    public CompleteUserProfile(Parcel in) {
        mUserProfile = in.readParcelable(UserProfile.class.getClassLoader());
        mAboutText = in.readParcelable(AboutText.class.getClassLoader());
        mUser = in.readParcelable(User.class.getClassLoader());
        mProfileSearch = in.readParcelable(ProfileSearch.class.getClassLoader());
        mPicture = in.readString();
        in.readTypedList(mGalleryPictures, GalleryPicture.CREATOR);
        mIsBlockedByViewer = (Number) in.readSerializable();
        mIsFavoriteOfViewer = (Number) in.readSerializable();
    }

    /**
     * Builds a partial profile from a chat partner, leaving profile, about text, search and
     * gallery untouched. setIsFavoriteOfViewer runs after setIsBlockedByViewer, so the favorite
     * flag always ends up as the partner's value, even when the blocked value of 1 has just
     * cleared it.
     */
    public CompleteUserProfile(ChatPartner chatPartner, Resources res) {
        User user = new User();
        user.setNickName(chatPartner.getNickname(res));
        user.setUserId(chatPartner.getUserID());
        user.setIsDeleted(chatPartner.getIsDeleted());
        setUser(user);
        setIsBlockedByViewer(chatPartner.getIsBlocked());
        setIsFavoriteOfViewer(chatPartner.getIsFavorite());
        setPicture(chatPartner.getImageUrl());

    }

    /**
     * Never returns null. A missing profile yields a new UserProfile that is not stored, so
     * changes made to it do not reach this object.
     */
    public UserProfile getUserProfile() {
        return mUserProfile == null ? new UserProfile() : mUserProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.mUserProfile = userProfile;
    }

    public AboutText getAboutText() {
        return mAboutText == null ? new AboutText() : mAboutText;
    }

    public void setAboutText(AboutText aboutText) {
        this.mAboutText = aboutText;
    }

    public String getPicture() {
        return mPicture;
    }

    /**
     * Returns the stored URL. When none is set, it returns a drawable URI chosen by the user's
     * sex: the w value picks one image and any other value picks the other. That path calls
     * getUser().getSex(), so mUser must be set whenever mPicture is null.
     */
    public String getPictureToLoad() {
        String imageToLoad = mPicture;
        if (mPicture == null) {
            if (getUser().getSex().equals(RequestConstants.Sex.w.toString())) {
                imageToLoad = "drawable://2130837684";
            } else {
                imageToLoad = "drawable://2130837612";
            }
        }
        return imageToLoad;
    }


    public void setPicture(String picture) {
        this.mPicture = picture;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        this.mUser = user;
    }

    public ProfileSearch getProfileSearch() {
        return mProfileSearch == null ? new ProfileSearch() : mProfileSearch;
    }

    public void setProfileSearch(ProfileSearch profileSearch) {
        this.mProfileSearch = profileSearch;
    }

    /**
     * The value is truncated by intValue and any non-zero result counts as true. For example, 2
     * gives true, while 0.5 becomes 0 and gives false.
     */
    public boolean isBlockedByViewer() {
        return getIsBlockedByViewer().intValue() == 0 ? false : true;
    }

    public boolean isFavoriteOfViewer() {
        return getIsFavoriteOfViewer().intValue() == 0 ? false : true;
    }

    public List<GalleryPicture> getGalleryPictures() {
        return mGalleryPictures;
    }

    public void setGalleryPictures(List<GalleryPicture> galleryPictures) {
        this.mGalleryPictures = galleryPictures;
    }

    public Number getIsBlockedByViewer() {
        return mIsBlockedByViewer == null ? 0 : mIsBlockedByViewer;
    }

    public void setIsBlockedByViewer(Number isBlockedByViewer) {
        this.mIsBlockedByViewer = isBlockedByViewer;
        // Blocking a user drops them from favorites; only the exact value 1 triggers this. A null
        // argument reads as 0 through the getter.
        if (getIsBlockedByViewer().intValue() == 1) {
            setIsFavoriteOfViewer(0);
        }
    }

    public Number getIsFavoriteOfViewer() {
        return mIsFavoriteOfViewer == null ? 0 : mIsFavoriteOfViewer;
    }

    public void setIsFavoriteOfViewer(Number isFavoriteOfViewer) {
        this.mIsFavoriteOfViewer = isFavoriteOfViewer;
    }

    /**
     * Returns 0 because none of the parcelled contents are file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Nested objects are written with writeParcelable, the gallery list as a typed list, and
        // the two Number flags as Serializable, which keeps their concrete Number subclass.
        parcel.writeParcelable(mUserProfile, i);
        parcel.writeParcelable(mAboutText, i);
        parcel.writeParcelable(mUser, i);
        parcel.writeParcelable(mProfileSearch, i);
        parcel.writeString(mPicture);
        parcel.writeTypedList(mGalleryPictures);
        parcel.writeSerializable(mIsBlockedByViewer);
        parcel.writeSerializable(mIsFavoriteOfViewer);
    }
}
