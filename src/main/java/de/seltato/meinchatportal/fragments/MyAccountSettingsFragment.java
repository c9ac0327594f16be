/*
 * Shows and edits the logged-in user's account. It loads the profile once the activity exists and
 * fills the nickname, phone number, email and private-chat switch. Logout and private-chat changes
 * go out as requests through the inherited request interface. Every result passes through
 * handleActionDialogInResult, which keeps the response, the request method and the caller's
 * callback; onActionDialogFinished then branches on method and success before forwarding to that
 * callback. showContent switches between loading, error and content layouts. Edits run in dialogs
 * that report back through onDialogDismiss, and deletion runs in its own activity whose OK result
 * logs the user out.
 */
package de.seltato.meinchatportal.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import de.seltato.meinchatportal.BaseApplication;
import de.seltato.meinchatportal.DeleteAccountActivity;
import de.seltato.meinchatportal.EmailValidationActivity;
import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.StartLoginActivity;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.dialogfragments.ActionDialog;
import de.seltato.meinchatportal.dialogfragments.EmailDialog;
import de.seltato.meinchatportal.dialogfragments.NicknameDialog;
import de.seltato.meinchatportal.dialogfragments.PasswordDialog;
import de.seltato.meinchatportal.fcm.FcmHelper;
import de.seltato.meinchatportal.helper.AccountHelper;
import de.seltato.meinchatportal.helper.RTLToast;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.helper.UserStatusHelper;
import de.seltato.meinchatportal.interfaces.IAccountSettings;
import de.seltato.meinchatportal.json.MainResponse;
import de.seltato.meinchatportal.json.User;

import java.util.HashMap;

import org.jraf.android.backport.switchwidget.Switch;

