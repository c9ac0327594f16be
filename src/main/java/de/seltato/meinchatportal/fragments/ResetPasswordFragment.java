/*
 * Shows an untitled, full-width dialog where the user enters an email address and asks the server
 * to send a new password. The send button posts the email through the shared retrofit request
 * interface. handleActionDialogInResult then either confirms with a long toast and closes the
 * dialog, or shows the server's error message. The cancel button only closes the dialog.
 */
package de.seltato.meinchatportal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.constants.RequestConstants.RequestMethods;
import de.seltato.meinchatportal.dialogfragments.ActionDialog.IActionDialogFinishedCallback;
import de.seltato.meinchatportal.helper.RTLToast;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.json.MainResponse;

import java.util.HashMap;

public class ResetPasswordFragment extends BaseFragment implements View.OnClickListener {
	private EditText mEmailInput;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The style has to be set here in onCreate, before the dialog is built, for the no-title
		// full-width look to take effect.
		setStyle(STYLE_NO_TITLE, R.style.RTLFullWidthDialog);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_reset_password, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mEmailInput = (EditText) view.findViewById(R.id.resetPassword_email);

		view.findViewById(R.id.resetPassword_sendButton).setOnClickListener(this);
		view.findViewById(R.id.resetPassword_cancelButton).setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.resetPassword_sendButton: {
			final HashMap<String, String> requestMap = new HashMap<String, String>();
			// The field text is sent as it is, so an empty field still goes out as an empty email
			// value.
			requestMap.put("email", mEmailInput.getText().toString());
			mRetrofitRequestInterface.startRequest(
					RequestMethods.USER_SEND_NEW_PASSWORD.getMethodStringRetrofit(), RequestHelper
							.getRequestValuesMap(requestMap), new BasicResponseHandler(
							RequestMethods.USER_SEND_NEW_PASSWORD, true));
		}
			break;
		case R.id.resetPassword_cancelButton:
			dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	protected synchronized void handleActionDialogInResult(final MainResponse mainResponse,
			final RequestMethods requestMethod, final IActionDialogFinishedCallback callback,
			final int callbackId) {
		// After the base class has handled the response, this reacts to any response that arrives
		// without looking at requestMethod. Success closes the dialog after the toast; failure
		// shows the error text.
		super.handleActionDialogInResult(mainResponse, requestMethod, callback, callbackId);

		// TODO realy check requestMethod?
		if (mainResponse.isSuccess()) {
			Toast.makeText(getActivity(), "Das Passwort wird ihnen per Email zugeschickt",
					Toast.LENGTH_LONG).show();
			dismiss();
		} else {
			// On failure the dialog stays open, so the user can correct the address and send
			// again.
			RTLToast.showRTLToast(getActivity(), mainResponse.getErrorMessage());
		}
	}
}
