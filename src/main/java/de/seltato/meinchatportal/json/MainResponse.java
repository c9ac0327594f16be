/*
 * Wraps a parsed server reply made of a success flag, a message, a code and a nested result.
 * Almost every accessor reaches into the reply through getMainResult().getResultObjects(). List
 * accessors copy typed lists into List<BaseAdapterItem> for adapters and return an empty list when
 * the source is null. Scalar accessors wrapped in try/catch log any failure and return a fallback:
 * -100 for counters and balances, null for objects, "" for the image id and 2000 ms for the
 * duration. Accessors without that guard need both the result and its result objects to be
 * present.
 */
package de.seltato.meinchatportal.json;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import de.seltato.meinchatportal.models.BaseAdapterItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainResponse {

    private static final String TAG = MainResponse.class.getSimpleName();

    /**
     * Defaults to false, so a reply that never sets this key counts as failed.
     */
    @SerializedName("success")
    private boolean mSuccess = false;

    public boolean isSuccess() {
        return mSuccess;
    }

    public void setSuccess(boolean success) {
        this.mSuccess = success;
    }

    @SerializedName("message")
    private String mErrorMessage = "unknown";

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.mErrorMessage = errorMessage;
    }

    @SerializedName("code")
    private int mErrorCode;

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        this.mErrorCode = errorCode;
    }

    @SerializedName("result")
    private MainResult mMainResult;

    public MainResult getMainResult() {
        return mMainResult;
    }

    /**
     * Unguarded: needs mMainResult and its result objects to be non-null, otherwise a
     * NullPointerException is thrown. The same holds for the other plain pass-through getters
     * below.
     */
    public List<ChatPages> getChatPages() {
        return getMainResult().getResultObjects().getChatPages();
    }

    public List<ChatPageMessage> getChatPageMessages() {
        return getMainResult().getResultObjects().getChatPageMessagesArray();
    }

    /**
     * The loop widens each News to BaseAdapterItem, because a List<News> cannot be returned as a
     * List<BaseAdapterItem>. Sizing the list up front avoids regrowth, and a null source gives an
     * empty, non-null list.
     */
    public List<BaseAdapterItem> getNews() {
        List<BaseAdapterItem> result;
        if (getMainResult().getResultObjects().getNews() == null) {
            result = new ArrayList<BaseAdapterItem>(0);
        } else {
            result = new ArrayList<BaseAdapterItem>(getMainResult().getResultObjects().getNews().size());
            for (News news : getMainResult().getResultObjects().getNews()) {
                result.add(news);
            }
        }
        return result;
    }

    public List<PaymentPackage> getPaymentPackageList() {
        return getMainResult().getResultObjects().getPaymentPackages();
    }

    public List<SearchResultUsers> getSearchResults() {
        return getMainResult().getResultObjects().getSearchResultUsers();
    }

    public List<BaseAdapterItem> getSearchResultAsAdapterItems() {
        List<BaseAdapterItem> result;
        if (getMainResult().getResultObjects().getSearchResultUsers() == null) {
            result = new ArrayList<BaseAdapterItem>(0);
        } else {
            result = new ArrayList<BaseAdapterItem>(getMainResult().getResultObjects().getSearchResultUsers().size());
            for (SearchResultUsers searchResultUsers : getMainResult().getResultObjects().getSearchResultUsers()) {
                result.add(searchResultUsers);
            }
        }
        return result;
    }

    /**
     * Favorites and getMyBlocks below both return Favorites entries, one from the favorites key
     * and one from the blocks key.
     */
    public List<BaseAdapterItem> getFavorites() {
        List<BaseAdapterItem> result;
        if (getMainResult().getResultObjects().getFavorites() == null) {
            result = new ArrayList<BaseAdapterItem>(0);
        } else {
            result = new ArrayList<BaseAdapterItem>(getMainResult().getResultObjects().getFavorites().size());
            for (Favorites favorites : getMainResult().getResultObjects().getFavorites()) {
                result.add(favorites);
            }
        }
        return result;
    }

    public List<BaseAdapterItem> getMyPresents() {
        List<BaseAdapterItem> result;
        if (getMainResult().getResultObjects().getUserPresents() == null) {
            result = new ArrayList<BaseAdapterItem>(0);
        } else {
            result = new ArrayList<BaseAdapterItem>(getMainResult().getResultObjects().getUserPresents().size());
            for (UserPresents entity : getMainResult().getResultObjects().getUserPresents()) {
                result.add(entity);
            }
        }
        return result;
    }

    public List<BaseAdapterItem> getMyVisitors() {
        List<BaseAdapterItem> result;
        if (getMainResult().getResultObjects().getVisitors() == null) {
            result = new ArrayList<BaseAdapterItem>(0);
        } else {
            result = new ArrayList<BaseAdapterItem>(getMainResult().getResultObjects().getVisitors().size());
            for (Visitors entity : getMainResult().getResultObjects().getVisitors()) {
                result.add(entity);
            }
        }
        return result;
    }

    public List<BaseAdapterItem> getMyBlocks() {
        List<BaseAdapterItem> result;
        if (getMainResult().getResultObjects().getBlocks() == null) {
            result = new ArrayList<BaseAdapterItem>(0);
        } else {
            result = new ArrayList<BaseAdapterItem>(getMainResult().getResultObjects().getBlocks().size());
            for (Favorites entity : getMainResult().getResultObjects().getBlocks()) {
                result.add(entity);
            }
        }
        return result;
    }

    /**
     * -100 marks that no balance could be read, for example when the result is absent. A null
     * balance inside a present result is returned as null, not -100.
     */
    public Number getBalance() {
        Number balance = -100;
        try {
            balance = getMainResult().getResultObjects().getBalance();
        } catch (Exception e) {
            Log.d(TAG, "getBalance", e);
        }
        return balance;
    }

    public Number getBalanceFree() {
        Number balance = -100;
        try {
            balance = getMainResult().getResultObjects().getBalanceFree();
        } catch (Exception e) {
            Log.d(TAG, "getBalanceFree", e);
        }
        return balance;
    }

    public Number getRemainingToLimit() {
        Number balance = -100;
        try {
            balance = getMainResult().getResultObjects().getRemainingToLimit();
        } catch (Exception e) {
            Log.d(TAG, "getRemainingToLimit", e);
        }
        return balance;
    }

    /**
     * Gives back the actual flat rate of an user.
     *
     * @return the flat rate type of the user
     */
    public PaymentPackage.FlatrateType getUserFlatrate() {
        // Basic is the fallback for a missing result, an empty flat value, or a string that
        // matches no FlatrateType constant name exactly. valueOf is case-sensitive and throws in
        // that last case, which the catch turns into Basic.
        PaymentPackage.FlatrateType result = PaymentPackage.FlatrateType.Basic;
        if (getMainResult() != null && !TextUtils.isEmpty(getMainResult().getResultObjects().getUserFlat())) {
            try {
                result = PaymentPackage.FlatrateType.valueOf(getMainResult().getResultObjects().getUserFlat());
            } catch (Exception e) {
                result = PaymentPackage.FlatrateType.Basic;
            }
        }
        return result;
    }

    /**
     * Returns the amount of unread news.
     *
     * @return amount of unread news
     */
    public Number getUnreadNewsCounter() {
        // Same -100 marker as the balance getters when the counter cannot be read.
        Number counter = -100;
        try {
            counter = getMainResult().getResultObjects().getUnreadNewsCounter();
        } catch (Exception e) {
            Log.d(TAG, "getUnreadNewsCounter", e);
        }
        return counter;
    }

    public List<BaseAdapterItem> getTransactions() {
        List<BaseAdapterItem> result;
        if (getMainResult().getResultObjects().getUserTransactions() == null) {
            result = new ArrayList<BaseAdapterItem>(0);
        } else {
            result = new ArrayList<BaseAdapterItem>(getMainResult().getResultObjects().getUserTransactions().size());
            for (Transactions entity : getMainResult().getResultObjects().getUserTransactions()) {
                result.add(entity);
            }
        }
        return result;
    }

    public List<BaseAdapterItem> getMsgThreads() {
        List<BaseAdapterItem> result;
        if (getMainResult().getResultObjects().getPrivateThreads() == null) {
            result = new ArrayList<BaseAdapterItem>(0);
        } else {
            result = new ArrayList<BaseAdapterItem>(getMainResult().getResultObjects().getPrivateThreads().size());
            for (MsgThreads entity : getMainResult().getResultObjects().getPrivateThreads()) {
                result.add(entity);
            }
        }
        return result;
    }

    public List<PrivateMsg> getPrivateMsgs() {
        return getMainResult().getResultObjects().getPrivateMsg();
    }

    public CompleteUserProfile getCompleteProfile() {
        return getMainResult().getResultObjects().getUserProfile();
    }

    public PrivateMsg getSinglePrivateMsg() {
        PrivateMsg singleMsg = null;
        try {
            singleMsg = getMainResult().getResultObjects().getSinglePrivateMsg();
        } catch (Exception e) {
            Log.d(TAG, "getSinglePrivateMsg", e);
        }
        return singleMsg;
    }

    public UserStatus getUserStatus() {
        UserStatus status = null;
        try {
            status = getMainResult().getResultObjects().getUserStatus();
        } catch (Exception e) {
            Log.d(TAG, "getUserStatus", e);
        }
        return status;
    }

    public ChatPartner getChatPartner() {
        ChatPartner partner = null;
        try {
            partner = getMainResult().getResultObjects().getChatPartner();
        } catch (Exception e) {
            Log.d(TAG, "getChatPartner", e);
        }
        return partner;
    }

    /**
     * The server interval is in seconds and is converted to milliseconds, so 5 gives 5000. A
     * missing result or interval throws, which is caught, and the default of 2000 ms is kept.
     */
    public int getDuration() {
        int duration = 2000;
        try {
            duration = getMainResult().getResultObjects().getInterval().intValue() * 1000;
        } catch (Exception e) {
            Log.d(TAG, "getDuration", e);
        }
        return duration;
    }

    public Map<String, Integer> getPushSettings() {
        Map<String, Integer> result = null;
        try {
            result = getMainResult().getResultObjects().getPushSettings();
        } catch (Exception e) {
            Log.d(TAG, "getPushSettings", e);
        }
        return result;
    }

    public String getImageId() {
        String imageId = "";
        try {
            // toString of the gallery image id, for example 17 gives "17". A null id throws inside
            // the try, so the result stays "".
            imageId = getMainResult().getResultObjects().getGalleryImageId().toString();
        } catch (Exception e) {
            Log.d(TAG, "getImageId", e);
        }
        return imageId;
    }

    /**
     * True only when both the result and its action list exist. getActions alone can still return
     * null when the result exists but has no actions.
     */
    public boolean hasActions() {
        return mMainResult != null && mMainResult.getActionObjects() != null;
    }

    /**
     * Gives back a list of the possibles action for a conversation.
     *
     * @return list of possible actions in a conversation
     */
    public ArrayList<ActionObject> getActions() {
        // An empty list is returned only when the whole result is missing.
        return mMainResult != null ? mMainResult.getActionObjects() : new ArrayList<ActionObject>(0);
    }

    /**
     * These special and price/send-button getters use mMainResult directly with no null check, so
     * they need a parsed result.
     */
    public boolean isSpecial() {
        return mMainResult.getResultObjects().isSpecial();
    }

    public String getSpecialCaption() {
        return mMainResult.getResultObjects().getSpecialCaption();
    }

    public String getSpecialText() {
        return mMainResult.getResultObjects().getSpecialText();
    }

    public HashMap<String, PriceListItem> getPriceList() {
        return mMainResult.getResultObjects().getPriceList();
    }

    public boolean isSendButtonEnabled() {
        return mMainResult.getResultObjects().getSendButtonEnabled();
    }

    public String getSendButtonText() {
        return mMainResult.getResultObjects().getSendButtonText();
    }

    @Override
    public String toString() {
        // Includes mMainResult through its own toString.
        return "MainResponse{" +
                "mSuccess=" + mSuccess +
                ", mErrorMessage='" + mErrorMessage + '\'' +
                ", mErrorCode=" + mErrorCode +
                ", mMainResult=" + mMainResult +
                '}';
    }
}
