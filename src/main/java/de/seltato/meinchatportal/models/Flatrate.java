package de.seltato.meinchatportal.models;

import android.text.TextUtils;

import de.seltato.meinchatportal.json.PaymentPackage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * POJO that collects all \e PaymentPackages, that belong to the same \e FlatrateType
 */
public class Flatrate implements Serializable
{
    /**
     * TAG used for application logging
     */
    private static final String TAG = Flatrate.class.getSimpleName();
    /**
     * String containing the HTML of the \e PaymentPackage information text
     */
    private String mFeaturesHTML;
    /**
     * String containing the HTML of the full information text
     */
    private String mFeaturesHTMLExtended;
    /**
     * boolean saving if the user has booked this flatrate
     */
    private boolean mBooked;
    /**
     * TicketType, that the user booked
     */
    private PaymentPackage.TicketType mBookedTicketType;
    /**
     * \e FlatrateType that all \e PaymentPackages have
     */
    private PaymentPackage.FlatrateType mFlatrateType;
    /**
     * ArrayList containing all \e PaymentPackages, that have the same \e FlatrateType
     */
    private ArrayList<PaymentPackage> mPaymentPackages;
    /**
     * ResourceId of the Icon, that belongs to the \e FlatrateType, that this Flatrate represents
     */
    private int mIconResId;

    /**
     * contructor for th Flatrate
     *
     * @param flatrateType \e FlatrateType, that this Flatrate represents
     * @param iconResId    resId of the Icon, that belongs to this flatrate
     */
    public Flatrate(PaymentPackage.FlatrateType flatrateType, int iconResId)
    {
        // A flatrate starts out unbooked and only becomes booked when a package with booked == 1
        // is added.
        mBooked = false;
        mFlatrateType = flatrateType;
        mIconResId = iconResId;
    }

    /**
     * return the \e FlatrateType, that this Flatrate represents
     *
     * @return \e FlatrateType that represents, that this Flatrate represents
     * @see \e FlatrateType
     */
    public PaymentPackage.FlatrateType getFlatrateType()
    {
        return mFlatrateType;
    }

    /**
     * gets the resId of the Icon, that belongs to this Flatrate
     *
     * @return resId of the Icon
     */
    public int getIconResId()
    {
        return mIconResId;
    }

    /**
     * gets the featuresHTMLString
     *
     * @return String, containing the HTML string
     */
    public String getFeaturesHTML()
    {
        return mFeaturesHTML;
    }

    /**
     * returns the \e TicketType, that the user booked
     *
     * @return \e TicketType, that the user booked
     */
    public PaymentPackage.TicketType getBookedTicketType()
    {
        return mBookedTicketType;
    }

    /**
     * checks if the Flatrate is booked or not
     *
     * @return boolean, true if booked, false, if not
     */
    public boolean isBooked()
    {
        return mBooked;
    }

    /**
     * returns the ArrayList containing the \e PaymentPackages my giving
     * them to the requesting callee
     *
     * @return list with \e PaymentPackages
     */
    public ArrayList<PaymentPackage> getPaymentPackages()
    {
        if (mPaymentPackages == null)
        {
            // When no package was ever added, a new empty list is returned, so changes made to it
            // are not kept; once a package exists, the internal list itself is returned.
            return new ArrayList<>(0);
        }
        return mPaymentPackages;
    }

    /**
     * returns the PaymentPackage with the specified \e TicketType that is part of this Flatrate
     */
    public PaymentPackage getPaymentPackageByType(PaymentPackage.TicketType type)
    {
        // Returns the first package whose ticket type matches; if there are none or none match,
        // the result is null.
        if (mPaymentPackages != null)
        {
            for (PaymentPackage pp : mPaymentPackages)
            {
                if (pp.getTicketType() == type)
                {
                    return pp;
                }
            }
        }
        return null;
    }

