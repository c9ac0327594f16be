/*
 * Lets the user type an email address twice and, when both entries match, sends a
 * USER_CHANGE_EMAIL request through the inherited request interface. The result reaches
 * handleActionDialogInResult, which stores the response, the method and the caller's callback,
 * then hands the base class this fragment as the callback instead. Once that action dialog ends,
 * onActionDialogFinished evaluates the stored response and forwards to the stored callback. A text
 * watcher on the first field shows or hides the clear button as the field turns non-empty or
 * empty.
 */
package de.seltato.meinchatportal.dialogfragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.fragments.LoginFragment;
import de.seltato.meinchatportal.helper.RTLToast;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.interfaces.IAccountSettings;
import de.seltato.meinchatportal.json.MainResponse;

import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link EmailDialog#showDialog} factory method to
 * create an instance of this fragment.
 * <p>
 */
public final class EmailDialog extends ACoreAccountDialogFragment implements ActionDialog.IActionDialogFinishedCallback {

    //Fields
    private EditText                                                mOldEmail;
    private EditText                                                mNewMail;
    private ImageButton                                             mDeleteNameButton;
    /**
     * Written by handleActionDialogInResult and read by onActionDialogFinished, so that call has
     * to happen first.
     */
    private MainResponse                                            mResponse;
    private RequestConstants.RequestMethods                         mRequestMethod;
    private ActionDialog.IActionDialogFinishedCallback              mActionDialogCallback;
    private int                                                     mActionDialogCallbackId;

    /**
     * TextWatcher for showing or hiding the button
     */
    private final TextWatcher mWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Visibility changes and a fade starts only when the button's state actually flips, so
        // typing into an already non-empty field does not replay the animation. An empty field
        // hides the button; any text shows it.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //Check, if the button should be shown hidden
            if (s.length() == 0 && EmailDialog.this.mDeleteNameButton.getVisibility() != View.INVISIBLE) {
                EmailDialog.this.mDeleteNameButton.setVisibility(View.INVISIBLE);
                EmailDialog.this.mDeleteNameButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            } else if (s.length() != 0 && EmailDialog.this.mDeleteNameButton.getVisibility() != View.VISIBLE){
                EmailDialog.this.mDeleteNameButton.setVisibility(View.VISIBLE);
                EmailDialog.this.mDeleteNameButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Stores the listener on the instance and passes the dialog type and current address as
     * arguments. The fragment is added to R.id.container_account and to the back stack under the
     * tag msisdn.
     */
    public static void showDialog(FragmentManager fm,
                                  String dialogType,
                                  String oldEmail,
                                  IAccountSettings listener) {
        EmailDialog dialog = new EmailDialog();
        dialog.mCallback = listener;

        Bundle arg = new Bundle();
        arg.putString("keyDialog", dialogType);
        arg.putString("keyEmail", oldEmail);
        dialog.setArguments(arg);

        //Show the dialog
        fm
                .beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .add(R.id.container_account, dialog, "msisdn")
                .addToBackStack("msisdn")
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_email_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDeleteNameButton = (ImageButton) view.findViewById(R.id.btnDeleteNameEmail);
        mDeleteNameButton.setOnClickListener(this);

        mOldEmail = (EditText) view.findViewById(R.id.email_old);
        // The watcher is attached before setText so the prefilled address already triggers it and
        // shows the clear button. The cursor is then placed after the last character.
        mOldEmail.addTextChangedListener(mWatcher);
        mOldEmail.setText(getArguments().getString("keyEmail"));
        mOldEmail.setSelection(getArguments().getString("keyEmail").length());

        mNewMail = (EditText) view.findViewById(R.id.email_new);
    }

    @Override
    protected void repeatRequest() {

    }

    @Override
    protected void cancelRequest() {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.btn_dlg_acc_done:
                changeEmail();
                break;
            case R.id.btnDeleteNameEmail:
                // Clears both fields. Clearing the first one fires the watcher, which hides this
                // button again.
                mOldEmail.setText(null);
                mNewMail.setText(null);
                break;
            default:break;
        }
    }

    /**
     * Clears any earlier error first so a stale mismatch message does not remain. Only identical
     * text in both fields starts the request, which sends the user id and the second field's
     * address; otherwise the error is set on the second field.
     */
    private void changeEmail() {
        //The errors are hidden by default
        mNewMail.setError(null);

        if (mOldEmail.getText().toString().equals(mNewMail.getText().toString())) {
            //Start start the request for changing the email
            HashMap<String, String> reqMap = new HashMap<>();
            reqMap.put("user_id", RequestHelper.getUserId(getActivity()));
            reqMap.put("email", mNewMail.getText().toString());

            mRetrofitRequestInterface.startRequest(
                    RequestConstants.RequestMethods.USER_CHANGE_EMAIL.getMethodStringRetrofit(),
                    RequestHelper.getRequestValuesMap(reqMap),
                    new BasicResponseHandler(RequestConstants.RequestMethods.USER_CHANGE_EMAIL, true)
            );
        } else {
            mNewMail.setError("Die Adressen stimmen nicht \u00fcberein");
        }
    }

    @Override
    protected synchronized void handleActionDialogInResult(MainResponse response, final RequestConstants.RequestMethods method, ActionDialog.IActionDialogFinishedCallback callback, int callbackId) {
        // Runs for each request result and overwrites whatever an earlier result stored. The base
        // class is told to report back to this fragment with id 0, so the caller's callback and id
        // are used only from onActionDialogFinished.
        mResponse = response;
        mRequestMethod = method;
        mActionDialogCallback = callback;
        mActionDialogCallbackId = callbackId;
        super.handleActionDialogInResult(response, method, this, 0);
    }

    /**
     * The first-login flag is reset to false and the listener is told the mDialogType dialog is
     * done only for a successful USER_CHANGE_EMAIL response whose result objects also report
     * success. A failed response shows its error message. A successful response whose result
     * objects report failure does nothing here. Either way the original callback, if set, receives
     * its original id.
     */
    @Override
    public void onActionDialogFinished(int id) {
        //Success?
        if (mResponse.isSuccess()) {
            //Check, if the mail address was validated and saved
            if (mRequestMethod == RequestConstants.RequestMethods.USER_CHANGE_EMAIL
                    && mResponse.getMainResult().getResultObjects().isSuccessful()) {
                //Reset the first login flag
                LoginFragment.saveFirstLoginDone(getActivity(), false);

                if (mCallback != null) {
                    mCallback.onDialogDismiss(mDialogType);
                }
            }
        } else {
            RTLToast.showRTLToast(getActivity(), mResponse.getErrorMessage());
        }

        if (mActionDialogCallback != null) {
            mActionDialogCallback.onActionDialogFinished(mActionDialogCallbackId);
        }
    }
}
