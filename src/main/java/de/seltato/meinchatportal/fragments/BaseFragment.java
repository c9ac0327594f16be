/*
 * Base dialog fragment for screens that query a JSON backend through Retrofit. Each instance
 * builds its own RestAdapter with Gson conversion, and onCreate turns it into the request
 * interface that subclasses call. BasicResponseHandler is the callback subclasses pass with each
 * request. Its constructor can show a progress dialog and runs the pre-request hook; success
 * closes the dialog and passes the result to handleActionDialogInResult, and failure closes it and
 * shows a toast. The no-connection dialog reports button presses to onClick, which calls the
 * repeatRequest and cancelRequest hooks. A single progress dialog field is shared by
 * createProgressDialog and dismissDialog.
 */
package de.seltato.meinchatportal.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;

import de.seltato.meinchatportal.ABaseActivity;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.dialogfragments.ActionDialog;
import de.seltato.meinchatportal.dialogfragments.AlertDialogFragment;
import de.seltato.meinchatportal.dialogfragments.ProgressDialogFragment;
import de.seltato.meinchatportal.helper.RTLToast;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.interfaces.IAlertDialog;
import de.seltato.meinchatportal.interfaces.RetrofitRequestInterface;
import de.seltato.meinchatportal.json.MainResponse;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public abstract class BaseFragment extends android.support.v7.app.AppCompatDialogFragment implements IAlertDialog {

    private static final String TAG = BaseFragment.class.getSimpleName();

    /**
     * NONE keeps Retrofit from logging requests and responses; the adapter below reads this value
     * once, when each fragment is constructed.
     */
    public static final RestAdapter.LogLevel LOG_LEVEL = RestAdapter.LogLevel.NONE;


    protected ABaseActivity mActivityCallback;
    protected RetrofitRequestInterface mRetrofitRequestInterface;

    /**
     * Built when the fragment object is constructed, not in a lifecycle call; RequestHelper
     * resolves the endpoint from the given base URL.
     */
    private final RestAdapter mRestAdapter = new RestAdapter.Builder()
            .setLogLevel(LOG_LEVEL)
            .setEndpoint(RequestHelper.getApiEndpoint("https://backend.example/api/query/json/"))
            .setConverter(new GsonConverter(new Gson()))
            .build();

    /*
     * Life cycle methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The request interface is null until here, so subclasses can send requests only from
        // onCreate onward; ChatPagesFragment sends its first one in onActivityCreated.
        mRetrofitRequestInterface = mRestAdapter.create(RetrofitRequestInterface.class);

    }

    @Override
    public void onAttach(Context context) {
        // Stays null when the host is not an ABaseActivity, so code using mActivityCallback has to
        // check it.
        if (context instanceof ABaseActivity) {
            mActivityCallback = (ABaseActivity) context;
        }
        super.onAttach(context);
    }

    /*
     * Request handling
     */


    protected boolean handleErrors(MainResponse result) {

        boolean error = false;

        // Only code 50000 counts as an error: it opens the no-connection dialog and returns true.
        // Every other code returns false and is left to the caller.
        switch (result.getErrorCode()) {
            case 50000:
                createNoConnectionDialog();
                error = true;
                break;
            default:
                break;
        }

        return error;
    }


    protected void createNoConnectionDialog() {

        // The tag "connection" and this fragment as listener send the button press back to onClick
        // below; the dialog lives in the child fragment manager.
        AlertDialogFragment.showNewDialog(
                getChildFragmentManager(),
                2131165253,
                2131165246,
                "Es besteht keine Verbindung",
                BaseFragment.this,
                "connection");

    }


    @Override
    public void onClick(int dialogButton, String dialogType) {

        // Dialogs with any other tag are ignored; the hooks called here do nothing unless a
        // subclass overrides them.
        if ("connection".equals(dialogType)) {
            switch (dialogButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    repeatRequest();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    cancelRequest();
                    break;
                default:
                    break;
            }
        }

    }

    protected String getStoredUserId() {
        return RequestHelper.getUserId(getActivity());
    }

    protected void repeatRequest() {
        // hook
    }

    protected void cancelRequest() {
        // hook
    }

    protected void handlePreRequestActions(RequestConstants.RequestMethods method) {
        // hook
    }



    /*
     * Basic request handling of database result
     */


    public class BasicResponseHandler implements Callback<MainResponse> {

        protected boolean mWithDialog;
        protected RequestConstants.RequestMethods mRequestMethod;

        /**
         * Same as passing false: no progress dialog is shown.
         */
        public BasicResponseHandler(RequestConstants.RequestMethods reqMethods) {
            this(reqMethods, false);
        }

        public BasicResponseHandler(RequestConstants.RequestMethods reqMethod, boolean withDialog) {
            mWithDialog = withDialog;
            mRequestMethod = reqMethod;

            // Runs when the handler is created, which comes before the request is handed to
            // Retrofit, so the progress dialog and the pre-request hook appear before any network
            // call.
            if (withDialog) {
                createProgressDialog();
            }
            handlePreRequestActions(reqMethod);
        }

        @Override
        public void success(MainResponse databaseResult, Response response) {

            // A null view means the fragment's UI is gone, so the result is dropped without
            // touching dialogs or views.
            if (BaseFragment.this.getView() != null) {
                if (mWithDialog) {
                    try {
                        dismissDialog();
                    } catch (Exception e) {
                        // nothing here
                    }
                }

                // Passes no callback and id 0, so the base class only checks for an action dialog;
                // subclasses override the method to process the data.
                handleActionDialogInResult(databaseResult, mRequestMethod, null, 0);
            }

        }

        @Override
        public void failure(RetrofitError error) {

            // A null error logs an empty message.
            Log.d(TAG, "failure called! " +(error != null ? error.getMessage():""));

            if (BaseFragment.this.getView() != null) {
                if (mWithDialog) {
                    try {
                        dismissDialog();
                    } catch (Exception e) {
                        // nothing
                    }
                }

                // The toast only appears while the view still exists; the polling check below runs
                // either way.
                RTLToast.showRTLToast(
                        getContext(), "Leider konnte keine Verbindung zum Server aufgebaut werden. Versuche es sp\u00e4ter noch einmal.");
            }

            // Message polling is rescheduled 10 s after a failure while the page is resumed, so the
            // polling does not stop after one error; after a pause, onResume starts it again.
            if (BaseFragment.this instanceof SingleChatPageFragment &&
                    mRequestMethod == RequestConstants.RequestMethods.CHAT_MESSAGE_GET_CHAT_MESSAGES
                    && BaseFragment.this.isResumed()) {
                // The Handler posts to the looper of the thread that runs failure.
                new Handler().postDelayed(((SingleChatPageFragment) BaseFragment.this).mRequestThread, 10000);
            }
        }

    }



    /*
     * Progress handling
     */


    private ProgressDialogFragment mProgressDialog;



    /**
     * A second call while a dialog is showing does nothing; dismissDialog clears the field so the
     * next request can show a new one.
     */
    protected void createProgressDialog() {

        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialogFragment.showDialog(getChildFragmentManager());
        }
        
    }


    protected void dismissDialog() {

        if (mProgressDialog != null) {
            try {
                // dismissAllowingStateLoss avoids an exception when dismissing after the state was
                // saved. The field is cleared even if dismiss throws, so createProgressDialog is
                // never blocked.
                mProgressDialog.dismissAllowingStateLoss();
            } catch (Exception e) {
                Log.e(TAG, "dismissDialog", e);
            }
            mProgressDialog = null;
        }
        
    }



    /*
     * Basic response handling
     */


    public enum Show {
        /**
         * Visibility states that subclasses pass to their own content switching.
         */
        SHOW, HIDE, ERROR, LOADING
    }


    /**
     * Synchronized on the fragment. Without an activity or fragment manager, no dialog check
     * happens and the callback is told at once with its id, so callers waiting on it still go on.
     */
    protected synchronized void handleActionDialogInResult(
            MainResponse result, RequestConstants.RequestMethods method,
            ActionDialog.IActionDialogFinishedCallback callbackInterface, int callbackId) {

        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            ActionDialog.checkForDialog(getActivity().getSupportFragmentManager(), result, callbackInterface, callbackId);
        } else if (callbackInterface != null) {
            callbackInterface.onActionDialogFinished(callbackId);
        }

    }

}
