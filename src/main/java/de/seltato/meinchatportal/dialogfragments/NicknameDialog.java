/*
 * Changes the user's nickname in two server steps. USER_VALIDATE_NICKNAME checks the entered name,
 * and only when that succeeds is USER_CHANGE_NICKNAME sent to save it. Both results pass through
 * handleActionDialogInResult, which stores response and method and routes the base class's action
 * dialog back to onActionDialogFinished. That method picks the next step by the stored method,
 * then forwards to the caller's callback. A failed validation shows the server's suggestion in a
 * container whose button copies it into the field, and the container is hidden before any new
 * request.
 */
package de.seltato.meinchatportal.dialogfragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.helper.RTLToast;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.interfaces.IAccountSettings;
import de.seltato.meinchatportal.json.MainResponse;

import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NicknameDialog#showDialog} factory method to
 * create an instance of this fragment.
 * <p>
 */
public final class NicknameDialog extends ACoreAccountDialogFragment implements ActionDialog.IActionDialogFinishedCallback {

    /**
     * Constant for logging
     */
    private static final String TAG = NicknameDialog.class.getSimpleName();

    //Fields
    private EditText                                            mNickName;
    /**
     * The latest result and its method. onActionDialogFinished switches on mRequestMethod, so it
     * relies on handleActionDialogInResult having run first.
     */
    private MainResponse                                        mResponse;
    private RequestConstants.RequestMethods                     mRequestMethod;
    private ActionDialog.IActionDialogFinishedCallback          mActionDialogCallback;
    private int                                                 mActionDialogCallbackId;

    // Views
    private View                                                mSuggestionContainer;
    private TextView                                            mSuggestionTextView;

    /**
     * The nickname argument also serves as the reference for spotting an unchanged entry in
     * onClick. The fragment is added to R.id.container_account and to the back stack under the tag
     * nick.
     */
    public static void showDialog(FragmentManager fm,
                                  String dialogType,
                                  String nickname,
                                  IAccountSettings listener) {
        NicknameDialog dialog = new NicknameDialog();
        dialog.mCallback = listener;

        Bundle arg = new Bundle();
        arg.putString("keyDialog", dialogType);
        arg.putString("keyNickname", nickname);
        dialog.setArguments(arg);

        //Show the dialog
        fm
                .beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .add(R.id.container_account, dialog, "nick")
                .addToBackStack("nick")
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_nickname_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mNickName = (EditText) view.findViewById(R.id.nickname_old);
        mNickName.setText(getArguments().getString("keyNickname"));
        // Places the cursor after the prefilled nickname.
        mNickName.setSelection(getArguments().getString("keyNickname").length());

        mSuggestionContainer = view.findViewById(R.id.nicknameSuggestionContainer);
        mSuggestionTextView = (TextView) view.findViewById(R.id.nicknameSuggestionTextView);
    }

