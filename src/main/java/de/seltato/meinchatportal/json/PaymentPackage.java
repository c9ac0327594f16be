/*
 * Models a purchasable package as Gson parses it from JSON, covering pricing, coin values, table
 * placement and display texts. Small helpers turn numeric server flags into booleans; they count
 * only the value 1 as set, or 0 in the case of booking, and treat null as not set. Amounts are
 * held in cents and formatted as euro strings with a comma as decimal separator. getTicketType
 * derives a ticket kind from the type string and the period. Two toString variants print different
 * subsets of the fields.
 */
package de.seltato.meinchatportal.json;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Because the class is Serializable, every field type must stay serializable; the Number, String
 * and enum fields used here all are.
 */
public class PaymentPackage implements Serializable {
    @SerializedName("id")
    private Number mId;

    @SerializedName("name")
    private String mName;

    @SerializedName("description")
    private String mDescription;

    @SerializedName("pay_product_id")
    private String mPayProductId;

    @SerializedName("mobile_pay_product_id")
    private String mMobilePayProductId;

    @SerializedName("type")
    private String mType;

    /**
     * Number of months the package covers: getMonthlyPriceToDisplay divides by it, and
     * getTicketType checks it for 1 or 3.
     */
    @SerializedName("period_in_month")
    private Number mPeriodInMonth;

    /**
     * Gson matches the JSON string exactly to a FlatrateType constant name, for example "FlatM" to
     * FlatM; a value with no matching constant leaves the field null.
     */
    @SerializedName("flatrate_type")
    private FlatrateType mFlatrateType;

    @SerializedName("flatrate_type_origin")
    private FlatrateType mOriginalFlatrateType;

    @SerializedName("coins")
    private Number mCoins;

    @SerializedName("regular_coins")
    private Number mRegularCoins;

    /**
     * Price in cents: the display helpers split it by 100 into euros and cents.
     */
    @SerializedName("amount")
    private Number mAmount;

    @SerializedName("cents_coins")
    private String mCentsCoins;

    @SerializedName("regular_cents_coins ")
    private String mRegularCentsCoins;

    @SerializedName("special")
    private Number mSpecial;

    @SerializedName("adwords_conversion_label")
    private String mAdwordsConversionLabel;

    @SerializedName("available_web")
    private Number mAvailableInWeb;

    @SerializedName("available_app")
    private Number mAvailableInApp;

    @SerializedName("active")
    private Number mActive;

    @SerializedName("mode")
    private String mMode;

    @SerializedName("billing_text")
    private String mBillingText;

    @SerializedName("image_url")
    private String mImageUrl;

    @SerializedName("regular_cents_coins")
    private String mRegularCentsCoin;

    /**
     * Row of the payment package in the table
     */
    @SerializedName("row")
    private Number mRowNumber;

    /**
     * Column of the payment package in the table
     */
    @SerializedName("col")
    private Number mColumnNumber;

    /**
     * If show == 1 = show element otherwise hide element
     */
    @SerializedName("show")
    private Number mShow;

    @SerializedName("disabled")
    private Number mDisabled;

    @SerializedName("booked")
    private Number mBooked;

    @SerializedName("feature_text")
    private String mFlatratePackageFeatures;

    @SerializedName("feature_text_extended")
    private String mFlatratePackageFeaturesExtended;

    @SerializedName("feature_text_details")
    private String mFlatratePackageFeatureDetails;

    @SerializedName("flat_info_text1")
    private String mTicketTypeInfo1;

    @SerializedName("flat_info_text2")
    private String mTicketTypeInfo2;

    @SerializedName("disabled_text")
    private String mDisabledReasonInfo;

    @SerializedName("save_euro")
    private String mSaveEuro;

    @SerializedName("disable_block_2")
    private Number mDisableBlock2;

    @SerializedName("disable_block_3")
    private Number mDisableBlock3;

    @SerializedName("is_ticket_upgrade")
    private Number mIsTicketUpgrade;

    /**
     * Kinds derived by getTicketType; they are not read from JSON.
     */
    public enum TicketType{
        ONE_MONTH,
        ONE_MONTH_ABO,
        THREE_MONTHS;
    }

