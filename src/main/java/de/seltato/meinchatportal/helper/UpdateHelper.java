/*
 * Checks whether the installed app must be updated: a version request is sent through Retrofit,
 * and its callback compares the server's required version with the fixed current version "2.3.1"
 * through ComparableAppVersion. When the current version is lower, a non-cancelable alert is shown
 * whose only button opens the store listing for this package and finishes the activity. On every
 * successful response the callback then hands the response to ActionDialog, whatever the version
 * result. A failed request does nothing.
 */
package de.seltato.meinchatportal.helper;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.gson.Gson;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.dialogfragments.ActionDialog;
import de.seltato.meinchatportal.interfaces.RetrofitRequestInterface;
import de.seltato.meinchatportal.json.MainResponse;

import java.util.Arrays;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class UpdateHelper {

    /**
     * Checks and if necessary prompt user to update his app from playstore.
     */
    public static void checkForceUpdate(AppCompatActivity act){
        // The adapter is rebuilt on each call with full logging and a Gson converter; the request
        // runs asynchronously and its result arrives in the callback built by createCallback.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setEndpoint(RequestHelper.getApiEndpoint("https://api.messaging.example/api/query/json/"))
                .setConverter(new GsonConverter(new Gson()))
                .build();

        RetrofitRequestInterface retrofitRequestInterface = restAdapter.create(RetrofitRequestInterface.class);
        retrofitRequestInterface.startRequest(RequestConstants.RequestMethods.SYSTEM_VERSION.getMethodStringRetrofit(), RequestHelper.getRequestValuesMap(null),
                createCallback(act));
    }

    /**
     * Needed for version check request.
     */
    private static Callback<MainResponse> createCallback(final AppCompatActivity act){
        return new Callback<MainResponse>() {
            @Override
            public void success(MainResponse mainResponse, Response response) {
                try {
                    // A missing result object or version string throws inside this block and is
                    // caught and logged, so no update dialog is shown.
                    ComparableAppVersion fetchedVersion = new ComparableAppVersion(mainResponse.getMainResult().getResultObjects().getAppVersion());
                    ComparableAppVersion currentVersion = new ComparableAppVersion("2.3.1");
                    Log.d("HockeyApp", "checkForceUpdate: requiredVersion = " + fetchedVersion.toString() + ", currentVersion = " + currentVersion);
                    // Example: a required "2.4" against "2.3.1" differs at the second part, 3 < 4,
                    // so compareTo returns -1 and the dialog appears; a required "2.3.1" gives 0
                    // and nothing is shown.
                    if(currentVersion.compareTo(fetchedVersion) < 0){
                        //app is not updated!
                        showUpdateDialog(act, act.getString(R.string.dialog_update_message), createDialogOkListener(act));
                    }
                }catch (Exception e){
                    Log.e("HockeyApp", "success: " + e.getClass().getSimpleName(), e);
                }
                // Sits outside the try, so the response is passed on even when the version could
                // not be read.
                ActionDialog.checkForDialog(act.getSupportFragmentManager(), mainResponse, null, 0);
            }

            @Override
            public void failure(RetrofitError error) {

            }
        };
    }

    /**
     * Show an error dialog with the given message.
     */
    private static void showUpdateDialog(Context context, String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
                .setTitle("Fehler").setMessage(message).setNeutralButton("OK", okListener)
                .setCancelable(false) // User will definitely not be able to cancel the
                                      // dialog (which is the desired behavior in this case)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Create a new click listener for the dialog button.
     */
    private static DialogInterface.OnClickListener createDialogOkListener(final AppCompatActivity act){
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                final String appPackageName = act.getPackageName(); // getPackageName() from Context or Activity object
                try {
                    // The market scheme is tried first; if no installed app handles it,
                    // startActivity throws ActivityNotFoundException and the web page of the same
                    // listing is opened instead.
                    act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    Log.w("HockeyApp", "onClick: " + anfe.getClass().getSimpleName(), anfe);
                    act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                // The activity is finished whichever store intent was started, so returning from
                // the store does not land back on it.
                act.finish();
            }
        };
    }

    /**
     * Helper wrapper to compare string app versions like 1.4.3 / 2.3.1 etc.
     */
    public static class ComparableAppVersion implements Comparable<ComparableAppVersion>{

        /**
         * Numeric parts of the version in order, for "1.4.3" {1, 4, 3}; the array length always
         * equals the number of dot-separated parts.
         */
        private int[] mDigits;

        public ComparableAppVersion(String versionCode){
            String[] stringDigits = versionCode.split("\\.");
            mDigits = new int[stringDigits.length];

            for (int i = 0, stringDigitsLength = stringDigits.length; i < stringDigitsLength; i++) {
                String stringDigit = stringDigits[i];
                try{
                    mDigits[i] = Integer.valueOf(stringDigit);
                }catch (NumberFormatException e){
                    Log.e("HockeyApp", "ComparableAppVersion: " + e.getClass().getSimpleName(), e);
                    // Stops parsing and leaves this and every later entry at 0, so "2.x.5" yields
                    // {2, 0, 0}.
                    break;
                }
            }
        }

        public int[] getDigits(){
            return this.mDigits;
        }

        /**
         * Compares part by part from the left and stops at the first difference. When all shared
         * parts are equal but the lengths differ, the longer array counts as greater even if its
         * extra parts are 0, so "2.3" against "2.3.0" gives -1. Equal length with equal parts
         * gives 0.
         */
        @Override
        public int compareTo(ComparableAppVersion another) {
            int compareResult = 0;
            int[] otherDigits = another.getDigits();
            int maxLength = Math.max(this.mDigits.length, otherDigits.length);
            for(int i = 0; i < maxLength; i++){

                if(i >= this.mDigits.length || i >= otherDigits.length){
                    //current array is not as long || other array is not as long
                    compareResult = this.mDigits.length >= maxLength ? 1: -1;
                    break;
                }

                if(this.mDigits[i] > otherDigits[i]){ //bigger on first digit
                    compareResult = 1;
                    break;
                }else if(this.mDigits[i] < otherDigits[i]){ //smaller on first digit
                    compareResult = -1;
                    break;
                }
            }

            return compareResult;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ComparableAppVersion{");
            sb.append("mDigits=").append(Arrays.toString(mDigits));
            sb.append('}');
            return sb.toString();
        }
    }
}