public class MyAccountSettingsFragment extends BaseFragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, ActionDialog.IActionDialogFinishedCallback, IAccountSettings {
	private TextView mMsisdn;
	private TextView mEmail;
	private TextView mNickname;
	private Switch mPrivateChat;
	private View mProgress;
	private View mLayoutContainer;
	private View mErrorView;
	private View mLogoutButton;
	private MainResponse mResponse;
	private ActionDialog.IActionDialogFinishedCallback mActionDialogCallback;
	private int mActionDialogCallbackId;
	/**
	 * Only one slot, so each new result replaces the method kept for the one before.
	 */
	private RequestConstants.RequestMethods mRequestMethod;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_my_account_settings, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.btn_logout).setOnClickListener(this);
		view.findViewById(R.id.btn_delete_account).setOnClickListener(this);
		this.mNickname = (TextView) view.findViewById(R.id.tv_nickname);
		view.findViewById(R.id.layout_edit_nickname).setOnClickListener(this);
		view.findViewById(R.id.layout_edit_password).setOnClickListener(this);
		view.findViewById(R.id.layout_edit_email).setOnClickListener(this);
		view.findViewById(R.id.layout_edit_phone).setOnClickListener(this);
		this.mMsisdn = (TextView) view.findViewById(R.id.tv_msisdn);
		this.mEmail = (TextView) view.findViewById(R.id.tv_email);
		this.mPrivateChat = (Switch) view.findViewById(R.id.switch_privat_chat);
		this.mLayoutContainer = view.findViewById(R.id.layout_container);
		this.mProgress = view.findViewById(R.id.layout_progress);
		this.mErrorView = view.findViewById(R.id.layout_error);
		view.findViewById(R.id.btn_repeat).setOnClickListener(this);
		this.mLogoutButton = view.findViewById(R.id.progress_logout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Started here, after onViewCreated has bound the views that the loading state and the
		// result change.
		this.loadUserProfile();
	}

	/**
	 * The loading layout is shown through handlePreRequestActions, which runs for this method
	 * only.
	 */
	private void loadUserProfile() {
		this.mRetrofitRequestInterface.startRequest(
				RequestConstants.RequestMethods.USER_GET_PROFILE.getMethodStringRetrofit(),
				RequestHelper.getRequestValuesMap(getUserBundle()),
				new BasicResponseHandler(RequestConstants.RequestMethods.USER_GET_PROFILE));
	}

	/**
	 * One visibility state per mode, applied only where it differs from the current one. Only SHOW
	 * sets fade animations, for progress out and content in. The logout button's container is visible
	 * only in SHOW, and the logout button is disabled only in ERROR.
	 */
	private void showContent(Show show) {
		// Defaults are the SHOW values except logout; each case overrides only what differs.
		int progress = View.INVISIBLE;
		int content = View.VISIBLE;
		int error = View.GONE;
		int logout = View.INVISIBLE;
		Animation progressAnimation = null;
		Animation containerAnimation = null;
		switch (show) {
			case LOADING:
				progress = View.VISIBLE;
				content = View.INVISIBLE;
				error = View.GONE;
				break;

			case ERROR:
				content = View.INVISIBLE;
				error = View.VISIBLE;
				// btn_logout is looked up again here because mLogoutButton holds the
				// progress_logout view, whose visibility is set below.
				getView().findViewById(R.id.btn_logout).setEnabled(false);
				break;

			case SHOW:
				error = View.GONE;
				logout = View.VISIBLE;
				progressAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
				containerAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
				getView().findViewById(R.id.btn_logout).setEnabled(true);
				break;
		}

		// Animations are attached before the visibility changes, so they take effect with those
		// changes.
		if (progressAnimation != null) this.mProgress.setAnimation(progressAnimation);
		if (containerAnimation != null) this.mLayoutContainer.setAnimation(containerAnimation);

		if (this.mProgress.getVisibility() != progress) this.mProgress.setVisibility(progress);
		if (this.mLayoutContainer.getVisibility() != content) this.mLayoutContainer.setVisibility(content);
		if (this.mErrorView.getVisibility() != error) this.mErrorView.setVisibility(error);
		if (this.mLogoutButton.getVisibility() != logout) this.mLogoutButton.setVisibility(logout);

	}

	private HashMap<String, String> getLogoutBundle() {
		HashMap<String, String> bundle = new HashMap<>();
		bundle.put("user_id", RequestHelper.getUserId(getActivity()));
		String regId = FcmHelper.getFcmToken(getActivity());
		// Without an FCM token the "token" key is left out entirely.
		if (regId != null) bundle.put("token", regId);
		return bundle;
	}

	private HashMap<String, String> getUserBundle() {
		HashMap<String, String> bundle = new HashMap<>();
		bundle.put("user_id", RequestHelper.getUserId(getActivity()));
		// Both ids are the current user's, asking for the user's own profile.
		bundle.put("viewer_id", RequestHelper.getUserId(getActivity()));
		return bundle;
	}

	private HashMap<String, String> getPrivateChatBundle(boolean privateActive) {
		HashMap<String, String> bundle = new HashMap<>();
		bundle.put("user_id", RequestHelper.getUserId(getActivity()));
		bundle.put("status", privateActive ? "1" : "0");
		return bundle;
	}

	@Override
	protected void handlePreRequestActions(RequestConstants.RequestMethods method) {
		super.handlePreRequestActions(method);
		switch (method) {
			case USER_GET_PROFILE:
				showContent(Show.LOADING);
				break;

			default:
				break;
		}
	}

	@Override
	protected synchronized void handleActionDialogInResult(MainResponse mainResponse,
														   RequestConstants.RequestMethods method, ActionDialog.IActionDialogFinishedCallback callback,
														   int callbackId) {
		this.mActionDialogCallback = callback;
		this.mActionDialogCallbackId = callbackId;
		this.mResponse = mainResponse;
		this.mRequestMethod = method;
		super.handleActionDialogInResult(this.mResponse, method, this, 0);
	}

	@Override
	public void onActionDialogFinished(int id) {
		if (this.mResponse.isSuccess()) {
			switch (this.mRequestMethod) {
				case USER_GET_PROFILE:
					this.setUserInfo(this.mResponse);
					showContent(Show.SHOW);
					break;
				case USER_DELETE:
					// Logs out only if the inner result also reports success; otherwise nothing
					// visible happens.
					if (this.mResponse.getMainResult().getResultObjects().isSuccessful()) {
						Toast.makeText(this.getActivity(), "Ihr account wurde erfolgreich entfernt!",
								Toast.LENGTH_LONG).show();
						logOutUser();
					}
					break;

				case USER_LOGOUT:
					if (this.mResponse.getMainResult().getResultObjects().isSuccessful()) {
						logOutUser();
					}
					break;

				case USER_CHANGE_PRIVATE_CHAT_STATUS:
					// Saves the switch state the user already toggled, now that the server has
					// accepted it.
					UserStatusHelper.setIsOneToOneAllowed(getActivity(), this.mPrivateChat.isChecked());
					break;


				default:
					break;
			}
		} else {
			switch (this.mRequestMethod) {
				case USER_GET_PROFILE:
					showContent(Show.ERROR);
					break;

				case USER_CHANGE_PRIVATE_CHAT_STATUS:
					// The server refused the change, so the switch goes back to its previous state
					// before the error toast.
					turnSwitchBack(this.mPrivateChat);
					RTLToast.showRTLToast(this.getActivity(), mResponse.getErrorMessage());
					break;

				default:
					break;
			}
		}
		if (this.mActionDialogCallback != null) {
			this.mActionDialogCallback
					.onActionDialogFinished(this.mActionDialogCallbackId);
		}
	}

	private void setUserInfo(MainResponse response) {
		User user = response.getCompleteProfile().getUser();
		this.mNickname.setText(user.getNickName());
		if (!user.isDummyMsisdn()) {
			this.mMsisdn.setText(user.getMSISDN());
		} else {
			this.mMsisdn.setText("keine Angabe");
		}
		UserStatusHelper.setIsDummyMSISDN(getContext(), user.isDummyMsisdn());
		this.mEmail.setText(user.getEmail());
		this.mPrivateChat.setChecked(user.isOneToOneActivated());
		// The listener is attached in a posted runnable after setChecked, so filling in the switch
		// from the profile does not send a status change request.
		this.mPrivateChat.post(new Runnable() {

			@Override
			public void run() {
				MyAccountSettingsFragment.this.mPrivateChat
						.setOnCheckedChangeListener(MyAccountSettingsFragment.this);
			}
		});
		AccountHelper.setPrivateStatus(this.getActivity(), user.isOneToOneActivated());
	}

	/**
	 * Undoes a user toggle without sending a new status request.
	 */
	private void turnSwitchBack(Switch settings) {
		settings.setOnCheckedChangeListener(null); // remove the listener temporarly so resetting does not trigger a request
		settings.setChecked(!settings.isChecked());
		settings.setOnCheckedChangeListener(this); //put the listener back to its place
	}

	@Override
	protected void repeatRequest() {
		this.loadUserProfile();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btn_delete_account:
				// The request code 666 is matched in onActivityResult.
				startActivityForResult(
						new Intent(getActivity(), DeleteAccountActivity.class), 666);

				break;
			case R.id.layout_edit_phone:
				PhoneNrFragment.showDialog(MyAccountSettingsFragment.this
						.getFragmentManager(), this);
				break;

			case R.id.layout_edit_password:
				PasswordDialog.showDialog(this.getFragmentManager());
				break;

			case R.id.layout_edit_email:
				// These type strings are what onDialogDismiss compares against.
				EmailDialog.showDialog(this.getFragmentManager(), "dialogTypeEmail", this.mEmail
						.getText().toString(), this);
				break;

			case R.id.layout_edit_nickname:
				NicknameDialog.showDialog(this.getFragmentManager(), "dialogTypeNickname",
                        this.mNickname.getText().toString(), this);
				break;
			case R.id.btn_repeat:
				this.loadUserProfile();
				break;
			case R.id.btn_logout:
				mRetrofitRequestInterface.startRequest(RequestConstants.RequestMethods.USER_LOGOUT.getMethodStringRetrofit(),
						RequestHelper.getRequestValuesMap(getLogoutBundle()),
						new BasicResponseHandler(RequestConstants.RequestMethods.USER_LOGOUT, true));
				break;

			default:
				break;
		}
	}

	/**
	 * Resets the subscription check flag, deletes the stored user id and returns to
	 * StartLoginActivity, finishing this activity.
	 */
	private void logOutUser() {
		((BaseApplication) this.getActivity().getApplication())
				.setSubscriptionStatusChecked(false);
		RequestHelper.deleteUserId(this.getActivity());
		startActivity(new Intent(this.getActivity(),
				StartLoginActivity.class));
		this.getActivity().finish();
	}

	@Override
	public void onDialogDismiss(String type) {
		// A changed email sends the user to validation and clears the first-login flag that
		// LoginFragment sets on a verified login.
		if (type.equals("dialogTypeEmail")) {
			startActivity(new Intent(this.getActivity(), EmailValidationActivity.class));
			LoginFragment.saveFirstLoginDone(this.getActivity(), false);
			this.getActivity().finish();
		} else if (type.equals(PhoneNrFragment.class.getSimpleName())
				|| type.equals("dialogTypeNickname")) {
			this.loadUserProfile();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 666) {
			// Any other result, including a cancel, keeps the user logged in.
			if (resultCode == Activity.RESULT_OK) {
				logOutUser();
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the private-chat switch is registered, and only after setUserInfo has set its
		// initial state.
		switch (buttonView.getId()) {
			case R.id.switch_privat_chat:
				mRetrofitRequestInterface.startRequest(
						RequestConstants.RequestMethods.USER_CHANGE_PRIVATE_CHAT_STATUS.getMethodStringRetrofit(),
						RequestHelper.getRequestValuesMap(getPrivateChatBundle(isChecked)),
						new BasicResponseHandler(RequestConstants.RequestMethods.USER_CHANGE_PRIVATE_CHAT_STATUS, true));
				break;
			default:
				break;
		}
	}
}
