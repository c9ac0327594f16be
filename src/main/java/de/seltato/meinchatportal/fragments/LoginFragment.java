/*
 * Logs a user in from a name and password form, either typed in or, for an instance from
 * alwaysLoginInstance, filled from stored preferences, locked and sent at once. startRequest
 * encrypts the password field and passes identity and encrypted password to the inherited request
 * interface as a USER_LOGIN call. Results come back through handleActionDialogInResult, which
 * keeps the response and the caller's callback and puts this fragment in as the dialog callback.
 * onActionDialogFinished then either saves the user and opens the next activity by the
 * email-verified flag, or shows the error and unlocks the fields, and then forwards to the kept
 * callback. The static helpers share one private preferences file.
 */
package de.seltato.meinchatportal.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.seltato.meinchatportal.EmailValidationActivity;
import de.seltato.meinchatportal.MainActivity;
import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.RegisterActivity;
import de.seltato.meinchatportal.StartLoginActivity;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.dialogfragments.ActionDialog;
import de.seltato.meinchatportal.helper.CryptHelper;
import de.seltato.meinchatportal.helper.KeyboardHelper;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.json.MainResponse;

import java.util.HashMap;

public class LoginFragment extends BaseLoginFragment implements
        View.OnClickListener, ActionDialog.IActionDialogFinishedCallback {

    private static final String TAG = LoginFragment.class.getSimpleName();
    private EditText mNameEditText;
    private EditText mPasswordEditText;
    private ImageView mLoginButton;
    private ImageView mRegisterButton;
    private ImageButton mDeleteNameButton;
    private TextView mErrorText;
    /**
     * Set together in handleActionDialogInResult and read in onActionDialogFinished, so they
     * always describe the most recent login result.
     */
    private ActionDialog.IActionDialogFinishedCallback mActionDialogCallback;
    private int mActionDialogCallbackId;
    private Button mNewPasswordButton;
    private MainResponse mResponse;

    /**
     * The "log" argument set here is read by onViewCreated, to start the automatic login, and by
     * cancelRequest, to unlock the fields; a fragment made with the plain constructor has no
     * arguments, so both checks skip.
     */
    public static LoginFragment alwaysLoginInstance() {
        LoginFragment loginFragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean("log", true);
        loginFragment.setArguments(args);
        return loginFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_login, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.mNameEditText = (EditText) view.findViewById(R.id.edt_name);
        this.mPasswordEditText = (EditText) view
                .findViewById(R.id.edt_password);
        this.mLoginButton = (ImageView) view.findViewById(R.id.button_login);
        this.mLoginButton.setOnClickListener(this);
        this.mRegisterButton = (ImageView) view
                .findViewById(R.id.button_register);
        this.mRegisterButton.setOnClickListener(this);
        this.mErrorText = (TextView) view.findViewById(R.id.errorMsg);
        this.mNewPasswordButton = (Button) view
                .findViewById(R.id.btn_new_password);
        this.mNewPasswordButton.setOnClickListener(this);
        this.mDeleteNameButton = (ImageButton) view
                .findViewById(R.id.ib_delete_name);
        this.mDeleteNameButton.setOnClickListener(this);
        // Visibility is only changed when it differs from the wanted state, so the fade plays once
        // per change and not on every keystroke: typing "a" into an empty field shows the button
        // with a fade-in, and typing "b" next does nothing.
        this.mNameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0
                        && LoginFragment.this.mDeleteNameButton.getVisibility() != View.INVISIBLE) {
                    LoginFragment.this.mDeleteNameButton.setVisibility(View.INVISIBLE);
                    LoginFragment.this.mDeleteNameButton.startAnimation(AnimationUtils.loadAnimation(
                            LoginFragment.this.getActivity(), android.R.anim.fade_out));
                } else if (s.length() != 0
                        && LoginFragment.this.mDeleteNameButton.getVisibility() != View.VISIBLE) {
                    LoginFragment.this.mDeleteNameButton.setVisibility(View.VISIBLE);
                    LoginFragment.this.mDeleteNameButton.startAnimation(AnimationUtils.loadAnimation(
                            LoginFragment.this.getActivity(), android.R.anim.fade_in));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Automatic login mode: switches to the disabled look, fills the fields from preferences
        // and sends the request without waiting for the login button.
        if (this.getArguments() != null) {
            if (this.getArguments().containsKey("log")
                    && this.getArguments().getBoolean("log")) {
                // The "use a different login" view only gets its click listener in this mode, so
                // its onClick case is reachable only here.
                View v = view.findViewById(R.id.use_diffrent_login);
                v.setOnClickListener(this);
                v.setVisibility(View.VISIBLE);
                view.findViewById(R.id.login_edittext_container).setVisibility(View.VISIBLE);
                view.findViewById(R.id.login_disabled_edittext_container).setVisibility(View.GONE);
                view.setBackgroundColor(getResources().getColor(R.color.login_background_disabled));

                this.mNameEditText.setText(getUserIdentity(getActivity()));
                // Fields stay disabled while the stored values are being sent; cancelRequest
                // enables them again.
                this.mNameEditText.setEnabled(false);
                this.mPasswordEditText.setText(getUserPsw(getActivity()));
                this.mPasswordEditText.setEnabled(false);
                this.startRequest();
            }
        }
    }

    /**
     * Values are read from the fields at call time, so a retry after the user edits them sends the
     * new values.
     */
    private void startRequest() {
        HashMap<String, String> reqValues = new HashMap<>();
        reqValues.put("identity", mNameEditText.getText().toString());
        String encrypted = null;
        final CryptHelper cryptHelper = new CryptHelper(0);
        try {
            encrypted = cryptHelper.encrypt(this.mPasswordEditText.getText().toString());
        } catch (Exception e) {
            Log.e(TAG, "startRequest: " + e.getClass().getSimpleName(), e);
        }
        reqValues.put("password", encrypted);
        LoginFragment.this.mRetrofitRequestInterface.startRequest(
                RequestConstants.RequestMethods.USER_LOGIN.getMethodStringRetrofit(),
                RequestHelper.getRequestValuesMap(reqValues),
                new BasicResponseHandler(RequestConstants.RequestMethods.USER_LOGIN, true));

    }

    /**
     * A retry builds the request again from the current field contents.
     */
    @Override
    protected void repeatRequest() {
        this.startRequest();
    }

    /**
     * Only automatic login mode disables the fields, so only that mode needs them enabled again
     * after a failed or cancelled login.
     */
    @Override
    protected void cancelRequest() {
        if (this.getArguments() != null) {
            if (this.getArguments().containsKey("log")
                    && this.getArguments().getBoolean("log")) {
                this.mNameEditText.setEnabled(true);
                this.mPasswordEditText.setEnabled(true);
            }
        }
    }

    /**
     * When the base class does not handle the error itself, the server's message is shown under
     * the form; true is returned in both cases. A new click on the login button hides the text
     * again.
     */
    @Override
    protected boolean handleErrors(MainResponse mainResponse) {
        if (!super.handleErrors(mainResponse)) {
            this.mErrorText.setText(mainResponse.getErrorMessage());
            this.mErrorText.setVisibility(View.VISIBLE);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_register:
                LoginFragment.this.getActivity().startActivity(
                        new Intent(LoginFragment.this.getActivity(), RegisterActivity.class));
                // Finishing the host activity keeps the login screen out of the back stack under
                // the register screen.
                LoginFragment.this.getActivity().finish();
                break;

            case R.id.btn_new_password:
                ResetPasswordFragment resetPwdFragment = new ResetPasswordFragment();
                try {
                    // Shown through the child fragment manager with tag "pas"; any exception from
                    // show is logged and the click has no other effect.
                    resetPwdFragment.show(LoginFragment.this.getChildFragmentManager(), "pas");
                } catch (Exception e) {
                    Log.e(TAG, "showDialog: ", e);
                }

                break;

            case R.id.button_login:
                KeyboardHelper.hideKeyboard(getActivity());
                LoginFragment.this.mErrorText.setVisibility(View.GONE);
                this.startRequest();
                break;

            // Deletes the stored user id and restarts at StartLoginActivity, so the stored login
            // is no longer used.
            case R.id.use_diffrent_login:
                RequestHelper.deleteUserId(this.getActivity());
                LoginFragment.this.startActivity(new Intent(LoginFragment.this
                        .getActivity(), StartLoginActivity.class));
                LoginFragment.this.getActivity().finish();
                break;

            case R.id.ib_delete_name:
                // Clearing the name also triggers the text watcher, which hides this delete
                // button.
                this.mNameEditText.setText(null);
                this.mPasswordEditText.setText(null);
                break;

            default:
                break;
        }
    }

    /**
     * All the static helpers use this same private preferences file, and the two password helpers
     * share one key.
     */
    public static void saveFirstLoginDone(Context act, boolean isFirstLoginDone) {
        SharedPreferences prefs = act.getSharedPreferences(
                "3fc0e1dc815694b056bca8e7b1d45f1d", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("firstTimeLoginMade", isFirstLoginDone);
        editor.apply();
    }

    public static boolean isFirstLoginMade(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("3fc0e1dc815694b056bca8e7b1d45f1d", Context.MODE_PRIVATE);
        // False until saveFirstLoginDone has stored a value.
        return prefs.getBoolean("firstTimeLoginMade", false);
    }

    /**
     * Stores the password through encrypt under the key that getUserPsw reads back and decrypts.
     */
    public static void saveNewPassWord(Context ctx, String passWord) {
        SharedPreferences prefs = ctx.getSharedPreferences(
                "3fc0e1dc815694b056bca8e7b1d45f1d", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("bcbe07c9cc0a866d3c6c799ba85d808c", encrypt(passWord));
        editor.apply();
    }

    public static String getUserIdentity(Activity act) {
        SharedPreferences prefs = act.getSharedPreferences(
                "3fc0e1dc815694b056bca8e7b1d45f1d", Context.MODE_PRIVATE);
        // Null when no identity is stored.
        return prefs.getString("20d6bac72c315fef303ce2f026d02704", null);
    }

    /**
     * Decrypts with a CryptHelper built with 1, while startRequest encrypts with one built with 0.
     * If decrypt throws, the error is logged and null is returned.
     */
    public static String getUserPsw(Activity act) {
        SharedPreferences prefs = act.getSharedPreferences("3fc0e1dc815694b056bca8e7b1d45f1d", Context.MODE_PRIVATE);
        String encrypted = prefs.getString("bcbe07c9cc0a866d3c6c799ba85d808c", null);
        String decrypted = null;
        final CryptHelper cryptHelper = new CryptHelper(1);
        try {
            decrypted = cryptHelper.decrypt(encrypted);
        } catch (Exception e) {
            Log.e(TAG, "getUserPsw: " + e.getClass().getSimpleName(), e);
        }
        return decrypted;
    }

    /**
     * Keeps the caller's callback and id, then passes this fragment with id 0 to the base class,
     * so the dialog reports to onActionDialogFinished first.
     */
    @Override
    protected synchronized void handleActionDialogInResult(MainResponse mainResponse,
                                                           RequestConstants.RequestMethods method, ActionDialog.IActionDialogFinishedCallback callback,
                                                           int callbackId) {
        this.mActionDialogCallback = callback;
        this.mActionDialogCallbackId = callbackId;
        this.mResponse = mainResponse;
        super.handleActionDialogInResult(this.mResponse, method, this, 0);
    }

    /**
     * On success the user is saved, then the next activity starts and this one finishes. For
     * example, with isEmailVerified false the user is saved with false, the first-login flag is
     * left as it is, and EmailValidationActivity opens. On failure the error is shown and the
     * fields are unlocked. The kept callback is told last in both cases.
     */
    @Override
    public void onActionDialogFinished(int id) {
        if (this.mResponse.isSuccess()) {
            boolean isEmailValid = this.mResponse.getMainResult()
                    .getResultObjects().isEmailVerified();
            saveUserId(this.mResponse, getActivity(), this.mNameEditText
                            .getText().toString(), this.mPasswordEditText.getText()
                            .toString(), isEmailValid
            );
            if (isEmailValid) {
                LoginFragment.saveFirstLoginDone(getActivity(), true);
            }
            startActivity(new Intent(getActivity(),
                    isEmailValid ? MainActivity.class
                            : EmailValidationActivity.class));
            this.getActivity().finish();
        } else {
            handleErrors(this.mResponse);
            // Enables the fields again in automatic login mode so the user can correct the stored
            // values.
            this.cancelRequest();
        }

        if (mActionDialogCallback != null) {
            // Forwards with the id the base class first gave, not the 0 this fragment registered
            // with.
            mActionDialogCallback.onActionDialogFinished(mActionDialogCallbackId);
        }
    }
}
