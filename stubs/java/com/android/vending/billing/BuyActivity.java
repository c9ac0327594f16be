// Stand-in for the Play Store's buy screen: it hands back the purchase that a test set with
// InAppBillingService.setPurchase, or, with none, a cancel (unpaid).
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BuyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String data = InAppBillingService.takePurchase(getIntent().getStringExtra("sku"),
                getIntent().getStringExtra("type"), getIntent().getStringExtra("developerPayload"));
        Intent result = new Intent();
        if (data == null) {
            result.putExtra("RESPONSE_CODE", InAppBillingService.RESULT_USER_CANCELED);
            setResult(RESULT_CANCELED, result);
        } else {
            result.putExtra("RESPONSE_CODE", InAppBillingService.RESULT_OK);
            result.putExtra("INAPP_PURCHASE_DATA", data);
            // Empty here; the Play Store sends a real signature.
            result.putExtra("INAPP_DATA_SIGNATURE", "");
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