    /**
     * adds a \e PaymentPackages to this Flatrate
     *
     * @param paymentPackage \e PaymentPackages, that is added
     */
    public void addPaymentPackage(PaymentPackage paymentPackage)
    {
        if (mPaymentPackages == null)
        {
            // The list is created on first add with an initial capacity of 3.
            mPaymentPackages = new ArrayList<>(3);
        }
        mPaymentPackages.add(paymentPackage);
        // Feature texts are overwritten only by a non-empty value, so the last package with
        // non-empty text decides which text is kept.
        if (!TextUtils.isEmpty(paymentPackage.getFlatratePackageFeatures()))
        {
            mFeaturesHTML = paymentPackage.getFlatratePackageFeatures();
        }
        if (!TextUtils.isEmpty(paymentPackage.getFlatratePackageFeaturesExtended()))
        {
            mFeaturesHTMLExtended = paymentPackage.getFlatratePackageFeaturesExtended();
        }
        // Once set, booked is never cleared; if several packages are booked, the last one added
        // decides the booked ticket type.
        if (paymentPackage.getBooked().intValue() == 1)
        {
            mBooked = true;
            mBookedTicketType = paymentPackage.getTicketType();
        }
    }

    @Override
    public String toString()
    {
        // No comma is placed between mFlatrateType and mBookedTicketType, so the two values run
        // together in the output.
        StringBuilder sb = new StringBuilder("Flatrate{" +
                "mFlatrateType=" + mFlatrateType +
                "mBookedTicketType=" + mBookedTicketType +
                ", mFeaturesHTML='" + mFeaturesHTML + "'" +
                ", mFeaturesHTMLExtended='" + mFeaturesHTMLExtended + "'" +
                ", mPaymentPackages=");
        for (PaymentPackage paymentPackage : getPaymentPackages())
        {
            sb.append(paymentPackage.toFlatratePackageInfoString());
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * gets the HTML of this flatrate, wrapped in the html head
     * and the closing tags
     *
     * @param extended true for the full information text, false for the short one
     * @return HTML String containing the description of the Flatrate
     */
    public String getFeaturesHTMLWithAssets(boolean extended)
    {
        String featuresHTMLLoaded;
        if (extended)
        {
            featuresHTMLLoaded = mFeaturesHTMLExtended;
        }
        else
        {
            featuresHTMLLoaded = mFeaturesHTML;
        }

        // A null or empty text is returned unchanged, without the HTML wrapper.
        if (!TextUtils.isEmpty(featuresHTMLLoaded))
        {
            String linestartNewGreencheck = "li class = \"greencheck\">";
            // The old markers are regexes: for example "li>(green)" becomes li class =
            // "greencheck">, and "li>(coin1)" becomes li class = "coin1">.
            String linestartOldGreencheck = "li[>][(]green[)]";
            String linestartNewRedx = "li class = \"redx\">";
            String linestartOldRedx = "li[>][(]red[)]";
            String linestartNewYellowcheck = "li class = \"yellowcheck\">";
            String linestartOldYellowcheck = "li[>][(]yellow[)]";
            String linestartNewCoin1 = "li class = \"coin1\">";
            String linestartOldCoin1 = "li[>][(]coin1[)]";
            String linestartNewCoin2 = "li class = \"coin2\">";
            String linestartOldCoin2 = "li[>][(]coin2[)]";
            featuresHTMLLoaded = featuresHTMLLoaded.replaceAll(linestartOldGreencheck, linestartNewGreencheck);
            featuresHTMLLoaded = featuresHTMLLoaded.replaceAll(linestartOldRedx, linestartNewRedx);
            featuresHTMLLoaded = featuresHTMLLoaded.replaceAll(linestartOldYellowcheck, linestartNewYellowcheck);
            featuresHTMLLoaded = featuresHTMLLoaded.replaceAll(linestartOldCoin1, linestartNewCoin1);
            featuresHTMLLoaded = featuresHTMLLoaded.replaceAll(linestartOldCoin2, linestartNewCoin2);
            String startHTML = "<html><head><link rel=\"stylesheet\" href=\"css.css\"/><title>" +
                    "description</title><meta name='viewport' user-scalable=no; target-densitydpi=device-dpi' /><style>img{image-rendering: optimizeQuality;}</style></head>";
            String endHTML = "</font></body></html>";
            // The wrapper points to a relative css.css, so the page needs a base URL from which
            // that file can be loaded.
            featuresHTMLLoaded = startHTML + featuresHTMLLoaded + endHTML;
        }
        return featuresHTMLLoaded;
    }
}
