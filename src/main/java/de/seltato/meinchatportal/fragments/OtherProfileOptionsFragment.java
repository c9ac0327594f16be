/*
 * Shows the actions a viewer can take on another user's profile (wink, private chat, gift,
 * favourite, block, report and, in one mode, leaving a private chat) and keeps their labels and
 * enabled states in step with that user's data. The host creates it through getNewInstance, then
 * hands in the profile with setCompleteUserObject and optionally a thread id with setThreadId.
 * Each click either starts an activity or sends a request with a BasicResponseHandler. The result
 * comes back through handleActionDialogInResult, which records the response and method and routes
 * the dialog's close to onActionDialogFinished. That method applies the outcome to the profile,
 * re-enables the buttons, refreshes the views and then notifies the original callback.
 */
package de.seltato.meinchatportal.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.seltato.meinchatportal.GiftPresentActivity;
import de.seltato.meinchatportal.PrivateChatActivity;
import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.ReportActivity;
import de.seltato.meinchatportal.constants.RequestConstants.RequestMethods;
import de.seltato.meinchatportal.dialogfragments.ActionDialog;
import de.seltato.meinchatportal.helper.RTLToast;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.helper.UserStatusHelper;
import de.seltato.meinchatportal.json.CompleteUserProfile;
import de.seltato.meinchatportal.json.MainResponse;

import java.util.HashMap;

