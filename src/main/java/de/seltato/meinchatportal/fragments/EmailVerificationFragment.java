/*
 * Shows the screen for a user whose e-mail address is not yet confirmed and wires its buttons: go
 * on to login, resend the verification mail, continue without confirming, or enter a new address
 * twice and send it. Both mail requests use USER_SEND_VERIFICATION_MAIL, and only the address
 * change adds an email entry to the user_id map. Server results pass through
 * handleActionDialogInResult. It saves the response and the caller's callback and puts this
 * fragment in as the dialog callback. onActionDialogFinished then shows the outcome and hands on
 * to the saved callback.
 */
package de.seltato.meinchatportal.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import de.seltato.meinchatportal.AlwaysLogInActivity;
import de.seltato.meinchatportal.BaseApplication;
import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.StartLoginActivity;
import de.seltato.meinchatportal.constants.RequestConstants.RequestMethods;
import de.seltato.meinchatportal.dialogfragments.ActionDialog;
import de.seltato.meinchatportal.dialogfragments.ActionDialog.IActionDialogFinishedCallback;
import de.seltato.meinchatportal.helper.AnalyticsHelper;
import de.seltato.meinchatportal.helper.KeyboardHelper;
import de.seltato.meinchatportal.helper.RTLToast;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.json.MainResponse;

import java.util.HashMap;

public class EmailVerificationFragment extends BaseFragment implements ActionDialog.IActionDialogFinishedCallback {
	/**
	 * mChangeMailCancel, mNewEmail and mNewEmailCheck form the change-address form;
	 * handleVisibility shows or hides them together and locks the other buttons meanwhile.
	 */
	private Button mCheckAgain, mSendAgain, mChangeMail, mCancelReg, mChangeMailCancel;
	private EditText mNewEmail;
	private EditText mNewEmailCheck;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_email_verification, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mCheckAgain = (Button)view.findViewById(R.id.email_verification_check_again_button);
		mSendAgain = (Button)view.findViewById(R.id.email_verification_send_again_button);
		mChangeMail = (Button)view.findViewById(R.id.email_verification_change_mail_button);
		mCancelReg = (Button)view.findViewById(R.id.email_verification_cancel_registration_button);
		
