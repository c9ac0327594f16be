/*
 * Polls the server for the signed-in user's status as a started, unbound service. onCreate builds
 * the Retrofit interface and sends the first check; each answer is handled in CheckStatusResponse,
 * which stores the status, informs the app through package-local broadcasts and posts the next
 * check to a Handler. The next delay comes from the server on success and is one minute on other
 * errors, while a blocked or deleted account, an invalid email or a missing user id stops the
 * service. onDestroy removes any pending check, which ends the polling.
 */
package de.seltato.meinchatportal.http;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.gson.Gson;

import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.fragments.BaseFragment;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.helper.UserStatusHelper;
import de.seltato.meinchatportal.interfaces.RetrofitRequestInterface;
import de.seltato.meinchatportal.json.ActionObject;
import de.seltato.meinchatportal.json.MainResponse;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class CheckStatusService extends Service {

    private static final String TAG = CheckStatusService.class.getSimpleName();

    protected RetrofitRequestInterface mRetrofitRequestInterface;
    private RestAdapter mRestAdapter = new RestAdapter.Builder()
            .setLogLevel(BaseFragment.LOG_LEVEL)
            .setEndpoint(RequestHelper.getApiEndpoint("https://api.messaging.example/api/query/json/"))
            .setConverter(new GsonConverter(new Gson()))
            .build();

    private final Runnable mCheckStatus = new Runnable() {
        @Override
        public void run() {
            checkStatus();
        }
    };

    /**
     * Created when the service object is constructed, so it posts to the main looper; the same
     * mCheckStatus instance is used for posting and for removeCallbacks in onDestroy.
     */
    private Handler mHandler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The interface must exist before checkStatus runs, since the first request is sent right
        // away.
        mRetrofitRequestInterface = mRestAdapter.create(RetrofitRequestInterface.class);
        checkStatus();
    }

    private void checkStatus(){
        Log.d(TAG, "checkStatus called.");
        if(RequestHelper.getUserId(getApplicationContext()) != null){
            //check status
            HashMap<String, String> requestMap = new HashMap<>();
            requestMap.put("user_id", RequestHelper.getUserId(CheckStatusService.this));
            mRetrofitRequestInterface.startRequest(RequestConstants.RequestMethods.USER_CHECK_STATUS.getMethodStringRetrofit(), RequestHelper.getRequestValuesMap(requestMap),
                    new CheckStatusResponse());
        }else{
            CheckStatusService.this.stopSelf();
        }

    }

    private void sendExtraToMainAct(ArrayList<ActionObject> actionObjects, String action, boolean stopSelf){
        Intent intent = new Intent();
        intent.setAction("de.rtl.intent.action.STATUS_WORK_DONE");
        intent.putExtra("key_action", action);
        intent.putParcelableArrayListExtra("de.rtl.intent.action.OBJECT_SEND", actionObjects);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        if(stopSelf) CheckStatusService.this.stopSelf();
    }

    private void sendToMainAct(String action, boolean stopSelf){
        Intent intent = new Intent();
        intent.setAction("de.rtl.intent.action.STATUS_WORK_DONE");
        intent.putExtra("key_action", action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        if(stopSelf) CheckStatusService.this.stopSelf();
    }

    private void startNextServiceOnError() {
        sendToMainAct("de.rtl.intent.action.STATUS_WORK_DONE", false);
        // Retries one minute later whatever the error was; only a later success replaces this
        // fixed delay with the server's one.
        mHandler.postDelayed(mCheckStatus, DateUtils.MINUTE_IN_MILLIS);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Service onDestroy() called.");
        // Removing the queued runnable stops the polling chain once the service is stopped.
        if(mHandler != null) mHandler.removeCallbacks(mCheckStatus);
        super.onDestroy();
    }

    public class CheckStatusResponse implements Callback<MainResponse> {
        @Override
        public void success(MainResponse result, Response response) {
            if(result != null){

                //forward action objects if there are any
                if(result.getActions() != null){
                    if(!result.getActions().isEmpty()){
                        // Actions are sent before the status is handled, in their own broadcast,
                        // and only when the list is non-empty.
                        sendExtraToMainAct(result.getActions(), "de.rtl.intent.action.OBJECT_SEND", false);
                    }
                }

                if(result.isSuccess() && result.getUserStatus() != null){
                    UserStatusHelper.setCurrentStatus(getApplicationContext(), result.getUserStatus());
                    sendToMainAct("de.rtl.intent.action.STATUS_WORK_DONE", false);
                    int durationToNextRequest = result.getDuration();
                    // The server's duration is used directly as milliseconds, e.g. 30000 schedules
                    // the next check 30 s later.
                    mHandler.postDelayed(mCheckStatus, durationToNextRequest);
                    Log.d(TAG, "Status will be checked next time in " + durationToNextRequest + " ms.");
                    if(!result.getUserStatus().isEmailValid()){
                        // The next check is already posted, but stopping the service here runs
                        // onDestroy, which removes it, so polling ends.
                        sendToMainAct("de.rtl.intent.action.EMAIL_NOT_VALID", true);
                    }
                }else{
                    // Error codes 1002 and 1001 stop the service; 1003 sends its own broadcast and
                    // then keeps polling through startNextServiceOnError, which broadcasts once
                    // more.
                    if(result.getErrorCode() == 1002){
                        sendToMainAct("de.rtl.intent.action.STATUS_USER_BLOCKED", true);
                    }else if(result.getErrorCode() == 1003){
                        sendToMainAct("de.rtl.intent.action.STATUS_USER_PASSWORD_CHANGED", false);
                        startNextServiceOnError();
                    }else if(result.getErrorCode() == 1001) {
                        sendToMainAct("de.rtl.intent.action.STATUS_USER_DELETED", true);
                    }else{
                        startNextServiceOnError();
                    }
                }
            }else{
                startNextServiceOnError();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            startNextServiceOnError();
        }
    }

}
