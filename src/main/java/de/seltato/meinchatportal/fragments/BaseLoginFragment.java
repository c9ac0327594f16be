/*
 * After a login, saveUserId stores the user id, name, encrypted password and email flag in private
 * preferences. It then registers the FCM token with the server and requests the user's status.
 * CheckStatusResponse writes that status through UserStatusHelper, or only logs. Requests use the
 * interface BaseFragment creates in onCreate, so saveUserId must not run before that.
 */
package de.seltato.meinchatportal.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.fcm.FcmHelper;
import de.seltato.meinchatportal.helper.CryptHelper;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.helper.UserStatusHelper;
import de.seltato.meinchatportal.json.MainResponse;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BaseLoginFragment extends BaseFragment {

    private static final String TAG = BaseLoginFragment.class.getSimpleName();


    /**
     * The result must carry a user id; if any step of the getter chain returns null, this throws a
     * NullPointerException before anything is saved.
     */
    protected void saveUserId(MainResponse result, Activity activity,
                              String userName, String password, boolean emailValid) {
        SharedPreferences shPrefs = activity.getSharedPreferences("3fc0e1dc815694b056bca8e7b1d45f1d", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shPrefs.edit();
        editor.putString("e9da73bc51ec60c0735150500e8083cb", result.getMainResult().getResultObjects().getUserId().toString());
        editor.putString("20d6bac72c315fef303ce2f026d02704", userName);
        // encrypt returns null when encryption fails, and that null is what gets stored.
        editor.putString("bcbe07c9cc0a866d3c6c799ba85d808c", encrypt(password));
        editor.putBoolean("0002eee9a45a0fa1072aa6efb4f618c9", emailValid);
        // The flag is written only when it is missing or already true, so a stored false is left
        // as it is.
        boolean firstStart = shPrefs.getBoolean("fa10720002eee9a45a0aa6efb4f618c9", true);
        if (firstStart) {
            editor.putBoolean("fa10720002eee9a45a0aa6efb4f618c9", true);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
        // FirebaseInstanceId.getToken can return null while no token has been generated yet.
        FcmHelper.setFcmToken(activity, FirebaseInstanceId.getInstance().getToken());
        FcmHelper.sendRegistrationToServer(activity);

        updateUserStatus();
    }

    protected void updateUserStatus() {

        HashMap<String, String> request = new HashMap<String, String>();
        // The user id is read back through RequestHelper instead of from the login result.
        request.put("user_id", RequestHelper.getUserId(getContext()));

        mRetrofitRequestInterface.startRequest(
                RequestConstants.RequestMethods.USER_CHECK_STATUS.getMethodStringRetrofit(),
                RequestHelper.getRequestValuesMap(request), new CheckStatusResponse()
        );
    }

    private class CheckStatusResponse implements Callback<MainResponse> {

        @Override
        public void success(MainResponse result, Response response) {

            // A null result, an unsuccessful flag or a missing status only logs; the previously
            // stored status stays in place.
            if (result == null || !result.isSuccess() || result.getUserStatus() == null) {
                Log.e(TAG, "Could not update User status. This can lead to small bugs. "
                        + (response != null ? response.getStatus(): "") + ", " + result);
            } else {
                UserStatusHelper.setCurrentStatus(getContext(), result.getUserStatus());
            }
        }

        @Override
        public void failure(RetrofitError error) {

                // Failure only logs, and the stored status is not changed.
                Log.e(TAG, "Could not update User status. This can lead to small bugs. " + error.getMessage());

        }

    }

    /**
     * Returns null instead of throwing when CryptHelper fails, so callers must accept a null
     * password value.
     */
    protected static String encrypt(String password) {

        CryptHelper crypt = new CryptHelper(1);
        String encryptedPass = null;
        try {
            encryptedPass = crypt.encrypt(password);
        } catch (Exception e) {
            Log.e(TAG, "encrypt: " + e.getClass().getSimpleName(), e);
        }

        return encryptedPass;
    }

}
