/*
 * Shows one private chat thread, polls the server for its messages, and sends new messages,
 * starting the thread first when no thread id exists yet. Sends from onClick and polls from
 * refreshChatList go out through mRetrofitRequestInterface. handleActionDialogInResult stores each
 * result in shared fields, and onActionDialogFinished reads them to update the list, the input,
 * the balance and the right drawer's options fragment. onActionDialogFinished also schedules the
 * next poll through mHandler, while the fragment is resumed. The "threadType" argument selects the
 * mode: 2 is an existing thread, and 1 becomes 2 after the first successful poll.
 */
package de.seltato.meinchatportal.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.seltato.meinchatportal.MainActivity;
import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.adapter.PrivateMsgAdaper;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.dialogfragments.ActionDialog;
import de.seltato.meinchatportal.helper.KeyboardHelper;
import de.seltato.meinchatportal.helper.PriceListHelper;
import de.seltato.meinchatportal.helper.RTLToast;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.helper.UserStatusHelper;
import de.seltato.meinchatportal.json.ChatPartner;
import de.seltato.meinchatportal.json.CompleteUserProfile;
import de.seltato.meinchatportal.json.MainResponse;
import de.seltato.meinchatportal.json.MsgThreads;

import java.util.Collections;
import java.util.HashMap;

public class PrivateChatFragment extends BaseFragment implements TextWatcher, View.OnClickListener, ActionDialog.IActionDialogFinishedCallback {
    private static final String TAG = PrivateChatFragment.class.getSimpleName();
    private ListView mList;
    private TextView mHeaderText;
    private TextView mCharactersLeftText;
    private TextView mCostOfMessage;
    private EditText mMsgEditText;
    private Button mSendButton;
    private ChatPartner mPartner;
    /**
     * Null while the chat has not been created; set from the arguments for an existing thread or
     * from the START_CHAT response, and used by onClick to choose between starting a chat and
     * writing into it.
     */
    private String mThreadId;
    private String mReceiverNickname;
    /**
     * Options fragment in the right drawer; it is given the thread id and the partner profile once
     * they are known.
     */
    private OtherProfileOptionsFragment mFrag;

    private Handler mHandler = new Handler();
    // Polls the message list while the view exists
    private Runnable mRequestThread = new Runnable() {
        @Override
        public void run() {
            if (getView() != null) {
                refreshChatList();
            }
        }
    };