public class OtherProfileOptionsFragment extends BaseFragment implements View.OnClickListener,
		ActionDialog.IActionDialogFinishedCallback {
	private static final String TAG = OtherProfileOptionsFragment.class.getSimpleName();
	
	private TextView mNickname, mFavorite, mBlock;
	
	private CompleteUserProfile mUserProf;
	private String mThreadId;
	
	/**
	 * Callback and id that the caller passed to handleActionDialogInResult, held so they can be
	 * notified after this fragment has handled the dialog's close.
	 */
	private ActionDialog.IActionDialogFinishedCallback mActionDialogCallback;
	private int mActionDialogCallbackId;
	/**
	 * Response and request method of the latest result, stored before the dialog opens and read in
	 * onActionDialogFinished.
	 */
	private MainResponse mResponse;
	private RequestMethods mRequestMethod;
	
	/**
	 * Set only by the factory; value 11 reveals the leave-chat option.
	 */
	private int mMode;
	
	public static OtherProfileOptionsFragment getNewInstance(int mode) {
		OtherProfileOptionsFragment returnFragment = new OtherProfileOptionsFragment();
		returnFragment.mMode = mode;
		
		return returnFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_other_profile_options, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mNickname = (TextView) view.findViewById(R.id.general_nickname);
		
		view.findViewById(R.id.other_profile_options_wink).setOnClickListener(this);
		view.findViewById(R.id.other_profile_options_chat).setOnClickListener(this);
		view.findViewById(R.id.other_profile_options_gift).setOnClickListener(this);
		view.findViewById(R.id.other_profile_options_leave_chatroom).setOnClickListener(this);
		view.findViewById(R.id.other_profile_options_report).setOnClickListener(this);
		
		mFavorite = (TextView) view.findViewById(R.id.other_profile_options_fav);
		mFavorite.setOnClickListener(this);
		mBlock = (TextView) view.findViewById(R.id.other_profile_options_block);
		mBlock.setOnClickListener(this);
		
		changeViewForMode(getView(), mMode);
	}
	
	private void changeViewForMode(View view, int mode) {
		// mode 11 shows the option to leave the private chat
		if (mode == 11) {
			view.findViewById(R.id.other_profile_options_leave_chatroom).setVisibility(View.VISIBLE);
			view.findViewById(R.id.other_profile_options_leave_chatroom_view).setVisibility(View.VISIBLE);
		}
	}
	
	private void showNickNameToast(int stringResId) {
		RTLToast.showRTLToast(getActivity(),
				getResources().getString(stringResId, mUserProf.getUser().getNickName()));
	}
	
	/**
	 * Turns a CHECK method and the current state into the request to send, together with the key
	 * for the target id. For example, isCurrently true with FAVORITES_CHECK sends FAVORITES_DELETE
	 * with "favorite_ids[0]", while false with BLOCK_CHECK sends BLOCK_CREATE with "blocked_id".
	 * Any other method is sent unchanged, with a null key.
	 */
	private void toggleFavOrBlockState(boolean isCurrently, RequestMethods method) {
		RequestMethods reqMethod = method;
		String parameter = null;
		
		if (isCurrently) {
			if (method == RequestMethods.FAVORITES_CHECK) {
				reqMethod = RequestMethods.FAVORITES_DELETE;
				parameter = "favorite_ids[0]";
			}
			else if (method == RequestMethods.BLOCK_CHECK) {
				reqMethod = RequestMethods.BLOCK_DELETE;
				parameter = "blocked_ids[0]";
			}
		}
		else {
			if (method == RequestMethods.FAVORITES_CHECK) {
				reqMethod = RequestMethods.FAVORITES_CREATE;
				parameter = "favorite_id";
			}
			else if (method == RequestMethods.BLOCK_CHECK) {
				reqMethod = RequestMethods.BLOCK_CREATE;
				parameter = "blocked_id";
			}
		}
		
		mRetrofitRequestInterface.startRequest(reqMethod.getMethodStringRetrofit(),
				RequestHelper.getRequestValuesMap(getRequestBundle(parameter)),
				new BasicResponseHandler(reqMethod));
	}
	
	/**
	 * Pairs the viewer's own id under "user_id" with the profile owner's id under the given key;
	 * needs mUserProf to be set.
	 */
	private HashMap<String, String> getRequestBundle(String parameter) {
		HashMap<String, String> requestMap = new HashMap<>();
		
		requestMap.put("user_id", RequestHelper.getUserId(getActivity()));
		requestMap.put(parameter, mUserProf.getUser().getUserId().toString());
		
		return requestMap;
	}
	
	/**
	 * Always stores the profile, but touches views only while the fragment is added. It is called
	 * again after every successful result so the favourite and block labels show the updated
	 * flags.
	 */
	public void setCompleteUserObject(CompleteUserProfile prof) {
		Log.d(TAG, "setCompleteUserObject: other users profile set. Refreshing views now...");
		mUserProf = prof;
		if (isAdded()) {
			mNickname.setText(mUserProf.getUser().getNickName());
			
			mFavorite.setText(getResources().getString(R.string.other_profile_options_fav,
					getFavoriteState()));
			
			mBlock.setText(getResources().getString(R.string.other_profile_options_block,
					getBlockState()));
			
			// one-to-one views are only shown when it is activated
			if (mUserProf.getUser().isOneToOneActivated() && getView() != null) {
				getView().findViewById(R.id.other_profile_options_chat_view).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.other_profile_options_gift_view).setVisibility(View.VISIBLE);
			}
			
			// For a deleted user, wink, gift, report, favourite and block are disabled, while chat
			// and leave-chat stay usable.
			if (mUserProf.getUser().isDeleted()) {
				if (getView() != null) {
					getView().findViewById(R.id.other_profile_options_wink).setEnabled(false);
					getView().findViewById(R.id.other_profile_options_gift).setEnabled(false);
					getView().findViewById(R.id.other_profile_options_report).setEnabled(false);
				}
				
				mFavorite.setEnabled(false);
				mBlock.setEnabled(false);
			}
		}
		else {
			Log.d(TAG, "setCompleteUserObject: Fragment not added");
		}
	}
	
	/**
	 * Mode 11 is applied again here so the leave-chat option also shows when the thread id arrives
	 * after the view exists.
	 */
	public void setThreadId(String threadId) {
		mThreadId = threadId;
		
		if (getView() != null)
			changeViewForMode(getView(), mMode);
	}
	
	/**
	 * Falls back to the "disabled" text when no profile is set yet, so the label can be built
	 * before data arrives.
	 */
	private String getFavoriteState() {
		int stateResId = (mUserProf != null && mUserProf.isFavoriteOfViewer()) ? R.string.other_profile_options_fav_enabled : R.string.other_profile_options_fav_disabled;
		return getResources().getString(stateResId);
	}
	
	private String getBlockState() {
		int stateResId = (mUserProf != null && mUserProf.isBlockedByViewer()) ? R.string.other_profile_options_block_enabled : R.string.other_profile_options_block_disabled;
		return getResources().getString(stateResId);
	}
	
	@Override
	public void onClick(View v) {
		// The chat room id comes from the host activity's intent and is passed on only to the gift
		// and report screens.
		String chatPageNr = null;
		if (getActivity().getIntent().hasExtra("chat_room_id")) {
			chatPageNr = getActivity().getIntent().getStringExtra("chat_room_id");
		}
		
		switch (v.getId()) {
		case R.id.other_profile_options_wink: // wink button clicked
			// Wink stays disabled with its progress showing until onActionDialogFinished
			// re-enables it.
			changeViewStates(v.getId(), R.id.other_profile_options_wink_progress, false);
			
			mRetrofitRequestInterface.startRequest(RequestMethods.NEWS_WINK.getMethodStringRetrofit(),
					RequestHelper.getRequestValuesMap(getRequestBundle("receiver_id")),
					new BasicResponseHandler(RequestMethods.NEWS_WINK));
			break;
		case R.id.other_profile_options_chat:
			if (UserStatusHelper.isOneToOneAllowed(getActivity())) {
				Intent startChat = new Intent(getActivity(), PrivateChatActivity.class);
				startChat.putExtra("threadType", 1);
				startChat.putExtra("receiverID", mUserProf.getUser().getUserId().toString());
				startChat.putExtra("receiverNickname", mNickname.getText());
				startActivity(startChat);
			} else {
				RTLToast.showRTLToast(getActivity(), getString(R.string.chat_notification_not_ready));
			}
			break;
		case R.id.other_profile_options_gift:
			Intent giftIntent = new Intent(getActivity(), GiftPresentActivity.class);
			giftIntent.putExtra("userIdGift", mUserProf.getUser().getUserId().toString());
			if(chatPageNr != null)
				giftIntent.putExtra("chatRoom", chatPageNr);
			giftIntent.putExtra("nickname", mUserProf.getUser().getNickName());
			giftIntent.putExtra("profileImgUrl", mUserProf.getPicture());
			startActivity(giftIntent);
			break;
		case R.id.other_profile_options_fav:
			// Both favourite and block are disabled while the request runs, and RESULT_OK tells
			// the calling activity that the relationship may have changed.
			toggleFavOrBlockState(mUserProf.isFavoriteOfViewer(), RequestMethods.FAVORITES_CHECK);
			setFavButtonState(false);
			getActivity().setResult(Activity.RESULT_OK);
			break;
		case R.id.other_profile_options_block:
			toggleFavOrBlockState(mUserProf == null ?
					false : mUserProf.isBlockedByViewer(),
					RequestMethods.BLOCK_CHECK);
			setBlockButtonState(false);
			getActivity().setResult(Activity.RESULT_OK);
			break;
		case R.id.other_profile_options_report:
			startActivity(ReportActivity.getReportIntent(getActivity(), mNickname.getText().toString(), chatPageNr));
			break;
		case R.id.other_profile_options_leave_chatroom:
			// The thread id must have been supplied through setThreadId; otherwise the user only
			// gets an error toast.
			if(mThreadId!=null) {
				mRetrofitRequestInterface.startRequest(RequestMethods.PRIVATE_MESSAGE_CLOSE_THREAD.getMethodStringRetrofit(),
						RequestHelper.getRequestValuesMap(getChatEndBundle()),
						new BasicResponseHandler(RequestMethods.PRIVATE_MESSAGE_CLOSE_THREAD, true));
			} else {
				RTLToast.showRTLToast(getActivity(), "Es ist ein Fehler aufgetreten, bitte versuchen Sie es später noch einemal.");
			}
		default:
			break;
		}
	}
	
	/**
	 * Enables or disables both favourite and block; it differs from setFavButtonState only in
	 * which progress indicator it shows or hides.
	 */
	private void setBlockButtonState(boolean enabled) {
		if (getView() != null)
			getView().findViewById(R.id.other_profile_options_block_progress).setVisibility(
					enabled ? View.GONE : View.VISIBLE);
		
		mBlock.setEnabled(enabled);
		mFavorite.setEnabled(enabled);
	}
	
	private void setFavButtonState(boolean enabled) {
		if (getView() != null)
			getView().findViewById(R.id.other_profile_options_fav_progress).setVisibility(
					enabled ? View.GONE : View.VISIBLE);
		
		mBlock.setEnabled(enabled);
		mFavorite.setEnabled(enabled);
	}

	private HashMap<String, String> getChatEndBundle() {
		HashMap<String, String> requestMap = new HashMap<>();

		requestMap.put("user_id", RequestHelper.getUserId(getActivity()));

		requestMap.put("thread_id", mThreadId);

		return requestMap;
	}
	
	/**
	 * False disables the button and shows its progress view; true enables it and hides the
	 * progress as INVISIBLE, which keeps its layout space.
	 */
	private void changeViewStates(int button, int progress, boolean state) {
		if (getView() != null) {
			getView().findViewById(button).setEnabled(state);
			getView().findViewById(progress).setVisibility(
					state ? View.INVISIBLE : View.VISIBLE);
		}
	}
	
	/**
	 * Puts itself in place of the given callback, with id 0, so the base class's dialog reports
	 * back here first; the original callback and id are kept for forwarding afterwards.
	 */
	@Override
	protected synchronized void handleActionDialogInResult(MainResponse response,
														   RequestMethods method,
														   ActionDialog.IActionDialogFinishedCallback callback,
														   int callbackId) {
		Log.d(TAG, "handleActionDialogInResult called");
		mActionDialogCallback = callback;
		mActionDialogCallbackId = callbackId;
		
		mResponse = response;
		mRequestMethod = method;
		super.handleActionDialogInResult(response, method, this, 0);
	}
	
	@Override
	public void onActionDialogFinished(int id) {
		// The favourite cases also check the inner result before flipping the flag, but the button
		// states are restored either way. The block cases flip the flag as soon as the outer
		// response succeeds.
		if (mResponse.isSuccess()) {
			Log.d(TAG, "handleActionDialogInResult: success");
			switch (mRequestMethod) {
			case FAVORITES_CREATE:
				if (mResponse.getMainResult().getResultObjects().isSuccessful()) {
					showNickNameToast(R.string.action_dialog_fav_add_success);
					mUserProf.setIsFavoriteOfViewer(1);
				}
				setFavButtonState(true);
				break;
			case FAVORITES_DELETE:
				if (mResponse.getMainResult().getResultObjects().isSuccessful()) {
					showNickNameToast(R.string.action_dialog_fav_remove_success);
					mUserProf.setIsFavoriteOfViewer(0);
				}
				setFavButtonState(true);
				break;
			case BLOCK_CREATE:
				showNickNameToast(R.string.action_dialog_block_add_success);
				mUserProf.setIsBlockedByViewer(1);
				setBlockButtonState(true);
				break;
			case BLOCK_DELETE:
				showNickNameToast(R.string.action_dialog_block_remove_success);
				mUserProf.setIsBlockedByViewer(0);
				setBlockButtonState(true);
				break;
			case NEWS_WINK:
				changeViewStates(R.id.other_profile_options_wink, R.id.other_profile_options_wink_progress, true);
				
				RTLToast.showRTLToast(getActivity(),
						"Sie haben " + mNickname.getText() + " angezwinkert.");
				
				// A wink updates the stored balance from the response, so a successful wink
				// response must carry a balance.
				UserStatusHelper.setCurrentBalance(getActivity(),
						mResponse.getBalance().intValue());
				break;
			case PRIVATE_MESSAGE_CLOSE_THREAD:
				getActivity().finish();
			default:
				break;
			}
			// Redraws nickname, labels and enabled states from the profile as just updated.
			setCompleteUserObject(mUserProf);
		}
		else {
			// Any failure re-enables wink, favourite and block together, because this path
			// does not check which request failed.
			changeViewStates(R.id.other_profile_options_wink, R.id.other_profile_options_wink_progress, true);
			
			RTLToast.showRTLToast(getActivity(), mResponse.getErrorMessage());
			setBlockButtonState(true);
			setFavButtonState(true);
		}
		
		// Forwarding happens on both success and failure, after this fragment's own handling.
		if (mActionDialogCallback != null)
			mActionDialogCallback.onActionDialogFinished(mActionDialogCallbackId);
	}
}