    @Override
    protected void handlePreRequestActions(RequestConstants.RequestMethods method) {
        // Runs before each request, so a suggestion from an earlier validation disappears once a
        // new check or save starts.
        super.handlePreRequestActions(method);

        if (mSuggestionContainer.getVisibility() != View.GONE) {
            mSuggestionContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the text from the nickNameAlreadyExists string. A fresh listener holding this
     * suggestion is registered on the take-suggestion button, replacing the one from any earlier
     * suggestion.
     */
    private void handleNicknameSuggestion(String nicknameSuggestion) {
        mSuggestionTextView.setText(getResources().getString(R.string.nickNameAlreadyExists, nicknameSuggestion));
        mSuggestionContainer.setVisibility(View.VISIBLE);

        getView().findViewById(R.id.btnTakeNicknameSuggestion).setOnClickListener(new SuggestionOnClickListener(nicknameSuggestion));
    }

    /**
     * Sends the user id and the field text as USER_CHANGE_NICKNAME. It is reached only after a
     * successful validation, but reads the field text again at this point.
     */
    private void startSaving() {
        //Start start the request for changing the nick name
        HashMap<String, String> reqMap = new HashMap<>();
        reqMap.put("user_id", RequestHelper.getUserId(getActivity()));
        reqMap.put("nickname", mNickName.getText().toString());

        mRetrofitRequestInterface.startRequest(
                RequestConstants.RequestMethods.USER_CHANGE_NICKNAME.getMethodStringRetrofit(),
                RequestHelper.getRequestValuesMap(reqMap),
                new BasicResponseHandler(RequestConstants.RequestMethods.USER_CHANGE_NICKNAME)
        );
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
                //check the entered value
                if (mNickName.getText().toString().length() > 0) {
                    if (mNickName.getText().toString().equals(getArguments().getString("keyNickname")))
                        getFragmentManager().popBackStack();
                    else
                        checkNickName();
                } else {
                    RTLToast.showRTLToast(getActivity(), getString(R.string.alertNickName));
                }
                break;
            default:break;
        }
    }

    /**
     * Validation sends only the nickname, without the user id that the save request adds.
     */
    private void checkNickName() {
        // ----- Check, if the nickname is already in use -----
        HashMap<String, String> reqMap = new HashMap<>();
        reqMap.put("nickname", mNickName.getText().toString());

        mRetrofitRequestInterface.startRequest(
                RequestConstants.RequestMethods.USER_VALIDATE_NICKNAME.getMethodStringRetrofit(),
                RequestHelper.getRequestValuesMap(reqMap),
                new BasicResponseHandler(RequestConstants.RequestMethods.USER_VALIDATE_NICKNAME)
        );
    }

    @Override
    protected synchronized void handleActionDialogInResult(MainResponse response, final RequestConstants.RequestMethods method, ActionDialog.IActionDialogFinishedCallback callback, int callbackId) {
        // Keeps the caller's callback and id along with the result. The base class is then told to
        // notify this fragment with id 0, so onActionDialogFinished can decide the next step
        // before the caller hears anything.
        mActionDialogCallback = callback;
        mActionDialogCallbackId = callbackId;
        mRequestMethod = method;
        mResponse = response;
        super.handleActionDialogInResult(response, method, this, 0);
    }

    /**
     * A validation success starts the save, and a validation failure shows the suggestion. A
     * successful save shows the alertNickNameAllowed toast and calls onDialogDismiss on the
     * listener. A failed response shows its error message. The caller's callback is forwarded in
     * every branch, including right after startSaving has begun the second request.
     */
    @Override
    public void onActionDialogFinished(int id) {
        //Success?
        if (mResponse.isSuccess()) {
            //What kind of request was started
            switch (mRequestMethod) {
                case USER_VALIDATE_NICKNAME:
                    //Check, if the nickname was validated and can be saved
                    if (mResponse.getMainResult().getResultObjects().isSuccessful()) {
                        //Start the saving process
                        startSaving();
                    } else {
                        //Show the suggestion by the server
                        handleNicknameSuggestion(mResponse.getMainResult().getResultObjects().getNicknameSuggestion());
                    }
                    break;
                case USER_CHANGE_NICKNAME:
                    //Check, if the nickname was validated and saved
                    if (mResponse.getMainResult().getResultObjects().isSuccessful()) {
                        RTLToast.showRTLToast(getActivity(), getString(R.string.alertNickNameAllowed));

                        if (mCallback != null) {
                            mCallback.onDialogDismiss(mDialogType);
                        }
                    }
                    break;
                default:
                    Log.w(TAG, "onActionDialogFinished: No handling for request method " + mRequestMethod.getMethodString());
                    break;
            }
        } else {
            RTLToast.showRTLToast(getActivity(), mResponse.getErrorMessage());
        }

        if (mActionDialogCallback != null) {
            mActionDialogCallback.onActionDialogFinished(mActionDialogCallbackId);
        }
    }

    /**
     * Created per suggestion by handleNicknameSuggestion. A click hides the suggestion box and
     * puts the suggested name in the field with the cursor at its end. No request is started, so
     * the user presses done again to validate it.
     */
    private class SuggestionOnClickListener implements View.OnClickListener {

        //Fields
        private final String mSuggestion;

        private SuggestionOnClickListener(String suggestion) {
            mSuggestion = suggestion;
        }

        @Override
        public void onClick(View v) {
            mSuggestionContainer.setVisibility(View.GONE);
            mNickName.setText(mSuggestion);
            mNickName.setSelection(mSuggestion.length());
        }
    }
}
