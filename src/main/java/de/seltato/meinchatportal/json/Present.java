/*
 * Holds one present as Gson parses it: its id, name, mnemonic, texts, image link and coin value.
 * Android carries it between components as a Parcel. The Parcel constructor reads all seven fields
 * in the same order that writeToParcel writes them, so the two methods must change together.
 */
package de.seltato.meinchatportal.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Present implements Parcelable {
    @SerializedName("id")
    private Number mPresentId;

    @SerializedName("name")
    private String mName;

    /**
     * The text name used inside the text chat
     */
    @SerializedName("mnemonic")
    private String mMnemonic;

    @SerializedName("text")
    private String mText;

    @SerializedName("chat_text")
    private String mChatText;

    /**
     * This element contains the url of the picture of the present.
     */
    @SerializedName("image_url")
    private String mImageUrl;
    
    @SerializedName("coins")
    private Number mCoinsValue;

    public Present(){}

    /**
     * Builds a present with only its coin value and id. Both ints are boxed to Integer, while the
     * name, texts and image stay null.
     */
    public Present(int coinsValue, int id){
        mCoinsValue = coinsValue;
        mPresentId = id;
    }

    public Number getPresentId() {
        return mPresentId;
    }

    public String getName() {
        return mName;
    }
    
    public String getText() {
        return mText;
    }

    public Number getCoinsValue() {
        return mCoinsValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Numbers go through writeSerializable and strings through writeString, and both accept
        // null. That lets a partly filled present, such as one from the two-argument constructor,
        // still be parcelled.
        dest.writeSerializable(mPresentId);
        dest.writeString(mName);
        dest.writeString(mMnemonic);
        dest.writeString(mText);
        dest.writeString(mChatText);
        dest.writeString(mImageUrl);
        dest.writeSerializable(mCoinsValue);
    }

    public static final Parcelable.Creator<Present> CREATOR = new Parcelable.Creator<Present>() {
        @Override
        public Present createFromParcel(Parcel source) {
            return new Present(source);
        }

        @Override
        public Present[] newArray(int size) {
            return new Present[size];
        }
    };

    public Present(Parcel source) {
        mPresentId = (Number) source.readSerializable();
        mName = source.readString();
        mMnemonic = source.readString();
        mText = source.readString();
        mChatText = source.readString();
        mImageUrl = source.readString();
        mCoinsValue = (Number) source.readSerializable();
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    @Override
    public String toString() {
        // Prints only the id, coin value and name, not the texts or the image link.
        return "Present{" +
                "mPresentId=" + mPresentId +
                ", mCoinsValue=" + mCoinsValue +
                ", mName='" + mName + '\'' +
                '}';
    }
}
