/*
 * Holds one private message as Gson parses it: its id, sender id, text, the receiving chat partner
 * and its thread. The getters are read-only and supply no defaults, so any missing key stays null.
 */
package de.seltato.meinchatportal.json;

import com.google.gson.annotations.SerializedName;

public class PrivateMsg {
    /**
     * Die Nachricht ID
     */
    @SerializedName("id")
    private Number mMsgId;

    @SerializedName("sender_id")
    private Number mSenderId;

    /**
     * Nachrichten Text
     */
    @SerializedName("text")
    private String mMsgText;

    @SerializedName("receiver")
    private ChatPartner mChatPartner;

    @SerializedName("thread")
    private ChatThread mThread;

    public Number getMsgId() {
        return mMsgId;
    }

    public Number getSenderId() {
        return mSenderId;
    }

    public String getMsgText() {
        return mMsgText;
    }

    public ChatPartner getChatPartner() {
        return mChatPartner;
    }

    public ChatThread getThread() {
        return mThread;
    }
}
