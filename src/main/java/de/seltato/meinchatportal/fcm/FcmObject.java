/*
 * Gson target for the JSON carried in a push's data entry. Each field is filled from the JSON key
 * of the same name and stays null when that key is absent; the getters only read these fields.
 */
package de.seltato.meinchatportal.fcm;

import com.google.gson.annotations.SerializedName;

/**
 * An object for GSON to fit the objects  received from server
 */
public class FcmObject {
    @SerializedName("type")
    private String mType;
    @SerializedName("nickname")
    private String mNickname;
    @SerializedName("user_id")
    private Number mUserId;
    @SerializedName("thread_id")
    private Number mThreadId;
    @SerializedName("token")
    private String mToken;

    public String getType() {
        return mType;
    }

    public String getNickname() {
        return mNickname;
    }

    public Number getUserId() {
        return mUserId;
    }

    public Number getThreadId() {
        return mThreadId;
    }

    public String getToken() {
        return mToken;
    }
}
