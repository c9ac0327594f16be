/*
 * Holds one message thread as Gson reads it from JSON: its id, the chat partner, two closed flags
 * and the unread count. Android can pass it between components as a Parcel. The closed flags and
 * the unread count start at 0, so a thread built by a constructor here reports zero until other
 * values are set. writeToParcel and the Parcel constructor must keep the same field order, because
 * a Parcel is read back strictly in sequence.
 */
package de.seltato.meinchatportal.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import de.seltato.meinchatportal.models.BaseAdapterItem;

public class MsgThreads extends BaseAdapterItem implements Parcelable {
    @SerializedName("id")
    private Number mThreadId;
    @SerializedName("partner")
    private ChatPartner mPartner;
    @SerializedName("user_closed")
    private Number mThreadClosedByUser = 0;
    @SerializedName("partner_closed")
    private Number mThreadClosedByPartner = 0;
    @SerializedName("count_unread_messages")
    private Number mCountUnreadMsg = 0;

    public MsgThreads(){}

    /**
     * Builds a placeholder thread whose partner carries only the given nickname; the thread id
     * stays null.
     */
    public MsgThreads(String initiatorNickname){
        ChatPartner partner = new ChatPartner();
        partner.setNickname(initiatorNickname);
        setPartner(partner);
    }

    public ChatPartner getPartner() {
        return mPartner;
    }

    public void setPartner(ChatPartner partner) {
        mPartner = partner;
    }

    public Number getCountUnreadMsg() {
        return mCountUnreadMsg;
    }

    public Number getThreadId() {
        return mThreadId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mThreadId);
        // The partner is nested as its own Parcelable, so it is read back with ChatPartner's class
        // loader.
        dest.writeParcelable(mPartner, flags);
        dest.writeSerializable(mThreadClosedByUser);
        dest.writeSerializable(mThreadClosedByPartner);
        dest.writeSerializable(mCountUnreadMsg);
    }

    public static final Parcelable.Creator<MsgThreads> CREATOR = new Parcelable.Creator<MsgThreads>() {
        @Override
        public MsgThreads createFromParcel(Parcel source) {
            return new MsgThreads(source);
        }

        @Override
        public MsgThreads[] newArray(int size) {
            return new MsgThreads[size];
        }
    };

    public MsgThreads(Parcel source) {
        // Each Number was written with writeSerializable, so it comes back as whatever concrete
        // Number type was written, which is why the cast is to Number and not to a specific type.
        mThreadId = (Number) source.readSerializable();
        mPartner = source.readParcelable(ChatPartner.class.getClassLoader());
        mThreadClosedByUser = (Number) source.readSerializable();
        mThreadClosedByPartner = (Number) source.readSerializable();
        mCountUnreadMsg = (Number) source.readSerializable();
    }
}
