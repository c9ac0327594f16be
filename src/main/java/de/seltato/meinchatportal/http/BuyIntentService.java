/*
 * Records a store purchase on the server in a background worker: the intent extras carry the
 * payment token, order id and package, and unless PurchaseHelper already holds a token for that
 * order, a payment transaction is created by HTTP POST and its JSON parsed into a MainResponse.
 * When the order is known or the server reports success with a balance, the token is saved, the
 * balance stored, and a package-local broadcast carries the token and the response as JSON.
 */
package de.seltato.meinchatportal.http;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.helper.PurchaseHelper;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.helper.UserStatusHelper;
import de.seltato.meinchatportal.json.MainResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class BuyIntentService extends IntentService {

    private static final String TAG = BuyIntentService.class.getSimpleName();

    public BuyIntentService() {
        super("BuyIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as a default object so the checks below have something to call when the request
        // is skipped or no response is parsed.
        MainResponse result = new MainResponse();

        String paymentToken = intent.getStringExtra("payToken");
        String orderId = intent.getStringExtra("orderID");
        //create the payment transaction on the server unless it is already known
        if(!PurchaseHelper.hasToken(getApplicationContext(), orderId)){
            Map<String, String> pairs = new HashMap<>();
            pairs.put("user_id", RequestHelper.getUserId(getApplicationContext()));
            pairs.put("package_id", intent.getStringExtra("payIdAndSoOn"));
            String googleProviderId = "8";
            pairs.put("provider_id", googleProviderId);
            pairs.put("provider_transaction_id", paymentToken);
            // An empty or missing order id is sent as the text "null".
            pairs.put("provider_user_id", TextUtils.isEmpty(orderId) ? "null" : orderId);

            String values = RequestHelper.getRequestValuesString(pairs);

            String requestBaseUrl = RequestHelper.getRequestBaseString(RequestConstants.RequestMethods.PAYMENT_TRANSACTION_CREATE);
            InputStream is = null;
            ConnectToServer mConnectToServer = null;

            // Only a null stream leads to another attempt, after a one-second sleep, so there are
            // at most 50 attempts; a parsed response or any exception ends the loop.
            for(int retry = 0; retry < 50; retry++){
                // only set when the connection is already closed and another attempt follows
                boolean waitForRetry = false;
                try {
                    mConnectToServer = new ConnectToServer();
                    is = mConnectToServer.retrieveHttpStreamPost(requestBaseUrl, values);
                    if(is == null){
                        mConnectToServer.closeConnection();
                        Thread.sleep(1000);
                        waitForRetry = true;
                        continue;
                    }
                    Gson gson = new Gson();
                    result = gson.fromJson(new InputStreamReader(is), MainResponse.class);
                    break;
                } catch (Exception e) {
                    Log.d(TAG, "onHandleIntent", e);
                    break;
                } finally {
                    // When waitForRetry is set, the connection was already closed before the
                    // sleep, so this block skips closing it a second time.
                    if(!waitForRetry){
                        if(is != null){
                            try {
                                is.close();
                            } catch (IOException e) {
                                Log.d(TAG, "onHandleIntent", e);
                            }
                        }
                        mConnectToServer.closeConnection();
                    }
                }
            }
        }


        //send the result via a broadcast
        if(PurchaseHelper.hasToken(getApplicationContext(), orderId) || (result.isSuccess() && result.getBalance() != null)){
            PurchaseHelper.saveToken(getApplicationContext(), orderId, paymentToken);

            if(result.getBalance() != null){
                UserStatusHelper.setCurrentBalance(getApplicationContext(), result.getBalance().intValue());
            }

            Intent intentToBroadcast = new Intent();
            intentToBroadcast.setAction("de.seltato.meinchatportal.intent.action.WORK_DONE");
            intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            intentToBroadcast.setPackage(getPackageName());
            intentToBroadcast.putExtra("payToken", paymentToken);
            intentToBroadcast.putExtra("transaction.modal.message", new Gson().toJson(result));
            sendBroadcast(intentToBroadcast);
        }
    }
}
