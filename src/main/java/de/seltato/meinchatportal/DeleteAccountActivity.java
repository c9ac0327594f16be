/*
 * Checks the typed password, asks for a yes/no confirmation and then runs a USER_DELETE request
 * through a loader, closing with RESULT_OK once the server reports success. getUserBundle builds
 * the request map that onCreateLoader reads back under the same key, and the loader id is the enum
 * ordinal that onCreateLoader turns back into a request method. A failed response with error code
 * 50000 opens a no-connection dialog whose positive button restarts the same deletion.
 */
package de.seltato.meinchatportal;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.dialogfragments.AlertDialogFragment;
import de.seltato.meinchatportal.fragments.LoginFragment;
import de.seltato.meinchatportal.helper.RTLToast;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.interfaces.IAlertDialog;
import de.seltato.meinchatportal.json.MainResponse;
import de.seltato.meinchatportal.loader.UniversalLoader;

import java.util.HashMap;

public class DeleteAccountActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<MainResponse>, IAlertDialog {
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete);
        mPassword = (EditText) findViewById(R.id.delPassword);
    }

    /**
     * The left button cancels with RESULT_CANCELED. The right button compares the typed text with
     * the password from LoginFragment.getUserPsw. Only an exact match shows the
     * "deleteUserAccount" confirmation, and any other text puts an error on the field.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLinks:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.btnRechts:
                mPassword.setError(null);
                //check the entered password
                if (mPassword.getText().toString().equals(LoginFragment.getUserPsw(this))) {
                    AlertDialogFragment.showNewDialog(getSupportFragmentManager(), R.string.yes, R.string.no, getResources().getString(R.string.del_account_popup), mDialogCallback, "deleteUserAccount");
                } else {
                    mPassword.setError(getString(R.string.password_error));
                }
                break;

        }
    }

    private Bundle getUserBundle() {
        HashMap<String, String> reqMap = new HashMap<String, String>();
        // The user's own id is sent both as the account to delete and as the viewer.
        reqMap.put("user_id", RequestHelper.getUserId(this));
        reqMap.put("viewer_id", RequestHelper.getUserId(this));
        return getRequestBundle(reqMap);
    }

    protected Bundle getRequestBundle(HashMap<String, String> reqMap) {
        Bundle bundle = new Bundle();
        // The key must match the one onCreateLoader reads.
        bundle.putSerializable("reqest", reqMap);
        return bundle;
    }

    /**
     * Confirm Dialog Callback
     */
    private final IAlertDialog mDialogCallback = new IAlertDialog() {
        // Only a "deleteUserAccount" dialog answered with the positive button starts the deletion.
        @Override
        public void onClick(int dialogButton, String dialogType) {
            if (dialogType.equals("deleteUserAccount")) {
                if (dialogButton == DialogInterface.BUTTON_POSITIVE) {
                    startDeleteAccount();
                }
            }
        }
    };

    @Override
    public Loader<MainResponse> onCreateLoader(int id, Bundle bundle) {
        @SuppressWarnings("unchecked") HashMap<String, String> map = (HashMap<String, String>) bundle.getSerializable("reqest");
        // The id is the RequestMethods ordinal given to restartLoader, so USER_DELETE.ordinal()
        // maps back to USER_DELETE here.
        return new UniversalLoader(this, RequestConstants.RequestMethods.values()[id], map);
    }

    @Override
    public void onLoadFinished(Loader<MainResponse> loader, MainResponse response) {
        // A null response is ignored and leaves the loader alive.
        if (response != null) {
            UniversalLoader resultLoader = ((UniversalLoader) loader);
            if (response.isSuccess()) {
                switch (resultLoader.getRequestMethod()) {
                    case USER_DELETE:
                        // The screen only closes when the result object itself reports success, so
                        // a successful envelope with an unsuccessful result leaves it open.
                        if (response.getMainResult().getResultObjects().isSuccessful()) {
                            RTLToast.showRTLToast(this, getString(R.string.deletedAccount));
                            setResult(RESULT_OK);
                            finish();
                        }
                        break;
                    default:
                        break;
                }
            } else {
                //Is there a connection?
                handleErrors(response);
            }
            //Destroy the loader
            getSupportLoaderManager().destroyLoader(loader.getId());
        }
    }

    @Override
    public void onLoaderReset(Loader<MainResponse> loader) {
    }

    /**
     * Handle some general Issues
     *
     * @param response
     * @return boolean if handled
     */
    protected boolean handleErrors(MainResponse response) {
        // Only error code 50000 is handled, by showing the no-connection dialog. Any other code
        // returns false and shows nothing.
        boolean handled = false;
        if (response.getErrorCode() == 50000) {
            createNoConnectionDialog();
            handled = true;
        }
        return handled;
    }


    protected void createNoConnectionDialog() {
        // This activity is passed as the callback, so the answer arrives in onClick(int, String).
        AlertDialogFragment.showNewDialog(getSupportFragmentManager(), R.string.renew, R.string.no, "Es besteht keine Verbindung", this, "connection");
    }

    @Override
    public void onClick(int dialogButton, String dialogType) {
        // The dialog type is ignored here: the positive button of any dialog that uses this
        // activity as its callback, such as "connection", retries the deletion.
        if (dialogButton == DialogInterface.BUTTON_POSITIVE) {
            startDeleteAccount();
        }
    }

    /**
     * Start the delete account loader
     */
    private void startDeleteAccount() {
        // restartLoader replaces any loader with the same id, so a retry sends a fresh request
        // instead of reusing the last result.
        getSupportLoaderManager().restartLoader(RequestConstants.RequestMethods.USER_DELETE.ordinal(), getUserBundle(), this);
    }
}
