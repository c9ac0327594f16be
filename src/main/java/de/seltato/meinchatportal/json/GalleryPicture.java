/*
 * Describes one gallery picture as an id plus a URL. It is filled by Gson, by the two-string
 * constructor, or from a Parcel, and written back to a Parcel in the same id-then-URL order.
 */
package de.seltato.meinchatportal.json;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

public class GalleryPicture implements Parcelable {

    @SerializedName("id")
    private Number mId;

    @SerializedName("picture")
    private String mUrl;

    public static final Parcelable.Creator<GalleryPicture> CREATOR = new Parcelable.Creator<GalleryPicture>() {
        @Override
        public GalleryPicture createFromParcel(Parcel parcel) {
            return new GalleryPicture(parcel);
        }

        @Override
        public GalleryPicture[] newArray(int i) {
            return new GalleryPicture[i];
        }
    };

    public GalleryPicture() {
    }

    /**
     * A non-numeric or null id makes parseInt throw. The exception is only logged and mId stays
     * null, so getId reports 0. For example, "42" gives 42 and "abc" gives 0.
     */
    public GalleryPicture(String pictureUrl, String id) {
        this.mUrl = pictureUrl;
        try {
            this.mId = Integer.parseInt(id);
        } catch (Exception e) {
            Log.d(GalleryPicture.class.getSimpleName(), "Constructor", e);
        }
    }

    public GalleryPicture(Parcel in) {
        mId = (Number) in.readSerializable();
        mUrl = in.readString();
    }

    public Number getId() {
        return mId == null ? 0 : mId;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeSerializable(mId);
        parcel.writeString(mUrl);
    }
}
