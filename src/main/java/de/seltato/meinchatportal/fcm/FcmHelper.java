/*
 * Keeps the push token, and the app version it was saved under, in the private FCMPref
 * preferences. It also answers whether this app's process is in the foreground and registers the
 * stored token with the server. setFcmToken writes the token and then the current versionCode;
 * getFcmToken and fcmTokenMatch read the token back, and clearFcmReg wipes both values.
 * sendRegistrationToServer builds one Retrofit client and request map, resets the static trial
 * counter and hands off to doRetrofitRequest. doRetrofitRequest posts itself again after one
 * second on failure or on a null response, until five attempts have been made.
 */
package de.seltato.meinchatportal.fcm;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;

import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.fragments.BaseFragment;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.interfaces.RetrofitRequestInterface;
import de.seltato.meinchatportal.json.MainResponse;

import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public final class FcmHelper {
    private FcmHelper() {
    }

    private static final String TAG = FcmHelper.class.getSimpleName();
    /**
     * Reset by each registration, so each registration gets at most five requests.
     */
    private static int sCurrentTrial = 0;

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *  @param context        application's context.
     * @param newFcmToken registration ID
     */
    public static void setFcmToken(final Context context, final String newFcmToken) {
        // Stores the token, then records the versionCode of the installed package under
        // keyLastVersion.
        context.getSharedPreferences("FCMPref", Context.MODE_PRIVATE).edit().putString("keyFcmToken", newFcmToken).apply();
        saveCurrentVersion(context);
    }

    /**
     * gets Fcm Token
     *  @param context applications context
     * @return Fcm Token or if not set before null
     */
    public static String getFcmToken(final Context context){
        // Returns null when no token has been saved, or after clearFcmReg.
        return context.getSharedPreferences("FCMPref", Context.MODE_PRIVATE).getString("keyFcmToken", null);
    }

    private static void saveCurrentVersion(final Context context) {
        context.getSharedPreferences("FCMPref", Context.MODE_PRIVATE).edit().putInt("keyLastVersion", getCurVer(context)).apply();
    }

    /**
     * Falls back to 0 when the app's own package cannot be looked up, and a caller cannot tell
     * this apart from a real versionCode of 0.
     */
    private static int getCurVer(final Context context){
        int currentVersion = 0;
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersion = packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "isStillCurrentVersion", e);
        }
        return currentVersion;
    }

    /**
     * clears Fcm Sharedpreferences
     * @param context application context
     */
    public static void clearFcmReg(final Context context){
        // clear() removes every key in FCMPref, so the token and the saved version both go.
        context.getSharedPreferences("FCMPref", Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * checks if app is in background
     * @param context applications context
     * @return true if in background false else
     */
    public static boolean isAppInBackground(Context context) {
        // Starts from true and flips to false only when a running process has
        // IMPORTANCE_FOREGROUND and the same process name as this app. Any lower importance level
        // counts as background.
        boolean isInBackground = true;

        final PackageManager pm = context.getPackageManager();
        ApplicationInfo myApp = null;
        try {
            myApp = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> runningAppsProcessInfos = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppsProcessInfos) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.processName
                    .equals(myApp.processName)) {
                isInBackground = false;
                break;
            }
        }
        return isInBackground;
    }

    /**
     * checks if received fcm token matches with stored one
     * @param ctx applicationscontext
     * @param receivedFcmToken fcm token from push
     * @return true if tokens match or no token was received
     * else false
     */
    public static boolean fcmTokenMatch(final Context ctx, final String receivedFcmToken){
        boolean tokensMatch;
        // A push without a token is accepted on any device; otherwise the stored token must equal
        // it exactly.
        if(receivedFcmToken == null){
            tokensMatch = true;
        } else {
            final String oldFcmToken = getFcmToken(ctx);
            tokensMatch = oldFcmToken.equals(receivedFcmToken);
        }
        return tokensMatch;
    }

    public static void sendRegistrationToServer(final Context ctx){
        Log.d(TAG, "sendRegistrationToServer");
        // The request carries the stored user id, the fixed os value "android" and the stored
        // token, which RequestHelper.getRequestValuesMap converts into the request values.
        final HashMap<String, String> map = new HashMap<>();
        map.put("user_id", RequestHelper.getUserId(ctx));
        map.put("os", "android");
        map.put("token", FcmHelper.getFcmToken(ctx));

        try{
            final RetrofitRequestInterface retrofitRequestInterface = new RestAdapter.Builder()
                    .setLogLevel(BaseFragment.LOG_LEVEL)
                    .setEndpoint(RequestHelper.getApiEndpoint("https://api.messenger-app.example/api/query/json/")).setConverter(new GsonConverter(new Gson())).build()
                    .create(RetrofitRequestInterface.class);

            sCurrentTrial = 0;
            doRetrofitRequest(retrofitRequestInterface, map);
            } catch(Exception e){
                Log.e(TAG, "sendRegistrationToServer: " + e.getClass().getSimpleName(), e);
            }
    }

    private static void doRetrofitRequest(final RetrofitRequestInterface retrofitRequestInterface,
                                                 final HashMap<String, String> map) {
        // Each call increments the counter before sending. With the limit of 5, calls at counts 0
        // through 4 send a request, so at most five requests go out and a sixth scheduled retry
        // does nothing.
        if(sCurrentTrial < 5) {
            sCurrentTrial++;
            retrofitRequestInterface.startRequest(RequestConstants.RequestMethods.PUSH_REGISTER_DEVICE.getMethodStringRetrofit(),
                    RequestHelper.getRequestValuesMap(map), new Callback<MainResponse>() {
                @Override
                public void success(final MainResponse mainResponse, final Response response) {
                    // A success with a null Response is handled like a failure and retried after
                    // 1000 ms. A non-null response ends the chain, and mainResponse is not
                    // inspected.
                    if (response == null) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doRetrofitRequest(retrofitRequestInterface, map);
                            }
                        }, 1000);
                    }
                }

                @Override
                public void failure(final RetrofitError error) {
                    Log.e(TAG, "doRetrofitRequest failure: " + error.getClass().getSimpleName(), error);
                    // Every retry reuses the same client and map, so the data sent stays the same
                    // across attempts.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doRetrofitRequest(retrofitRequestInterface, map);
                        }
                    }, 1000);
                }
            });
        }
    }
}