    @SerializedName("disable_block_4")
    private Number mDisableBlock4;

    /**
     * The constant names double as the JSON values and match the per-level keys that PriceListItem
     * reads.
     */
    public enum FlatrateType{
        Basic,
        FlatS,
        FlatM,
        FlatL;
    }

    public boolean shouldDisableInfoBlock2(){
        // Returns true only for exactly 1; null, 0 or any other value gives false. The other block
        // helpers and isTicketUpgrade follow the same rule.
        return mDisableBlock2 == null || mDisableBlock2.intValue() != 1 ? false : true;
    }

    public boolean shouldDisableInfoBlock3(){
        return mDisableBlock3 == null || mDisableBlock3.intValue() != 1 ? false : true;
    }

    public boolean shouldDisableInfoBlock4(){
        return mDisableBlock4 == null || mDisableBlock4.intValue() != 1 ? false : true;
    }

    public boolean isTicketUpgrade(){
        return mIsTicketUpgrade == null || mIsTicketUpgrade.intValue() != 1 ? false : true;
    }

    /**
     * @return true if the ticket should be shown (show == 1)
     */
    public boolean isVisible(){
        return mShow == null || mShow.intValue() != 1 ? false : true;
    }

    public Number getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns the value that the user receives after the ticket was paid
     * @return Coin value
     */
    public Number getCoins() {
        return mCoins;
    }

    public Number getRegularCoins() {
        return mRegularCoins;
    }

    public Number getAmount() {
        return mAmount;
    }

    public String getCentsCoins() {
        return mCentsCoins;
    }

