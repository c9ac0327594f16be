/*
 * Shows a password-change form with three fields. On submit it checks that the two new entries
 * match, encrypts the old and new password, and starts a change-password request through the
 * inherited request interface. The response reaches handleActionDialogInResult, which saves the
 * response, the method and the caller's callback, then makes the action dialog report back here
 * first. onActionDialogFinished then handles a successful change: it stores the new password for
 * later logins, shows a confirmation and closes the dialog. Finally it forwards the finish event
 * to the saved callback with its saved id.
 */
package de.seltato.meinchatportal.dialogfragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.fragments.BaseFragment;
import de.seltato.meinchatportal.fragments.LoginFragment;
import de.seltato.meinchatportal.helper.CryptHelper;
import de.seltato.meinchatportal.helper.RTLToast;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.json.MainResponse;

import java.util.HashMap;

/**
 * Dialog for password change
 * 
 */
public final class PasswordDialog extends ACoreAccountDialogFragment implements ActionDialog.IActionDialogFinishedCallback
{
    private static final String TAG = PasswordDialog.class.getSimpleName();
    
    
    /**
     * Filled in onViewCreated from the three password fields of the layout: old password, new
     * password and its repetition, in that order.
     */
    private EditText mOldPassword;
    private EditText mNewPassword;
    private EditText mNewPasswordAgain;
    
    
    /**
     * Adds the dialog into R.id.container on the back stack, so every close in this class is a
     * popBackStack rather than a dismiss. The "keyDialog" argument is set to null.
     */
    public static void showDialog(final FragmentManager fragMan)
    {
        final PasswordDialog diagFrag = new PasswordDialog();
        final Bundle arg = new Bundle();
        arg.putString("keyDialog", null);
        
        diagFrag.setArguments(arg);
        
        fragMan.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in,
                        android.R.anim.fade_out).add(R.id.container, diagFrag, "").addToBackStack("abc").commit();
     }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.diag_change_password, container, false);
    }
    
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        mOldPassword = (EditText)view.findViewById(R.id.passFirst);
        mNewPassword = (EditText)view.findViewById(R.id.passSecond);
        mNewPasswordAgain = (EditText)view.findViewById(R.id.passThird);
    }
    
    
    /*
     * =================================================================
     * HANDLING STUFF
     * =================================================================
     */
    
    @Override
    protected void repeatRequest()
    {
        // nothing
    }
    
    /**
     * Like repeatRequest above, this hook is left empty, so a retry or cancel triggered through
     * the superclass leaves this dialog untouched.
     */
    @Override
    protected void cancelRequest()
    {
        // nothing
    }
    
    
    
    /*
     * =================================================================
     * LISTENING STUFF
     * =================================================================
     */
    
    @Override
    public void onClick(final View view)
    {
        // The superclass handles its own clicks first; only the done button is handled here.
        super.onClick(view);
        
        switch(view.getId())
        {
        case R.id.btn_dlg_acc_done:
            changePassword();
            break;
        }
    }
    
    /**
     * Checks if the two new passwords are equal. If that is true, it encrypts the old and new password and sends a request to change the password. 
     */
    private void changePassword()
    {
        // The repetition must equal the new password exactly, compared as plain strings. On a
        // mismatch no request is sent and only a toast appears.
        if(mNewPassword.getText().toString().equals(mNewPasswordAgain.getText().toString()))
        {
            try
            {
                // One CryptHelper instance encrypts both the old and the new password before they
                // go into the request map.
                final CryptHelper crypt = new CryptHelper(0);
                
                final HashMap<String, String> resultsMap = new HashMap<String, String>();
                resultsMap.put("user_id",             RequestHelper.getUserId(getActivity()));
                resultsMap.put("old_password",        crypt.encrypt(mOldPassword.getText().toString()));
                resultsMap.put("new_password",        crypt.encrypt(mNewPassword.getText().toString()));
                
                // The BasicResponseHandler is tied to USER_CHANGE_PASSOWRD, the same method that
                // onActionDialogFinished later switches on.
                mRetrofitRequestInterface.startRequest(RequestConstants.RequestMethods.USER_CHANGE_PASSOWRD.getMethodStringRetrofit(), RequestHelper.getRequestValuesMap(resultsMap), 
                                                        new BaseFragment.BasicResponseHandler(RequestConstants.RequestMethods.USER_CHANGE_PASSOWRD, true));
            }
            catch (Exception e)
            {
                // Any exception while encrypting or starting the request is only logged; the
                // dialog stays open and no request is in flight.
                Log.e(TAG, "changePassword: " + e.getClass().getSimpleName(), e);
            }
            
        }
        else
        {
            RTLToast.showRTLToast(getActivity(), getString(R.string.error_password_not_identical));
        }
    }
    
    
    
    /*
     * =================================================================
     * HANDLE THE RESULT
     * =================================================================
     */
    
    private ActionDialog.IActionDialogFinishedCallback mActionDialogCallback;
    /**
     * These four fields carry state from handleActionDialogInResult to onActionDialogFinished. The
     * latter reads mResponse and mRequestMethod directly, so it relies on the former having stored
     * them.
     */
    private int mActionDialogCallbackId;
    private MainResponse mResponse;
    private RequestConstants.RequestMethods mRequestMethod;
    
    
    /**
     * Stores the parameters in the member variables and lets the ActionDialog call back this dialog instead of the given callback.
     */
    @Override
    protected synchronized void handleActionDialogInResult(final MainResponse response, final RequestConstants.RequestMethods method, final ActionDialog.IActionDialogFinishedCallback callback, 
            final int id)
    {
        // The superclass receives this dialog with id 0 as the callback, so the action dialog's
        // finish event arrives here first. The original callback and id are kept so they can be
        // called afterwards.
        mActionDialogCallback = callback;
        mActionDialogCallbackId = id;
        mResponse = response;
        mRequestMethod = method;
        
        // Let the ActionDialog call back this dialog first
        super.handleActionDialogInResult(response, method, PasswordDialog.this, 0);
    }
    
    @Override
    public void onActionDialogFinished(final int id)
    {  
        // A failed response only shows its error message. A successful response for any method
        // other than USER_CHANGE_PASSOWRD does nothing here.
        if(mResponse.isSuccess())
        {
            switch (mRequestMethod)
            {
                case USER_CHANGE_PASSOWRD:
                    // The response can succeed while its result object reports the change as
                    // unsuccessful; in that case nothing is saved and the dialog stays open.
                    if(mResponse.getMainResult().getResultObjects().isSuccessful())
                    {
                        // Store the new password, so that it is possible to login with the new password
                        LoginFragment.saveNewPassWord(getActivity(), mNewPassword.getText().toString());
                        
                        RTLToast.showRTLToast(getActivity(), getString(R.string.settings_password_changed));
                        
                        // Close the dialog in the next loop
                        final Handler handler = new Handler();
                        // Posting to a Handler on the current thread delays popBackStack until
                        // this callback has returned. As a result, the original callback below is
                        // notified while the dialog is still on the back stack.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Back stack, to close the dialog
                                PasswordDialog.this.getFragmentManager().popBackStack();
                            }
                        });
                    }
                    break;
                
                default:
                    break;
            }
        }
        else
        {
            // Show the error message of the response
            RTLToast.showRTLToast(getActivity(), mResponse.getErrorMessage());
        }
        
        // Notify the original callback
        if(mActionDialogCallback != null)
        {
            // The original callback is notified on every path, success or failure, with the id
            // that was given to handleActionDialogInResult.
            mActionDialogCallback.onActionDialogFinished(mActionDialogCallbackId);
        }
    }
}
