/*
 * Collects registration data (nickname, e-mail twice, birthday, password twice, sex, terms and
 * newsletter checkboxes) and submits it in two chained server requests. Pressing register runs
 * local field checks, which only mark fields with errors or check marks, and starts a nickname
 * validation request. A successful validation response is the only trigger for the account
 * creation request. Each request gets a RequestResults callback that shows a progress dialog and
 * routes the answer to handleResponse or handleErrors. A rejected nickname reveals a suggestion
 * panel. After creation the user id is saved, the stored phone number cleared, and a dialog leads
 * to e-mail validation.
 */
package de.seltato.meinchatportal.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.seltato.meinchatportal.BaseApplication;
import de.seltato.meinchatportal.EmailValidationActivity;
import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.constants.RequestConstants.RequestMethods;
import de.seltato.meinchatportal.dialogfragments.ActionDialog;
import de.seltato.meinchatportal.dialogfragments.AlertDialogFragment;
import de.seltato.meinchatportal.dialogfragments.DatePickerDialogFragment;
import de.seltato.meinchatportal.helper.AnalyticsHelper;
import de.seltato.meinchatportal.helper.CryptHelper;
import de.seltato.meinchatportal.helper.DateHelper;
import de.seltato.meinchatportal.helper.KeyboardHelper;
import de.seltato.meinchatportal.helper.RTLToast;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.interfaces.IAlertDialog;
import de.seltato.meinchatportal.interfaces.IDateDialog;
import de.seltato.meinchatportal.json.MainResponse;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegisterFormFragment extends BaseLoginFragment implements DatePickerDialog.OnDateSetListener, IDateDialog {

    private static final String TAG = RegisterFormFragment.class.getSimpleName();

    private EditText mNickNameEditText;

    private TextView mSuggestionTextView;

    private View mSuggestionContainer;

    private EditText mEmailEditText;

    private EditText mEmailCheckEditText;

    private EditText mBirthday;

    private RadioGroup mSexRadioGroup;

    private CheckBox mAgbCheckBox;
    private EditText mPassword;
    private EditText mPasswordCheck;
    /**
     * Null until a date is picked through either date callback; register() reports a missing
     * birthday while it is null, and createNewAccountRequest omits "birthdate" while it is null.
     */
    private GregorianCalendar mBirthdayDate;
    private CheckBox mNewsLetterCheckBox;

    private View mRegisterButton;

    private View mSuggestionAcceptingButton;

    /**
     * Reset to false by every nickname edit through mTextWatcher, and set from the server's answer
     * to a nickname validation request.
     */
    private boolean mReadyForRequest = false;

    /**
     * The nickname is stored under the "TELETEXT" argument key, which onViewCreated reads back to
     * prefill the nickname field.
     */
    public static RegisterFormFragment newInstance(String teletextNickname) {
        RegisterFormFragment frag = new RegisterFormFragment();
        Bundle arg = new Bundle();
        arg.putString("TELETEXT", teletextNickname);
        frag.setArguments(arg);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_form, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mNickNameEditText = (EditText) view.findViewById(R.id.nick_name_edit_text);
        mSuggestionTextView = (TextView) view.findViewById(R.id.user_suggestion_text_view);
        mSuggestionContainer = view.findViewById(R.id.user_suggestion_container);
        mEmailEditText = (EditText) view.findViewById(R.id.email_edit_text);
        mEmailCheckEditText = (EditText) view.findViewById(R.id.email_check_edit_text);
        mBirthday = (EditText) view.findViewById(R.id.birthday_edit_text);
        mPassword = (EditText) view.findViewById(R.id.password);
        mPasswordCheck = (EditText) view.findViewById(R.id.password_check);
        mSexRadioGroup = (RadioGroup) view.findViewById(R.id.sex_radio_container);
        mAgbCheckBox = (CheckBox) view.findViewById(R.id.agb_checkbox);
        mNewsLetterCheckBox = (CheckBox) view.findViewById(R.id.newsletter_checkbox);
        mSuggestionAcceptingButton = view.findViewById(R.id.accept_nickname_suggestion_button);
        mRegisterButton = view.findViewById(R.id.register_button);


        // The watcher is attached before the prefill below, so setting the prefilled text also
        // resets mReadyForRequest.
        mNickNameEditText.addTextChangedListener(mTextWatcher);

        // check if there is the teletextNickname already filled in
        if (getArguments() != null && getArguments().containsKey("TELETEXT")) {
            mNickNameEditText.setText(getArguments().getString("TELETEXT"));
        }

        // The two anchors carry the plain markers "AGB" and "DATA" as hrefs; makeLinkClickable
        // matches these markers to open the matching web page.
        setTextViewHTML(mAgbCheckBox, "Mit der Registrierung akzeptieren sie unsere <a href=\"AGB\">AGB</a> und unsere <a href=\"DATA\">Datenschutzbestimmungen</a>");


        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardHelper.hideKeyboard(getActivity());
                register();
            }
        });

        mBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardHelper.hideKeyboard(getActivity());
                // Passes the current mBirthdayDate, which may still be null, and this fragment as
                // the IDateDialog receiver; a chosen date comes back through onCalendarClick.
                DatePickerDialogFragment.showDialog(getActivity().getSupportFragmentManager(), mBirthdayDate,
                        RegisterFormFragment.this, 2131558891);
            }
        });
    }

    /**
     * The dialog's callback ignores which button was pressed: any click opens
     * EmailValidationActivity and closes the current activity, so registration cannot be
     * re-entered from here.
     */
    private void createSuccessDialog() {
        AlertDialogFragment.showNewDialog(getChildFragmentManager(),
                2131165252, 0, getString(R.string.registrate_success), new IAlertDialog() {
                    @Override
                    public void onClick(int dialogButton, String dialogType) {
                        startActivity(new Intent(getActivity(), EmailValidationActivity.class));
                        getActivity().finish();
                    }
                }, null);
    }

    /**
     * Only runs when the base class's handleErrors returns false. In that case the server error
     * text is shown on the field the error belongs to. For USER_CREATE, code 1000 goes to the
     * nickname, 2000 to a toast, 3000 to the e-mail, 7000 and 7001 to the password and 8000 to the
     * birthday. Any other code is not shown by this method.
     */
    private void handleErrors(RequestMethods requestMethod, MainResponse response) {
        boolean firstHandledError = super.handleErrors(response);

        if (!firstHandledError) {
            String errorString = response.getErrorMessage();
            int error = response.getErrorCode();

            switch (requestMethod) {
                case USER_VALIDATE_NICKNAME:
                    mNickNameEditText.setError(errorString);
                    break;

                case USER_CREATE:
                    if (error == 1000) {
                        mNickNameEditText.setError(errorString);
                    } else if (error == 2000) {
                        RTLToast.showRTLToast(getActivity(), errorString);
                    } else if (error == 3000) {
                        mEmailEditText.setError(errorString);
                    } else if (error == 7000 || error == 7001) {
                        mPassword.setError(errorString);
                    } else if (error == 8000) {
                        mBirthday.setError(errorString);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The nickname request starts first. The checks below only set error messages or green check
     * drawables and do not stop it. Account creation waits for the validation response in
     * handleResponse.
     */
    private void register() {
        // Each field's right-hand drawable is cleared before its check, so a check mark from an
        // earlier attempt does not stay next to a field that now fails.
        mNickNameEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        checkNickNameRequest();

        mEmailEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        if (!checkEmailValid()) {
            mEmailEditText.setError("E-Mail-Adresse nicht gültig");
        } else {
            mEmailEditText.setError(null);
            mEmailEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.green_check, 0);
        }

        mEmailCheckEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // An empty repeat field fails even if the first e-mail field is empty too, so two blank
        // fields are not marked as matching.
        if (!mEmailEditText.getText().toString().equals(mEmailCheckEditText.getText().toString()) ||
                mEmailCheckEditText.getText().toString().isEmpty()) {
            mEmailCheckEditText.setError("Die E-Mail-Adressen stimmen nicht überein");
        } else {
            mEmailCheckEditText.setError(null);
            mEmailCheckEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.green_check, 0);
        }

        mPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // On a mismatch both password fields are emptied and the error is put on the first one. If
        // both fields match but are empty, neither branch runs, so there is no error and no check
        // mark. Example: "abc" and "abd" clear both fields; "" and "" leave them unmarked.
        if (!mPassword.getText().toString().equals(mPasswordCheck.getText().toString())) {
            mPassword.setText(null);
            mPassword.setError("Die Passwörter stimmen nicht überein! Wiederhole die Eingabe");
            mPasswordCheck.setText(null);
        } else if (!mPassword.getText().toString().isEmpty()){
            mPassword.setError(null);
            mPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.green_check, 0);
        }

        mAgbCheckBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        if (!mAgbCheckBox.isChecked()) {
            // The two-argument setError needs a drawable whose bounds are already set, which
            // getAGBErrorDrawable supplies.
            mAgbCheckBox.setError("Zur Registrierung müssen die AGBs akzptiert werden", getAGBErrorDrawable());
        } else {
            mAgbCheckBox.setError(null);
            mAgbCheckBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.green_check, 0);
        }

        mBirthday.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        if (mBirthdayDate == null) {
            mBirthday.setError("Du musst deinen Geburtstag angeben!");
        } else {
            mBirthday.setError(null);
            mBirthday.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.green_check, 0);
        }
    }

    private Drawable getAGBErrorDrawable() {
        Drawable agbDrawable = getResources().getDrawable(R.drawable.warning);
        // Bounds are set to the drawable's own size; without bounds, a drawable passed to setError
        // has no area to draw in.
        agbDrawable.setBounds(0, 0, agbDrawable.getIntrinsicWidth(), agbDrawable.getIntrinsicHeight());
        return agbDrawable;
    }

    /**
     * Only reached from handleResponse after the server accepts the nickname. It reads the current
     * field values at that moment. The "msisdn" and "birthdate" entries are added only when a
     * phone number is stored or a birthday was picked.
     */
    private void createNewAccountRequest() {
        HashMap<String, String> map = new HashMap<>();

        String msisdn = PhoneNrFragment.getLastPhoneNr(getActivity());
        if (msisdn != null) {
            map.put("msisdn", msisdn);
        }

        map.put("nickname", mNickNameEditText.getText().toString());
        map.put("sex", getUserSex());
        map.put("email", mEmailEditText.getText().toString());

        CryptHelper crypt = new CryptHelper(0);
        String encryptedPassword = null;
        try {
            // If encryption throws, the exception is logged and the map still gets a "password"
            // entry whose value is null.
            encryptedPassword = crypt.encrypt(mPassword.getText().toString());
        } catch (Exception e) {
            Log.e(TAG, "createNewAccountRequest: " + e.getClass().getSimpleName(), e);
        }
        map.put("password", encryptedPassword);

        if (mBirthdayDate != null) {
            map.put("birthdate", getRequestDate());
        }

        map.put("allow_newsletter", isNewsletterAllowed());

        mRetrofitRequestInterface.startRequest(
                RequestMethods.USER_CREATE.getMethodStringRetrofit(),
                RequestHelper.getRequestValuesMap(map),
                new RequestResults(RequestMethods.USER_CREATE));
    }

    /**
     * The newsletter flag is sent as a string, "1" when the box is checked and "0" otherwise.
     */
    private String isNewsletterAllowed() {
        if (mNewsLetterCheckBox.isChecked()) {
            return "1";
        } else {
            return "0";
        }

    }

    private String getUserSex() {
        String returnSex;
        // The checked radio button id is mapped to "m" or "w"; no selection (-1) or any other id
        // gives "u".
        switch (mSexRadioGroup.getCheckedRadioButtonId()) {
            case R.id.user_sex_male:
                returnSex = "m";
                break;
            case R.id.user_sex_female:
                returnSex = "w";
                break;
            // unknown by default
            default:
                returnSex = "u";
                break;
        }

        return returnSex;
    }

    /**
     * The stored phone number, when present, is sent along with the nickname under "msisdn", the
     * same key createNewAccountRequest uses.
     */
    private void checkNickNameRequest() {
        Map<String, String> map = new HashMap<>();
        map.put("nickname", mNickNameEditText.getText().toString());
        if (PhoneNrFragment.getLastPhoneNr(getActivity()) != null) {
            map.put("msisdn", PhoneNrFragment.getLastPhoneNr(getActivity()));
        }

        mRetrofitRequestInterface.startRequest(
                RequestMethods.USER_VALIDATE_NICKNAME.getMethodStringRetrofit(),
                RequestHelper.getRequestValuesMap(map),
                new RequestResults(RequestMethods.USER_VALIDATE_NICKNAME));
    }

    /**
     * Only checks that an "@" and a "." occur somewhere, in any order. For example "a.b@c" passes
     * and "ab@c" fails.
     */
    private boolean checkEmailValid() {
        return mEmailEditText.getText().toString().contains("@") &&
                mEmailEditText.getText().toString().contains(".");
    }

    /**
     * The DatePicker's month is zero-based. The display text adds one, but the calendar keeps the
     * raw value. Example: year 1990, monthOfYear 0, dayOfMonth 5 shows "05.01.1990" and stores
     * January 5, 1990.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        StringBuilder dateString = new StringBuilder();

        dateString.append(String.format("%02d", dayOfMonth)).append(".")
                .append(String.format("%02d", monthOfYear + 1)).append(".")
                .append(year);

        mBirthday.setText(dateString.toString());
        mBirthday.setError(null);
        mBirthdayDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
    }

    /**
     * Uses Locale.US, so the server gets ASCII digits whatever the device locale.
     */
    private String getRequestDate() {
        // Example: a birthday of January 5, 1990 is sent as "1990-01-05".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return sdf.format(mBirthdayDate.getTime());
    }

    /**
     * Replaces one URLSpan with a ClickableSpan over the same range and flags, and tints that
     * range with the Link color. Removing the original span means a tap runs only the click
     * handler below, which opens the terms or privacy page as a dialog. Any marker other than
     * "AGB" or "DATA" does nothing when tapped.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (span.getURL().equals("AGB")) {
                    WebFragment.showAsDialog(getChildFragmentManager(), RequestMethods.WEB_AGB);
                } else if (span.getURL().equals("DATA")) {
                    WebFragment.showAsDialog(getChildFragmentManager(), RequestMethods.WEB_DATENSCHUTZ);
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.Link)), start, end,
                flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Html.fromHtml turns each anchor into a URLSpan holding its href. Every span is rewritten
     * before the text is set. LinkMovementMethod is needed, or the TextView would not send taps to
     * the ClickableSpans.
     */
    protected void setTextViewHTML(TextView text, String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setLinksClickable(true);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Receives the date chosen in DatePickerDialogFragment. The field text comes from DateHelper,
     * and the calendar object itself is stored as the birthday.
     */
    @Override
    public void onCalendarClick(GregorianCalendar cal) {
        mBirthday.setText(DateHelper.fromCal(cal));
        mBirthday.setError(null);
        mBirthdayDate = cal;
    }

    /**
     * Each call installs a new listener, so the accept button always applies the most recent
     * suggestion.
     */
    private void handleNicknameSuggestion(String nicknameSuggestion) {
        mSuggestionTextView.setText(getResources().getString(R.string.nickname_suggestion, nicknameSuggestion));
        mSuggestionContainer.setVisibility(View.VISIBLE);
        mSuggestionAcceptingButton.setOnClickListener(new SuggestionOnClickListener(nicknameSuggestion));
    }

    private class SuggestionOnClickListener implements View.OnClickListener {

        private final String mSuggestion;

        public SuggestionOnClickListener(String suggestion) {
            this.mSuggestion = suggestion;
        }

        @Override
        public void onClick(View v) {
            // Setting the nickname text also triggers mTextWatcher, which resets mReadyForRequest
            // until the nickname is validated again.
            mSuggestionContainer.setVisibility(View.GONE);
            mNickNameEditText.setText(mSuggestion);
            // Moves the cursor to the end of the inserted suggestion.
            mNickNameEditText.setSelection(mSuggestion.length());
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mReadyForRequest = false;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Sends an analytics event with the Ja/Nein fill state of the form's fields at the moment of
     * the call; -1L is passed as the event value.
     */
    public void trackAbort(Context con) {
        AnalyticsHelper.trackActionCustom(BaseApplication.getTrackerInstance(con),
                "Registrierung-Daten", "Registrierung_abgebrochen", null, -1L, getCurrentStateArray());
    }

    /**
     * There are seven entries, in this order: nickname, e-mail, e-mail repeat, birthday, password,
     * password repeat and the terms checkbox. Each entry is "Ja" when the field is non-empty or
     * the box is checked, and "Nein" otherwise.
     */
    private String[] getCurrentStateArray() {
        String[] arr = new String[7];
        arr[0] = mNickNameEditText.getText().toString().isEmpty() ? "Nein" : "Ja";
        arr[1] = mEmailEditText.getText().toString().isEmpty() ? "Nein" : "Ja";
        arr[2] = mEmailCheckEditText.getText().toString().isEmpty() ? "Nein" : "Ja";
        arr[3] = mBirthday.getText().toString().isEmpty() ? "Nein" : "Ja";
        arr[4] = mPassword.getText().toString().isEmpty() ? "Nein" : "Ja";
        arr[5] = mPasswordCheck.getText().toString().isEmpty() ? "Nein" : "Ja";
        arr[6] = mAgbCheckBox.isChecked() ? "Ja" : "Nein";

        return arr;
    }

    private void handleResponse(MainResponse mainResponse, RequestMethods method) {
        if (mainResponse.isSuccess()) {
            switch (method) {

                case USER_VALIDATE_NICKNAME:
                    // The request itself can succeed while the server still refuses the nickname.
                    // In that case the result object's flag is false and a suggestion is shown
                    // instead of creating the account.
                    mReadyForRequest = mainResponse.getMainResult().getResultObjects().isSuccessful();
                    if (!mReadyForRequest) {
                        handleNicknameSuggestion(mainResponse.getMainResult().getResultObjects().getNicknameSuggestion());
                    } else {
                        mNickNameEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.green_check, 0);
                        createNewAccountRequest();
                    }
                    break;

                case USER_CREATE:

                    // Stores the returned user id together with the nickname and the plain
                    // password still in the field, not the encrypted value that was sent.
                    saveUserId(mainResponse, getActivity(),  mNickNameEditText.getText().toString(),
                            mPassword.getText().toString(), false);
                    // forget the last entered phone number
                    PhoneNrFragment.clearLastPhoneNr(getActivity());

                    createSuccessDialog();

                    break;

                default:
                    break;
            }
        } else {
            handleErrors(method, mainResponse);
        }
    }

    /**
     * Each instance serves one request and remembers its method, so a single response handler can
     * tell validation from creation.
     */
    private class RequestResults implements Callback<MainResponse> {

        private final RequestMethods mRequestMethod;

        public RequestResults(RequestMethods requestMethod) {
            this.mRequestMethod = requestMethod;

            // hide the suggestion view if there is new request
            mSuggestionContainer.setVisibility(View.GONE);
            // Constructing the callback is what hides the old suggestion and shows the progress
            // dialog, so this happens each time a request is started.
            createProgressDialog();
        }

        @Override
        public void success(MainResponse mainResponse, Response response) {
            // if view is null silently show nothing
            if (getView() != null) {
                // When the fragment no longer has a view, the dialog is not dismissed and the
                // response is dropped, so nothing touches views that are gone.
                dismissDialog();
                handleResponse(mainResponse, mRequestMethod);
            }

            // check whether the response carries a dialog to show
            if (getActivity() != null) {
                // Runs whenever the activity exists, even if the response was not handled above.
                ActionDialog.checkForDialog(getActivity().getSupportFragmentManager(), mainResponse, null, 0);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // Without a view, a network failure is dropped silently.
            if (getView() != null) {
                dismissDialog();
                RTLToast.showRTLToast(getActivity(), "Leider konnte keine Verbindung zum Server aufgebaut werden. " +
                        "Versuche es später noch einmal.");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackScreen(BaseApplication.getTrackerInstance(getActivity()), "Registrierung-Daten");
    }
}
