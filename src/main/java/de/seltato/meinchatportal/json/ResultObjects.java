/*
 * Serves as one Gson target for many different server responses: each response fills only the keys
 * it carries, and every other field stays null, false or 0. Callers use the getters matching the
 * request they made. Several getters replace missing values with fixed results: -100 for the
 * balance figures, 0 for the e-mail flag, an empty string or a dash for flat-rate dates, and true
 * for the dummy-number and send-button flags. Flat-rate dates arrive as RtlDate objects and leave
 * as display strings through RtlDate.getDateToDisplay.
 */
package de.seltato.meinchatportal.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ResultObjects {

    @SerializedName("well_formed_msisdn")
    private String mWellFormedMsisdn;

    @SerializedName("users")
    private List<SearchResultUsers> mSearchResultUsers;

    @SerializedName("balance")
    private Number mBalance;

    /**
     * The generic count key is read into the unread news counter, so only responses whose count
     * means unread news should be read through getUnreadNewsCounter.
     */
    @SerializedName("count")
    private Number mUnreadNewsCounter;

    /**
     * Primitive boolean, so a response without a success key reads as not successful.
     */
    @SerializedName("success")
    private boolean mSuccess;

    @SerializedName("user_id")
    private Number mUserId;

    @SerializedName("profile")
    private CompleteUserProfile mUserProfile;

    @SerializedName("transactions")
    private List<Transactions> mUserTransactions;

    @SerializedName("threads")
    private List<MsgThreads> mPrivateThreads;

    @SerializedName("privateMessages")
    private List<PrivateMsg> mPrivateMsg;

    @SerializedName("presents")
    private List<Present> mPresents;

    @SerializedName("private_message")
    private PrivateMsg mSinglePrivateMsg;

    @SerializedName("user_status")
    private UserStatus mUserStatus;

    @SerializedName("suggestion")
    private String mNicknameSuggestion;

    @SerializedName("partner")
    private ChatPartner mChatPartner;

    @SerializedName("interval")
    private Number mInterval;

    @SerializedName("total_count")
    private Number mTotalSearchCount;

    @SerializedName("nickname")
    private String mTeletextNickname;

    @SerializedName("settings")
    private Map<String, Integer> mPushSettings;

    @SerializedName("email_verified")
    private Number mIsEmailVerified;

    @SerializedName("image_id")
    private Number mGalleryImageId;

    @SerializedName("version_android")
    private String mAppVersion;

    @SerializedName("special_image_url")
    private String mSpecialImageUrl;

    @SerializedName("is_special")
    private boolean mIsSpecial;

    @SerializedName("news")
    private List<News> mNews;

    @SerializedName("blocks")
    private List<Favorites> mBlocks;

    @SerializedName("user_presents")
    private List<UserPresents> mUserPresents;

    @SerializedName("special_caption")
    private String mSpecialCaption;

    @SerializedName("special_text")
    private String mSpecialText;

    @SerializedName("balance_free")
    private Number mBalanceFree;

    @SerializedName("remaining_to_limit")
    private Number mRemainingToLimit;

    @SerializedName("focus_flatrate_package_id")
    private Integer mFocusedFlatratePaymentPackageId;

    @SerializedName("userflat_status")
    private String mUserFlatStatus;

    @SerializedName("userflat_price")
    private String mUserFlatPrice;

    @SerializedName("userflat_provider")
    private String mUserFlatPaymentProvider;

    @SerializedName("userflat")
    private String mUserFlat;

    @SerializedName("userflat_created_at")
    private RtlDate mUserFlatCreationDate;

    @SerializedName("userflat_cancelled_at")
    private RtlDate mUserFlatCancelledAtDate;

    @SerializedName("userflat_endtime")
    private RtlDate mUserFlatEndDate;

    @SerializedName("userflat_next_billing")
    private RtlDate mUserFlatNextBillingDate;

    @SerializedName("flat_mapping")
    private HashMap<String, PriceListItem> mPriceList;

    /**
     * Integer flag read by getSendButtonEnabled, where null and 1 both count as enabled and any
     * other value as disabled.
     */
    @SerializedName("send_enabled")
    private Integer mSendButtonEnabled;

    @SerializedName("send_caption")
    private String mSendButtonText;

    @SerializedName("payment_packages")
    private List<PaymentPackage> mPaymentPackages;

    /**
     * Integer flag read by isDummyMSISDNInUse with the same rule: null or 1 means in use.
     */
    @SerializedName("dummy_msisdn")
    private Integer mIsDummyMSISDNInUse;

    /**
     * Messages keyed by string; their order is rebuilt from the keys in getChatPageMessagesArray.
     */
    @SerializedName("chat_messages")
    private Map<String, ChatPageMessage> mChatPageMessages;

    @SerializedName("visitors")
    private List<Visitors> mVisitors;

    /**
     * Primitive int, so a response without visitors_count reads as 0.
     */
    @SerializedName("visitors_count")
    private int mVisitorsCount;

    @SerializedName("chat_pages")
    private List<ChatPages> mChatPages;

    @SerializedName("favorites")
    private List<Favorites> mFavorites;

    public String getUserFlatPaymentProvider() {
        return mUserFlatPaymentProvider == null ? "" : mUserFlatPaymentProvider;
    }

    public String getUserFlatCreationDate() {
        // A missing date becomes an empty string; a present one is reformatted by RtlDate, as in
        // the other flat-rate date getters.
        return mUserFlatCreationDate == null ? "" : mUserFlatCreationDate.getDateToDisplay();
    }

    public String getUserFlatPrice() {
        return mUserFlatPrice;
    }

    public String getUserFlatEndDate() {
        return mUserFlatEndDate == null ? "" : mUserFlatEndDate.getDateToDisplay();
    }

    public String getUserFlatStatus() {
        return mUserFlatStatus;
    }

    public String getUserFlatNextBillingDate() {
        return mUserFlatNextBillingDate == null ? "" : mUserFlatNextBillingDate.getDateToDisplay();
    }

    public String getUserFlatCancelledAtDate() {
        // Unlike the other flat-rate dates, a missing cancellation date shows as a dash.
        return mUserFlatCancelledAtDate == null ? "-" : mUserFlatCancelledAtDate.getDateToDisplay();
    }

    public boolean isDummyMSISDNInUse() {
        // An absent flag counts as in use; only an explicit value other than 1 returns false.
        return mIsDummyMSISDNInUse == null || mIsDummyMSISDNInUse == 1;
    }

    public List<Favorites> getFavorites() {
        return mFavorites;
    }

    public List<Visitors> getVisitors() {
        return mVisitors;
    }

    public int getVisitorsCount() {
        return mVisitorsCount;
    }

    public List<ChatPages> getChatPages() {
        return mChatPages;
    }

    private Map<String, ChatPageMessage> getChatPageMessages() {
        return mChatPageMessages;
    }

    public Integer getFocusedFlatratePaymentPackageId() {
        return mFocusedFlatratePaymentPackageId;
    }

    public List<ChatPageMessage> getChatPageMessagesArray() {
        // Copying into a TreeMap orders messages by their keys compared as strings, not numbers:
        // keys 2, 10 and 1 come out as 1, 10, 2. The response must contain chat_messages, because
        // the TreeMap copy constructor throws on a null map.
        TreeMap<String, ChatPageMessage> sortedMap = new TreeMap<>(getChatPageMessages());
        ArrayList<ChatPageMessage> returnArray = new ArrayList<>();

        for (String key : sortedMap.keySet()) {
            returnArray.add(sortedMap.get(key));
        }
        return returnArray;
    }

    public List<UserPresents> getUserPresents() {
        return mUserPresents;
    }

    public List<Favorites> getBlocks() {
        return mBlocks;
    }

    public List<News> getNews() {
        return mNews;
    }

    public List<PaymentPackage> getPaymentPackages() {
        return mPaymentPackages;
    }

    public boolean isSpecial() {
        return mIsSpecial;
    }

    public String getSpecialCaption() {
        return mSpecialCaption;
    }

    public String getSpecialText() {
        return mSpecialText;
    }

    public List<SearchResultUsers> getSearchResultUsers() {
        return mSearchResultUsers;
    }

    public Number getBalance() {
        // -100 marks a missing balance so callers can tell it apart from a real zero;
        // getBalanceFree and getRemainingToLimit use the same marker.
        return mBalance == null ? -100 : mBalance;
    }

    public Number getUnreadNewsCounter() {
        return mUnreadNewsCounter;
    }

    public boolean isSuccessful() {
        return mSuccess;
    }

    public Number getUserId() {
        return mUserId;
    }

    public String getWellFormedMsisdn() {
        return mWellFormedMsisdn;
    }

    public CompleteUserProfile getUserProfile() {
        return mUserProfile;
    }

    public List<Transactions> getUserTransactions() {
        return mUserTransactions;
    }

    public List<MsgThreads> getPrivateThreads() {
        return mPrivateThreads;
    }

    public List<PrivateMsg> getPrivateMsg() {
        return mPrivateMsg;
    }

    public List<Present> getPresents() {
        return mPresents;
    }

    public PrivateMsg getSinglePrivateMsg() {
        return mSinglePrivateMsg;
    }

    public String getNicknameSuggestion() {
        return mNicknameSuggestion;
    }

    public UserStatus getUserStatus() {
        return mUserStatus;
    }

    public Number getIsEmailVerified() {
        // A missing flag counts as 0, which isEmailVerified reads as not verified.
        return mIsEmailVerified == null ? 0 : mIsEmailVerified;
    }

    public boolean isEmailVerified() {
        // Only an intValue of exactly 1 counts as verified; since intValue truncates, a value of
        // 1.5 also counts.
        return (getIsEmailVerified().intValue() == 1 ? true : false);
    }

    public ChatPartner getChatPartner() {
        return mChatPartner;
    }

    public Number getInterval() {
        return mInterval;
    }

    public Number getTotalSearchCount() {
        return mTotalSearchCount;
    }

    public String getTeletextNickname() {
        return mTeletextNickname;
    }

    public Map<String, Integer> getPushSettings() {
        return mPushSettings;
    }

    public Number getGalleryImageId() {
        return mGalleryImageId;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getSpecialImageUrl() {
        return mSpecialImageUrl;
    }

    public Number getBalanceFree() {
        return mBalanceFree == null ? -100 : mBalanceFree;
    }

    public Number getRemainingToLimit() {
        return mRemainingToLimit == null ? -100 : mRemainingToLimit;
    }

    public String getUserFlat() {
        return mUserFlat;
    }

    public HashMap<String, PriceListItem> getPriceList() {
        return mPriceList;
    }

    public boolean getSendButtonEnabled() {
        // Null and 1 both mean enabled, so the button stays enabled when the response omits
        // send_enabled.
        return mSendButtonEnabled == null || mSendButtonEnabled == 1;
    }

    public String getSendButtonText() {
        return mSendButtonText;
    }
}
