// Stand-in for the Play Store's billing service: it answers unpaid. Only a test's own call to
// setPurchase makes the next buy of that product succeed; nothing in the app, a start or a setting
// can set one. Bought products stay owned until they are consumed.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends Service {

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Purchases a test has set, by product id: the purchase data the Play Store would return. */
    private static final Map<String, String> sPending = new HashMap<>();
    /** Owned purchases by token: type and purchase data. */
    private static final Map<String, String[]> sOwned = new LinkedHashMap<>();

    /** For tests only: the next buy of sku succeeds as order orderId with the purchase token token. */
    public static synchronized void setPurchase(String sku, String orderId, String token) {
        sPending.put(sku, "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku
                + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":0}");
    }

    /** The purchase data of a bought product, as the Play Store's buy screen hands it back (with the app's payload). */
    static synchronized String takePurchase(String sku, String type, String developerPayload) {
        String data = sPending.remove(sku);
        if (data != null) {
            data = data.replace("}", ",\"developerPayload\":\"" + developerPayload + "\"}");
            String token = data.replaceAll(".*\"purchaseToken\":\"([^\"]*)\".*", "$1");
            sOwned.put(token, new String[]{type, data});
        }
        return data;
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle result = new Bundle();
            synchronized (InAppBillingService.class) {
                // Unlike the Play Store, an unset product is refused here at once, with no buy
                // screen.
                if (!sPending.containsKey(sku)) {
                    result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
                    return result;
                }
            }
            Intent buy = new Intent(InAppBillingService.this, BuyActivity.class)
                    .putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload);
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this,
                    sku.hashCode(), buy, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type,
                String continuationToken) {
            ArrayList<String> data = new ArrayList<>();
            synchronized (InAppBillingService.class) {
                for (String[] owned : sOwned.values()) {
                    if (owned[0].equals(type)) {
                        data.add(owned[1]);
                    }
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            // Only the data list: the Play Store also returns INAPP_PURCHASE_ITEM_LIST and
            // INAPP_DATA_SIGNATURE_LIST, and pages with a continuation token.
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (InAppBillingService.class) {
                return sOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
