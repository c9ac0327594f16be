/*
 * Carries counters and account flags that Gson reads from a status response: unread private
 * messages, unread news, balance, and four numeric flags. The flags are read only through boolean
 * methods. Each is backed by a private getter that maps a missing value to 0, so an absent key
 * reads as false and any non-zero value reads as true.
 */
package de.seltato.meinchatportal.json;

import com.google.gson.annotations.SerializedName;

public class UserStatus {

    @SerializedName("count_unread_private_messages")
    private Number mUnreadPrivateMsgCount;

    @SerializedName("count_unread_news")
    private Number mUnreadNewsCount;

    @SerializedName("balance")
    private Number mBalance;


    @SerializedName("is_email_valid")
    private Number mIsEmailValid;

    @SerializedName("dummy_msisdn")
    private Number mIsDummyMSISDN;

    @SerializedName("allow_one_to_one")
    private Number mIsOneToOneAllowed;

    @SerializedName("lbs_activated")
    private Number mIsLbsActivated;


    public UserStatus() {

    }

    /**
     * Unlike the flags, the balance and the two counts are returned as stored and may be null.
     */
    public Number getBalance() {
        return mBalance;
    }

    public Number getUnreadPrivateMsgCount() {
        return mUnreadPrivateMsgCount;
    }

    public Number getUnreadNewsCount() {
        return mUnreadNewsCount;
     }

    /**
     * For example, is_email_valid absent or 0 gives false, while 1 or 2 gives true.
     */
    public boolean isEmailValid(){
         return getIsEmailValid().intValue()!=0;
    }

    private Number getIsEmailValid() {
         return mIsEmailValid==null?0:mIsEmailValid;
    }

    private Number getIsDummyMSISDN() {
        return mIsDummyMSISDN==null?0:mIsDummyMSISDN;
    }

    public boolean isDummyMSISDN() {
        return getIsDummyMSISDN().intValue()!=0;
    }

    private Number getIsOneToOneAllowed() {
        return mIsOneToOneAllowed==null?0:mIsOneToOneAllowed;
    }
    private Number getIsLbsActivated() {
        return mIsLbsActivated==null?0:mIsLbsActivated;
    }

    public boolean isOneToOneAllowed() {
        return (getIsOneToOneAllowed().intValue()!=0);
    }

    public boolean isLbsActivated() {
        return (getIsLbsActivated().intValue()!=0);
    }
}