		mChangeMailCancel = (Button)view.findViewById(R.id.email_verification_new_mail_cancel_button);
		mNewEmail = (EditText)view.findViewById(R.id.email_verification_new_mail_edit_text);
		mNewEmailCheck = (EditText)view.findViewById(R.id.email_verification_new_mail_check_edit_text);
		// Both the keyboard's Done action and a hardware Enter key submit the new address. The
		// event is null for soft-keyboard actions, so it is checked before the key code is read.
		// A hardware Enter comes here for key down and key up; only the key down submits.
		mNewEmailCheck.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
						|| actionId == EditorInfo.IME_ACTION_DONE) {
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
						handleNewEmail();
					}
					result = true;
				}
				return result;
			}
		});
		
		mCheckAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHelper.trackAction(BaseApplication.getTrackerInstance(getActivity()), "E-Mail-Verifizierung", "Button_E-Mail-Adresse_bestaetigt", null, -1L);
				// Finishing the host activity after starting AlwaysLogInActivity keeps Back from
				// leading to this screen again.
				startActivity(new Intent(getActivity(), AlwaysLogInActivity.class));
				getActivity().finish();
			}
		});
		mSendAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A resend carries only the stored user id and is tracked under the same request
				// method as an address change, so onActionDialogFinished treats both replies
				// alike.
				mRetrofitRequestInterface.startRequest(RequestMethods.USER_SEND_VERIFICATION_MAIL.getMethodStringRetrofit(), RequestHelper.getRequestValuesMap(getSendAgainBundle()), new BasicResponseHandler(RequestMethods.USER_SEND_VERIFICATION_MAIL));
				AnalyticsHelper.trackAction(BaseApplication.getTrackerInstance(getActivity()), "E-Mail-Verifizierung", "Button_Bestaetigungs-Mail_erneut", null, -1L);
			}
		});
		mChangeMail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first press opens the form; once mNewEmail is shown, a press submits
				// instead, the same as the editor action on the confirm field.
				if (mNewEmail.getVisibility() == View.GONE) { //show fields
					handleVisibility(true);
				} else {
					handleNewEmail();
				}
			}
		});
		mCancelReg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHelper.trackAction(BaseApplication.getTrackerInstance(getActivity()), "E-Mail-Verifizierung", "Button_Ohne_Bestaetigung_fortfahren", null, -1L);
				// The stored user id is removed before StartLoginActivity opens, and the host
				// activity is finished so Back cannot return here.
				RequestHelper.deleteUserId(getActivity());
				startActivity(new Intent(getActivity(), StartLoginActivity.class));
				getActivity().finish();
			}
		});
		
		mChangeMailCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleVisibility(false);
			}
		});
	}
	
	/**
	 * While the form is shown, check-again, resend and cancel-registration are disabled, so only
	 * the change-mail button and the form's cancel act; mChangeMail itself is never disabled.
	 */
	private void handleVisibility(boolean showNewMailFields) {
		mNewEmail.setVisibility(showNewMailFields ? View.VISIBLE : View.GONE);
		mNewEmailCheck.setVisibility(showNewMailFields ? View.VISIBLE : View.GONE);
		mChangeMailCancel.setVisibility(showNewMailFields ? View.VISIBLE : View.GONE);
		
		mCheckAgain.setEnabled(!showNewMailFields);
		mSendAgain.setEnabled(!showNewMailFields);
		mCancelReg.setEnabled(!showNewMailFields);
	}
	
	private void handleNewEmail() {
		KeyboardHelper.hideKeyboard(getActivity());
		mNewEmailCheck.setError(null);
		if (mNewEmail.getText().toString().equals(mNewEmailCheck.getText().toString())) {
			AnalyticsHelper.trackAction(BaseApplication.getTrackerInstance(getActivity()), "E-Mail-Verifizierung", "Button_E-Mail-Adresse_aendern", null, -1L);
			mRetrofitRequestInterface.startRequest(RequestMethods.USER_SEND_VERIFICATION_MAIL.getMethodStringRetrofit(), RequestHelper.getRequestValuesMap(getChangeMailBundle()), new BasicResponseHandler(RequestMethods.USER_SEND_VERIFICATION_MAIL));
		} else {
			mNewEmailCheck.setError("Adressen stimmen nicht überein");
		}
	}
	
	private HashMap<String, String> getSendAgainBundle() {
		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("user_id", RequestHelper.getUserId(getActivity()));
		return reqMap; 
	}
	
	/**
	 * Like getSendAgainBundle, plus the text of mNewEmail as email, read when the request is
	 * built, after handleNewEmail has matched it against the confirm field.
	 */
	private HashMap<String, String> getChangeMailBundle() {
		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("user_id", RequestHelper.getUserId(getActivity()));
		reqMap.put("email", mNewEmail.getText().toString());
		return reqMap;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AnalyticsHelper.trackScreen(BaseApplication.getTrackerInstance(getActivity()), "E-Mail-Verifizierung");
	}
	
	/**
	 * Saved by handleActionDialogInResult for onActionDialogFinished, which reads mResponse
	 * without a null check and so depends on that method having run first; each call overwrites
	 * them with the latest result.
	 */
	private MainResponse mResponse;
	private RequestMethods mRequestMethod;
	private IActionDialogFinishedCallback mActionDialogCallback;
	private int mActionDialogCallbackId;
	/**
	 * Puts this fragment between the base class and the caller: the caller's callback and id are
	 * saved, and the base gets this with id 0, so onActionDialogFinished handles the response
	 * before forwarding to the saved callback with its original id.
	 */
	@Override
	protected synchronized void handleActionDialogInResult(MainResponse response, RequestMethods requestMethod, IActionDialogFinishedCallback actionDialogFinishedCallback, int callbackId) {
		mActionDialogCallback = actionDialogFinishedCallback;
		mActionDialogCallbackId = callbackId;
		mResponse = response;
		mRequestMethod = requestMethod;
		super.handleActionDialogInResult(response, requestMethod, this, 0);
	}
	
	@Override
	public void onActionDialogFinished(int id) {
		// On success, only a successful send-verification result gives the resent toast and closes
		// the form; other successful methods do nothing here. A failed response shows its error
		// message and goes to handleErrors.
		if (mResponse.isSuccess()) {
			if (mRequestMethod == RequestMethods.USER_SEND_VERIFICATION_MAIL
					&& mResponse.getMainResult().getResultObjects().isSuccessful()) {
				RTLToast.showRTLToast(getActivity(), "Email erneut zugeschickt, bitte überprüfen Sie Ihren Posteingang!");
				handleVisibility(false);
			}
		} else {
			RTLToast.showRTLToast(getActivity(), mResponse.getErrorMessage());
			handleErrors(mResponse);
		}
		// Skipped when no callback was passed in, as the flatrate screen does with null.
		if(mActionDialogCallback != null)
			mActionDialogCallback.onActionDialogFinished(mActionDialogCallbackId);
	}
}