    public Number getSpecial() {
        return mSpecial;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getMobilePayProductId() {
        return mMobilePayProductId;
    }

    public String getRegularCentsCoin() {
        return mRegularCentsCoin;
    }

    public FlatrateType getFlatrateType() {
        return mFlatrateType;
    }

    public boolean isBookingEnabled(){
        // Reverses the other flags: booking is enabled only when disabled is exactly 0, and a
        // missing flag counts as disabled.
        return mDisabled == null || mDisabled.intValue() != 0 ? false : true;
    }

    public String getDisabledReasonInfo() {
        return mDisabledReasonInfo;
    }


    public Number getBooked() {
        return mBooked;
    }

    public String getFlatratePackageFeatures() {
        return mFlatratePackageFeatures;
    }

    public String getFlatratePackageFeaturesExtended() {
        return mFlatratePackageFeaturesExtended;
    }

    public String getFlatratePackageFeatureDetails() {
        return mFlatratePackageFeatureDetails;
    }

    public String getTicketTypeInfo1() {
        return mTicketTypeInfo1;
    }

    public String getTicketTypeInfo2() {
        return mTicketTypeInfo2;
    }

    public String getTicketTypeInfo2AsHtml() {
        // TextUtils.isEmpty covers both null and "", so callers get an empty string instead of
        // "<html></html>".
        if (TextUtils.isEmpty(mTicketTypeInfo2))
            return "";

        return "<html>" + mTicketTypeInfo2 + "</html>";
    }

    public String getSaveEuro() {
        return mSaveEuro;
    }

    public String getAbsolutePriceToDisplay(){
        int amount = mAmount.intValue();
        // Splits the cents into euros and a two-digit remainder. For 1999 this gives 19 and 99,
        // shown as "19,99 €", and %02d pads 1905 to "19,05 €". mAmount must be set, because
        // intValue is called on it directly.
        return (amount / 100) + "," +  String.format("%02d", amount - (amount / 100)* 100) + " \u20ac";
    }

    public String getMonthlyPriceToDisplay(){
        String monthPrice = "";
        // A missing, zero or negative amount yields an empty string instead of a price.
        if(mAmount == null || mAmount.intValue() < 1){
            return monthPrice;
        }
        int amount = mAmount.intValue();
        // Only periods above 1 divide the total. Integer division drops the leftover cents, so
        // 1000 over 3 months becomes 333 cents, shown as "3,33 € / Monat".
        if(mPeriodInMonth != null && mPeriodInMonth.intValue() > 1){
            amount = mAmount.intValue() / mPeriodInMonth.intValue();
        }
        monthPrice = (amount / 100) + "," +  String.format("%02d", amount - (amount / 100)* 100) + " \u20ac / Monat";

        return monthPrice;
    }

    public TicketType getTicketType(){
        TicketType type = null;

        // A subscription always maps to ONE_MONTH_ABO, whatever its period. The comparison ignores
        // case, and a null type matches nothing.
        if("subscription".equalsIgnoreCase(mType)){
            type = TicketType.ONE_MONTH_ABO;
        }
        else if("ticket".equalsIgnoreCase(mType)){
            // A ticket with no period or with any period other than 1 or 3, and any other type,
            // returns null, so callers must handle a null result.
            if(mPeriodInMonth != null && mPeriodInMonth.intValue() == 1){
                type = TicketType.ONE_MONTH;
            }else if(mPeriodInMonth != null && mPeriodInMonth.intValue() == 3){
                type = TicketType.THREE_MONTHS;
            }
        }

        return type;
    }
    @Override
    public String toString() {
        return "PaymentPackage{" +
                "mId=" + mId +
                ", mName='" + mName + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mPayProductId='" + mPayProductId + '\'' +
                ", mMobilePayProductId='" + mMobilePayProductId + '\'' +
                ", mType='" + mType + '\'' +
                ", mPeriodInMonth=" + mPeriodInMonth +
                ", mFlatrateType=" + mFlatrateType +
                ", mOriginalFlatrateType=" + mOriginalFlatrateType +
                ", mCoins=" + mCoins +
                ", mRegularCoins=" + mRegularCoins +
                ", mAmount=" + mAmount +
                ", mCentsCoins='" + mCentsCoins + '\'' +
                ", mRegularCentsCoins='" + mRegularCentsCoins + '\'' +
                ", mSpecial=" + mSpecial +
                ", mAdwordsConversionLabel='" + mAdwordsConversionLabel + '\'' +
                ", mAvailableInWeb=" + mAvailableInWeb +
                ", mAvailableInApp=" + mAvailableInApp +
                ", mActive=" + mActive +
                ", mMode='" + mMode + '\'' +
                ", mBillingText='" + mBillingText + '\'' +
                ", mImageUrl='" + mImageUrl + '\'' +
                ", mRegularCentsCoin='" + mRegularCentsCoin + '\'' +
                ", mRowNumber=" + mRowNumber +
                ", mColumnNumber=" + mColumnNumber +
                ", mShow=" + mShow +
                ", mDisabled=" + mDisabled +
                ", mBooked=" + mBooked +
                ", mFlatratePackageFeatures='" + mFlatratePackageFeatures + '\'' +
                ", mFlatratePackageFeaturesExtended='" + mFlatratePackageFeaturesExtended + '\'' +
                ", mTicketTypeInfo1='" + mTicketTypeInfo1 + '\'' +
                ", mTicketTypeInfo2='" + mTicketTypeInfo2 + '\'' +
                '}';
    }

    public String toFlatratePackageInfoString() {
        // Prints a narrower set than toString, leaving out the price, coin and period values, and
        // puts the flatrate types in quotes.
        return "PaymentPackage{" +
                "mId=" + mId +
                ", mName='" + mName + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mMobilePayProductId='" + mMobilePayProductId + '\'' +
                ", mFlatrateType='" + mFlatrateType + '\'' +
                ", mOriginalFlatrateType='" + mOriginalFlatrateType + '\'' +
                ", mSpecial=" + mSpecial +
                ", mAdwordsConversionLabel='" + mAdwordsConversionLabel + '\'' +
                ", mAvailableInApp=" + mAvailableInApp +
                ", mActive=" + mActive +
                ", mMode='" + mMode + '\'' +
                ", mBillingText='" + mBillingText + '\'' +
                ", mImageUrl='" + mImageUrl + '\'' +
                ", mRowNumber=" + mRowNumber +
                ", mColumnNumber=" + mColumnNumber +
                ", mShow=" + mShow +
                ", mDisabled=" + mDisabled +
                ", mBooked=" + mBooked +
                ", mFlatratePackageFeatures='" + mFlatratePackageFeatures + '\'' +
                ", mFlatratePackageFeaturesExtended='" + mFlatratePackageFeaturesExtended + '\'' +
                '}';
    }
}