    /**
     * mFrag is set directly and is not kept in the arguments; an instance recreated by the system
     * takes it from the right drawer in onCreate.
     */
    public static PrivateChatFragment getNewInstance(Bundle args, OtherProfileOptionsFragment frag) {
        PrivateChatFragment result = new PrivateChatFragment();
        result.setArguments(args);
        result.mFrag = frag;

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and can lock or unlock the right drawer.
        setHasOptionsMenu(true);

        if (mFrag == null) {
            // Recreated by the system: the right drawer's options fragment was restored with it
            mFrag = (OtherProfileOptionsFragment) getFragmentManager().findFragmentById(R.id.frameLayoutRightMenu);
        }

        // Type 2 carries the thread id and a parcelled thread for the nickname; any other type
        // only carries the nickname of the receiver, and mThreadId stays null.
        if (getArguments().getInt("threadType") == 2) {
            mThreadId = getArguments().getString("threadId");
            mFrag.setThreadId(mThreadId);
            MsgThreads thread = getArguments().getParcelable("threadObject");

            if (thread != null) {
                mReceiverNickname = thread.getPartner().getNickname(getResources());
            }
        } else {
            mReceiverNickname = getArguments().getString("receiverNickname");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is rebuilt each time: while mPartner is null the right drawer is locked and no
        // drawer item is shown; supportInvalidateOptionsMenu after the partner arrives unlocks it.
        menu.clear();

        if (mActivityCallback != null) {
            Log.d(TAG, "onCreateOptionsMenu: locking = " + (mPartner == null));
            mActivityCallback.lockRightMenuDrawer(mPartner == null);
        }

        if (mPartner != null) {
            inflater.inflate(R.menu.menu_right_drawer, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes to the main activity with the private chat list selected, and this
                // activity is finished so back does not return here.
                startActivity(MainActivity.upNavigation(getActivity(), R.id.listPrivateChat));
                getActivity().finish();
                result = true;
                break;
            case R.id.menuShowRightDrawer:
                if (mActivityCallback != null) {
                    mActivityCallback.toggleRightMenu();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_private_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mList = (ListView) view.findViewById(R.id.listPrivateChat);
        mList.setStackFromBottom(true);
        mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        mCharactersLeftText = (TextView) view.findViewById(R.id.textCharactersLeft);
        // 113 is the character limit that afterTextChanged also counts down from.
        mCharactersLeftText.setText(getResources().getString(R.string.charactersLeft, 113));

        mCostOfMessage = (TextView) view.findViewById(R.id.txtPricePrivateMsg);
        // Shows zero points until text is typed; afterTextChanged then shows the real price.
        mCostOfMessage.setText(getResources().getQuantityString(R.plurals.plurPoints, 0, 0));

        mMsgEditText = (EditText) view.findViewById(R.id.inputMsg);
        mMsgEditText.addTextChangedListener(this);

        mSendButton = (Button) view.findViewById(R.id.inputBtn);
        mSendButton.setOnClickListener(this);

        mHeaderText = (TextView) view.findViewById(R.id.headerPrivChat);
        String headerText = mHeaderText.getText().toString();

        // With header text H and nickname N the header becomes "H mit N"; if N contains the
        // no-nickname placeholder string, it becomes "H N" instead.
        if (!mReceiverNickname.contains(getString(R.string.start_pm_without_nickname))) {
            headerText += " mit ";
        } else {
            headerText += " ";
        }

        headerText += mReceiverNickname;
        mHeaderText.setText(headerText);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only existing threads can be polled at once; a new thread has no id until START_CHAT
        // succeeds.
        if (getArguments().getInt("threadType") == 2) {
            refreshChatList();
        }
    }

    /**
     * Disables sending once the partner is known to be deleted; it is called after mPartner is
     * first set.
     */
    private void handleDeletedUser() {
        if (mPartner != null && mPartner.isDeleted()) {
            mSendButton.setEnabled(false);

            mMsgEditText.setEnabled(false);
        }
    }

    private void refreshChatList() {
        HashMap<String, String> requestMap = new HashMap<>();
        requestMap.put("user_id", RequestHelper.getUserId(getActivity()));
        requestMap.put("thread_id", mThreadId);

        // With no adapter yet, or for a new thread, the full history is requested; otherwise
        // "last_read" asks only for messages after the last read one, which onActionDialogFinished
        // appends.
        if (mList.getAdapter() == null || getArguments().getInt("threadType") == 1) {
            requestMap.put("status", "history");
        } else {
            requestMap.put("status", "last_read");
        }

        mRetrofitRequestInterface.startRequest(RequestConstants.RequestMethods.PRIVATE_MESSAGE_GET_MESSAGES.getMethodStringRetrofit(),
                                               RequestHelper.getRequestValuesMap(requestMap),
                                               new BasicResponseHandler(
                                                       RequestConstants.RequestMethods.PRIVATE_MESSAGE_GET_MESSAGES));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.inputBtn:
                // Empty input sends nothing; the button stays disabled until
                // onActionDialogFinished handles the response, so a second tap cannot send twice.
                if (mMsgEditText.getText().toString().length() > 0) {
                    mSendButton.setEnabled(false);

                    // Without a thread id the first message creates the thread; its response
                    // supplies the id for later WRITE requests and polls.
                    if (mThreadId == null) {
                        mRetrofitRequestInterface.startRequest(RequestConstants.RequestMethods.PRIVATE_MESSAGE_START_CHAT.getMethodStringRetrofit(),
                                                               RequestHelper.getRequestValuesMap(getNewThreadBundle()),
                                                               new BasicResponseHandler(
                                                                       RequestConstants.RequestMethods.PRIVATE_MESSAGE_START_CHAT));
                    } else {
                        mRetrofitRequestInterface.startRequest(RequestConstants.RequestMethods.PRIVATE_MESSAGE_WRITE.getMethodStringRetrofit(),
                                                               RequestHelper.getRequestValuesMap(getNewMsgBundle()),
                                                               new BasicResponseHandler(
                                                                       RequestConstants.RequestMethods.PRIVATE_MESSAGE_WRITE));
                    }

                    KeyboardHelper.hideKeyboard(getActivity());
                }
                break;
            default:
                break;
        }
    }

    private HashMap<String, String> getNewThreadBundle() {
        HashMap<String, String> map = new HashMap<>();
        map.put("user_id", RequestHelper.getUserId(getActivity()));

        // The receiver id is used when present; otherwise the server gets the nickname.
        if (getArguments().getString("receiverID") != null) {
            map.put("receiver_id", getArguments().getString("receiverID"));
        } else {
            map.put("receiver_nickname", getArguments().getString("receiverNickname"));
        }

        map.put("message", mMsgEditText.getText().toString());

        return map;
    }

    private HashMap<String, String> getNewMsgBundle() {
        HashMap<String, String> map = new HashMap<>();
        map.put("user_id", RequestHelper.getUserId(getActivity()));
        map.put("thread_id", mThreadId);
        map.put("message", mMsgEditText.getText().toString());

        return map;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Example: 13 typed characters show 113 - 13 = 100 left; past 113 the number goes
        // negative, because the count is not capped.
        mCharactersLeftText.setText(getResources().getString(R.string.charactersLeft,
                                                             (113 - s.length())));

        int cost = PriceListHelper.getCost("user_action_private_message_write", getContext());

        // A negative price from PriceListHelper is shown as an unknown cost instead of a number.
        if (cost < 0) {
            mCostOfMessage.setText("Kosten: -");
        } else {
            // An empty input costs nothing, so zero is shown whatever the price is.
            if (s.length() < 1) {
                cost = 0;
            }

            mCostOfMessage.setText(getResources().getQuantityString(R.plurals.plurPoints, cost, cost));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the polling chain; onActionDialogFinished posts no next poll while paused.
        mHandler.removeCallbacks(mRequestThread);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mHandler == null) {
            mHandler = new Handler();
        }

        // A new thread (type 1) has no id to poll until the chat is created. Polling starts with
        // the first response after that, and again here on each resume.
        if (mThreadId != null) {
            mHandler.post(mRequestThread);
        }
    }

    /**
     * Set by handleActionDialogInResult and read in onActionDialogFinished; only the values of the
     * latest call are kept, so a later result replaces an earlier one.
     */
    private ActionDialog.IActionDialogFinishedCallback mActionDialogCallback;
    private int mActionDialogCallbackId;
    private RequestConstants.RequestMethods mRequestMethod;
    private MainResponse mResponse;

    /**
     * Keeps the caller's callback and id and passes this fragment to super with id 0, so
     * onActionDialogFinished, when called, handles the stored response first and then forwards to
     * the kept callback with its id.
     */
    @Override
    protected synchronized void handleActionDialogInResult(MainResponse response,
                                                           RequestConstants.RequestMethods requestMethod,
                                                           ActionDialog.IActionDialogFinishedCallback actionDialogFinishedCallback,
                                                           int callbackId) {
        Log.d(TAG, "handleActionDialogInResult called");

        mActionDialogCallback = actionDialogFinishedCallback;
        mActionDialogCallbackId = callbackId;
        mResponse = response;
        mRequestMethod = requestMethod;

        super.handleActionDialogInResult(response, requestMethod, this, 0);
    }

    @Override
    public void onActionDialogFinished(int id) {
        // Success is handled per request; of the failures, only those of sends are reported, so a
        // failed poll stays silent.
        if (mResponse.isSuccess()) {
            switch (mRequestMethod) {
                case PRIVATE_MESSAGE_START_CHAT:
                    mMsgEditText.setText(null);

                    mSendButton.setEnabled(true);

                    // From now on sends use WRITE and polls can run for this thread.
                    mThreadId = mResponse.getSinglePrivateMsg().getThread().getThreadId().toString();

                    // The partner is taken only once; a later START_CHAT or poll does not replace
                    // it.
                    if (mPartner == null) {
                        mPartner = mResponse.getSinglePrivateMsg().getChatPartner();
                    }

                    mFrag.setThreadId(mThreadId);
                    if (mPartner != null) {
                        mFrag.setCompleteUserObject(new CompleteUserProfile(mPartner, getResources()));
                    }

                    // Rebuilds the menu so the right drawer is unlocked now that a partner may
                    // exist.
                    getActivity().supportInvalidateOptionsMenu();

                    handleDeletedUser();

                    UserStatusHelper.setCurrentBalance(getActivity(), mResponse.getBalance().intValue());

                    // The list starts with the sent message only; the first poll of a type 1
                    // thread then replaces it with the full history.
                    mList.setAdapter(new PrivateMsgAdaper(getActivity(),
                                                          Collections.singletonList(mResponse.getSinglePrivateMsg()), null));
                    break;
                case PRIVATE_MESSAGE_GET_MESSAGES:
                    if (mPartner == null) {
                        mPartner = mResponse.getChatPartner();
                        getActivity().supportInvalidateOptionsMenu();
                        if (mPartner != null) {
                            mFrag.setCompleteUserObject(new CompleteUserProfile(mPartner, getResources()));
                        }

                        handleDeletedUser();
                    }

                    // First poll of a new thread: the single-message adapter from START_CHAT is
                    // dropped, and the type becomes 2 so that later polls ask for "last_read" once
                    // an adapter exists.
                    if (getArguments().getInt("threadType") == 1) {
                        mList.setAdapter(null);

                        getArguments().putInt("threadType", 2);
                    }

                    // If the history is empty the adapter stays null, so the next poll asks for
                    // the history again.
                    if (!mResponse.getPrivateMsgs().isEmpty()) {
                        if (mList.getAdapter() == null) {
                            mList.setAdapter(new PrivateMsgAdaper(getActivity(), mResponse.getPrivateMsgs(),
                                                                  mPartner));
                        } else {
                            ((PrivateMsgAdaper) mList.getAdapter()).addData(mResponse.getPrivateMsgs());
                        }
                    }
                    break;
                case PRIVATE_MESSAGE_WRITE:
                    mMsgEditText.setText(null);

                    mSendButton.setEnabled(true);

                    // Adds the sent message to the existing list, or creates the list if no poll
                    // has filled it yet.
                    if (mList.getAdapter() == null) {
                        mList.setAdapter(new PrivateMsgAdaper(getActivity(),
                                                              Collections.singletonList(mResponse.getSinglePrivateMsg()), mPartner));
                    } else {
                        ((PrivateMsgAdaper) mList.getAdapter()).addToData(mResponse.getSinglePrivateMsg());
                    }

                    UserStatusHelper.setCurrentBalance(getActivity(), mResponse.getBalance().intValue());

                    // Posted so the scroll runs after the list has taken the new item into its
                    // count.
                    mList.post(new Runnable() {
                        @Override
                        public void run() {
                            mList.smoothScrollToPosition(mList.getCount() - 1);
                        }
                    });
                    break;
                default:
                    break;
            }
        } else if (mRequestMethod != RequestConstants.RequestMethods.PRIVATE_MESSAGE_GET_MESSAGES) {
            handleErrors(mResponse);
            RTLToast.showRTLToast(getActivity(), mResponse.getErrorMessage());

            mSendButton.setEnabled(true);
        }

        // Schedule the next poll after the delay given by the server: one chain, none while paused
        mHandler.removeCallbacks(mRequestThread);
        if (isResumed()) {
            mHandler.postDelayed(mRequestThread, mResponse.getDuration());
        }

        // Called last, after the poll has been scheduled.
        if (mActionDialogCallback != null) {
            mActionDialogCallback.onActionDialogFinished(mActionDialogCallbackId);
        }
    }
}
