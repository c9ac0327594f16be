/*
 * Represents one news entry as Gson parses it, with helpers that turn missing server values into
 * defaults and decide whether the entry is enabled. getIsViewed treats a missing flag as viewed,
 * and isNew builds on that result. isUserDeleted treats a missing deleted flag as not deleted, and
 * isEnabled combines that with the type and the private chat id. Entries move between Android
 * components as Parcels, written and read in one fixed field order.
 */
package de.seltato.meinchatportal.json;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.models.BaseAdapterItem;

public class News extends BaseAdapterItem implements Parcelable {
    @SerializedName("id")
    private Number mId;
    
    @SerializedName("user_id")
    private Number mUserId;
    
    @SerializedName("initiator_id")
    private Number mInitiatorId;
    
    @SerializedName("type")
    private String mType;
    
    @SerializedName("text")
    private String mText;
    
    @SerializedName("created_at")
    private String mCreatedAt;
    
    @SerializedName("initiator_nickname")
    private String mInitiatorNickname;
    
    /**
     * This element contains the url of the picture or animation.
     */
    @SerializedName("image_url")
    private String mImageUrl;
    
    @SerializedName("private_chat_thread_id")
    private Number mPrivateChatId;

    @SerializedName("is_viewed")
    private Number mIsViewed;

    @SerializedName("initiator_is_deleted")
    private Number mIsDeleted;

    public Number getId() {
        return mId;
    }

    public Number getInitiatorId() {
        // A missing initiator yields 0 rather than null, so callers can call intValue on the
        // result without a null check.
        return mInitiatorId == null ? 0 : mInitiatorId;
    }
    
    public String getType() {
        return mType;
    }
    
    public String getText() {
        return mText;
    }
    
    public String getCreatedAt() {
        return mCreatedAt;
    }
    
    public String getInitiatorNickname() {
        return mInitiatorNickname;
    }
    
    public String getImageUrl() {
        return mImageUrl;
    }
    public Number getPrivateChatId() {
        return mPrivateChatId;
    }

    public Number getIsViewed() {
        return mIsViewed == null ? 1 : mIsViewed;
    }

    /**
     * A news without a viewed flag counts as viewed (default 1), so the user is not notified about it.
     * @return Wether this news is new or not
     */
    public boolean isNew() {
        return getIsViewed().intValue() == 0;
    }

    private boolean isUserDeleted() {
        // Writes the default back into the field, so a later writeToParcel stores 0 here instead
        // of null.
        mIsDeleted = mIsDeleted == null ? 0 : mIsDeleted;
        return mIsDeleted.intValue() == 0 ? false : true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these values back in this exact order, so a field added
        // here must be added at the same position there.
        dest.writeSerializable(mId);
        dest.writeSerializable(mUserId);
        dest.writeSerializable(mInitiatorId);
        dest.writeString(mType);
        dest.writeString(mText);
        dest.writeString(mCreatedAt);
        dest.writeString(mInitiatorNickname);
        dest.writeSerializable(mPrivateChatId);
        dest.writeSerializable(mIsViewed);
        dest.writeSerializable(mIsDeleted);
    }

    public static final Creator<News> CREATOR = new Creator<News>() {
        @Override
        public News createFromParcel(Parcel source) {
            return new News(source);
        }

        @Override
        public News[] newArray(int size) {
            return new News[size];
        }
    };

    public News(Parcel source) {
        mId = (Number) source.readSerializable();
        mUserId = (Number) source.readSerializable();
        mInitiatorId = (Number) source.readSerializable();
        mType = source.readString();
        mText = source.readString();
        mCreatedAt = source.readString();
        mInitiatorNickname = source.readString();
        mPrivateChatId = (Number) source.readSerializable();
        mIsViewed = (Number) source.readSerializable();
        mIsDeleted = (Number) source.readSerializable();
    }

    public News() {
    }

    public boolean isEnabled(){
        // mType must be non-null here, since equals is called on it. Six listed types are always
        // disabled. Any other type is disabled only when the initiator is deleted, the type is not
        // new_present and there is no private chat id. Example: type new_message with
        // initiator_is_deleted 1 and a null chat id gives false; the same entry with chat id 5
        // gives true.
        return !mType.equals("unknown") && !mType.equals("global_message") && !mType.equals("gallery_picture_rejected") &&
                !mType.equals("profile_picture_rejected") && !mType.equals("about_text_rejected") && !mType.equals("admin_message") &&
                !(isUserDeleted() && !mType.equals("new_present") &&  getPrivateChatId() == null);
    }

    public String getInitiatorNickname(Resources res) {
        String nick = getInitiatorNickname();
        // Only null falls back to the localized system label; an empty nickname is returned
        // unchanged.
        if(nick == null){
            nick = res.getString(R.string.system);
        }
        return nick;
    }
}
