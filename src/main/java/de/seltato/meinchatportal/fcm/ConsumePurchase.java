package de.seltato.meinchatportal.fcm;

import android.os.AsyncTask;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/**
 * an AsyncTask to consume a purchase for a given token.
 * this will give the user the ability to purchase the same token/SKU combination again.
 * the token is passed in the constructor
 */
public class ConsumePurchase extends AsyncTask<Void, Void, Void> {

    private static final String TAG = ConsumePurchase.class.getSimpleName();

    /**
     * Purchase token to consume; it identifies the single purchase, not the SKU.
     */
    private final String mToken;
    private final String mPackageName;
    /*
        Warning: many of the methods defined in the AIDL file for Google Play billing service are included from API version 3 and are not supported in earlier versions of the API. When calling these methods, make sure to pass in 3 as the API version, not 1.
    */
    private static final int API_VERSION = 3;

    private IInAppBillingService mService;

    public ConsumePurchase(final IInAppBillingService service, final String token, final String packageName) {
        this.mService = service;
        this.mToken = token;
        this.mPackageName = packageName;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        try {
            // This is a blocking remote call, which is why it runs in doInBackground and not on
            // the UI thread.
            final int response = this.mService.consumePurchase(API_VERSION, this.mPackageName, this.mToken);
            /*
                0 (BILLING_RESPONSE_RESULT_OK) Success
                1 (BILLING_RESPONSE_RESULT_USER_CANCELED) User pressed back or canceled a dialog
                3 (BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) Billing API version is not supported for the type requested
                4 (BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE) Requested product is not available for purchase
                5 (BILLING_RESPONSE_RESULT_DEVELOPER_ERROR) Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
                6 (BILLING_RESPONSE_RESULT_ERROR) Fatal error during the API action
                7 (BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) Failure to purchase since item is already owned
                8 (BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED) Failure to consume since item is not owned
            */
            Log.d(TAG, "doInBackground: ConsumePurchase response = " + response);
        } catch (Exception e) {
            // Any failure, including a dead binder, is swallowed so the task always completes.
            Log.e(TAG, "doInBackground: " + e.getClass().getSimpleName(), e);
        }
        // The service reference is dropped after one use, so the task cannot consume a second
        // time.
        this.mService = null;
        return null;
    }
}
