/*
 * Holds one transaction entry as Gson fills it from the JSON keys datetime, user_id, coins,
 * balance and text, and exposes it read-only as a BaseAdapterItem.
 */
package de.seltato.meinchatportal.json;

import com.google.gson.annotations.SerializedName;

import de.seltato.meinchatportal.models.BaseAdapterItem;

/**
 * There are no setters, so the values come only from JSON deserialization; the Number fields hold
 * whatever numeric type the parser supplies.
 */
public class Transactions extends BaseAdapterItem {

    public Transactions() {
    }

    @SerializedName("datetime")
    private String mDatetime;

    @SerializedName("user_id")
    private Number mUserId;

    @SerializedName("coins")
    private Number mCoins;

    @SerializedName("balance")
    private Number mBalance;

    @SerializedName("text")
    private String mText;

    public String getDatetime() {
        return mDatetime;
    }

    public Number getUserId() {
        return mUserId;
    }

    public Number getCoins() {
        return mCoins;
    }

    public Number getBalance() {
        return mBalance;
    }

    public String getText() {
        return mText;
    }
}
