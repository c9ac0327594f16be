/*
 * Shows one chat page: it picks a room, polls the server for the room's messages, and lets the
 * user write, price and send a message. The room comes from the fragment arguments, then from the
 * last saved room, then from a fallback chosen by chat type. onResume and repeatRequest post
 * mRequestThread to fetch messages. Each response goes through handleActionDialogInResult, which
 * stores it in mResponse and mRequestMethod and registers this fragment as the finishing callback.
 * onActionDialogFinished then updates the list or the send state and schedules the next poll.
 * Typing updates the shown price and the remaining characters, and a listener on the user's
 * preferences file enables or disables the number button.
 */
package de.seltato.meinchatportal.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jakewharton.retrofit.Ok3Client;

import de.seltato.meinchatportal.BaseApplication;
import de.seltato.meinchatportal.LoginActivity;
import de.seltato.meinchatportal.OtherProfileActivity;
import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.RegisterActivity;
import de.seltato.meinchatportal.adapter.ChatPageMessagesAdapter;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.dialogfragments.ActionDialog;
import de.seltato.meinchatportal.dialogfragments.AlertDialogFragment;
import de.seltato.meinchatportal.helper.AnalyticsHelper;
import de.seltato.meinchatportal.helper.KeyboardHelper;
import de.seltato.meinchatportal.helper.PriceListHelper;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.helper.UserStatusHelper;
import de.seltato.meinchatportal.interfaces.RetrofitRequestInterface;
import de.seltato.meinchatportal.json.MainResponse;
import de.seltato.meinchatportal.json.PaymentPackage;

import java.util.HashMap;
import java.util.Locale;

import okhttp3.OkHttpClient;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * handles chatpages of chatportal.
 */


public class SingleChatPageFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener, TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, ActionDialog.IActionDialogFinishedCallback {

    private static final String TAG = SingleChatPageFragment.class.getSimpleName();

    /**
     * Carries the polling Runnable on the thread that created the fragment. Code that reposts it
     * removes pending copies first, so at most one poll waits in the queue.
     */
    private final Handler mHandler = new Handler();
    private ListView mList;
    /**
     * Zero means no room is chosen yet; onCreate resolves it from the arguments, the saved last
     * room or a fallback.
     */
    private int mChatRoomNr;
    /**
     * Used only to pick the fallback room when no room number is known: 0 picks one room, any
     * other value picks the other.
     */
    private int mChatType;
    private TextView mTxtPage;
    private TextView mHeaderText;
    private EditText mTextInput;
    private TextView mCharactersLeftText;
    private ImageButton mColorButton;
    private ImageButton mTelButton;
    private TextView mCostOfMessage;
    private ChatPageMessagesAdapter mAdapter;
    private Button mSendButton;
    private RetrofitRequestInterface mGetChatMessagesRetrofitRequestInterface;
    /**
     * A separate adapter used only for polling messages; its OkHttp client retries on connection
     * failure. Sending uses mRetrofitRequestInterface from the base class instead. The interface
     * for this adapter is created in onCreate.
     */
    private RestAdapter mGetChatMessagesRestAdapter = new RestAdapter.Builder()
                .setLogLevel(LOG_LEVEL)
                .setEndpoint(RequestHelper.getApiEndpoint("https://backend.example/api/query/json/"))
                .setConverter(new GsonConverter(new Gson()))
                .setClient(new Ok3Client(new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .build()))
                .build();
    /**
     * Kept only when neither the arguments nor the stored values set a name; arguments.getString
     * can replace it with null, which setHeaderText shows as an empty header.
     */
    private String mChatName = "Unbekannt";
    /**
     * When true, the header hides the page number; onCreate sets it from the room number and
     * setNewChatPage takes it from the caller.
     */
    private boolean mDigitalOnly;
    /**
     * Set when the fragment was created with arguments, and consumed once by onCreateOptionsMenu.
     */
    private boolean mOpenRightMenuAtStart = false;
    /**
     * These four fields carry state from handleActionDialogInResult to onActionDialogFinished.
     * They hold only the latest response and the callback the caller supplied.
     */
    private ActionDialog.IActionDialogFinishedCallback mActionDialogCallback;
    private int mActionDialogCallbackId;
    private MainResponse mResponse;
    private RequestConstants.RequestMethods mRequestMethod;


    /**
     * Use this method to create new Instances of SingleChatPageFragment. Pass all needed
     * Parameters in a Bundle to store the instance>-state if its rotated.
     *
     * @param args Arguments as Bundle
     * @return the new fragment
     */
    public static SingleChatPageFragment getNewInstance(Bundle args) {
        SingleChatPageFragment fragment = new SingleChatPageFragment();
        // onCreate reads the keys "chatNr", "chatName" and "chatType" from these arguments.
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in the field initializer because only the adapter exists at
        // construction time.
        mGetChatMessagesRetrofitRequestInterface = mGetChatMessagesRestAdapter.create(RetrofitRequestInterface.class);
        setHasOptionsMenu(true);
        Bundle arguments = getArguments();
        // A room passed in the arguments is saved as the last room and also asks for the right
        // menu to open. A missing "chatNr" reads as 0 and falls through to the stored room.
        if (arguments != null) {
            mChatRoomNr = arguments.getInt("chatNr", 0);
            mChatName = arguments.getString("chatName");
            mChatType = arguments.getInt("chatType", 0);
            ChatPagesFragment.saveChatRoomNr(mChatRoomNr, mChatName, mChatType, getActivity());
            mOpenRightMenuAtStart = true;
        }
        if (mChatRoomNr == 0) {
            // Restores the last room saved by ChatPagesFragment when nothing usable came in the
            // arguments.
            mChatRoomNr = ChatPagesFragment.getLastChatRoomNr(getContext());
            mChatName = ChatPagesFragment.getLastChatRoomTitle(getContext());
            mChatType = ChatPagesFragment.getLastChatRoomType(getContext());
        }
        if (mChatRoomNr == 0) {
            // Still no room: type 0 falls back to room 942 and any other type to 944. The choice
            // is saved so the next start restores it.
            if (mChatType == 0) {
                mChatRoomNr = 942;
                mChatName = "Partnersuche";
            } else {
                mChatRoomNr = 944;
                mChatName = "Online-Dating";
            }
            ChatPagesFragment.saveChatRoomNr(mChatRoomNr, mChatName, mChatType, getActivity());
        }
        // Room numbers above 900 count as digital only, so 942 hides the page number while a room
        // such as 850 would show it in the header.
        mDigitalOnly = mChatRoomNr > 900;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps entries from the activity or other fragments from appearing next to
        // this page's menu.
        menu.clear();
        inflater.inflate(R.menu.chatpage_menu, menu);
        if (mOpenRightMenuAtStart) {
            // Opens the right menu once by sending the first menu item through the normal
            // selection path. The flag is reset so that later menu rebuilds do not open it again.
            onOptionsItemSelected(menu.getItem(0));
            mOpenRightMenuAtStart = false;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.actionOpenRightMenu:
                if (mActivityCallback != null) {
                    mActivityCallback.toggleRightMenu();
                }
                // The event counts as handled even when no activity callback is attached, so it
                // does not fall through to the default handling.
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_chatpage, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mList = (ListView) view.findViewById(R.id.lvChatMessages);
        // Stacking from the bottom keeps the newest messages at the bottom of the list, next to
        // the input field.
        mList.setStackFromBottom(true);
        mList.setOnItemClickListener(this);
        // The progress view stays visible while the list has no adapter, that is, until the first
        // successful poll builds one.
        mList.setEmptyView(view.findViewById(android.R.id.progress));
        mList.setAdapter(null);
        mHeaderText = (TextView) view.findViewById(R.id.txtHead);
        mTxtPage = (TextView) view.findViewById(R.id.txtPage);
        setHeaderText();
        mTextInput = (EditText) view.findViewById(R.id.txtNachricht);
        mTextInput.addTextChangedListener(this);
        mCharactersLeftText = (TextView) view.findViewById(R.id.txtCharactersLeft);
        // The counter starts at the full 160-character limit that onTextChanged also uses.
        mCharactersLeftText.setText(getResources().getString(R.string.fragment_chatpage_message_characters_left, 160));
        mCostOfMessage = (TextView) view.findViewById(R.id.txtMessagePrice);
        // The price shows zero until the first text change recalculates it.
        mCostOfMessage.setText(getResources().getQuantityString(R.plurals.message_costs,0,0));
        mColorButton = (ImageButton) view.findViewById(R.id.imgBtnColor);
        mColorButton.setOnClickListener(this);
        mTelButton = (ImageButton) view.findViewById(R.id.imgBtnNumber);
        mTelButton.setOnClickListener(this);
        // The number button starts enabled or disabled from the stored dummy-number flag;
        // onSharedPreferenceChanged keeps it current later.
        reactToDummyMSISDN();
        mSendButton = (Button) view.findViewById(R.id.btnNachricht);
        mSendButton.setOnClickListener(this);
        // Guests without a stored user id get the login and register panel, which onClick handles.
        if (RequestHelper.getUserId(getActivity()) == null) {
            view.findViewById(R.id.llChatpageLoginPanel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btnChatpageLogin).setOnClickListener(this);
            view.findViewById(R.id.btnChatpageRegister).setOnClickListener(this);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Tracks the screen and posts an immediate fetch; onActionDialogFinished schedules each
        // later poll.
        if (mChatRoomNr != 0) {
            AnalyticsHelper.trackScreen(BaseApplication.getTrackerInstance(getActivity()), "Chat"+mChatRoomNr);
            mHandler.post(mRequestThread);
        }
    }


    @Override
    protected void repeatRequest() {
        // Restarts the poll chain by posting one immediate fetch.
        mHandler.post(mRequestThread);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops a pending poll. A response already on its way posts no next one while paused.
        mHandler.removeCallbacks(mRequestThread);
    }


    protected Runnable mRequestThread = new Runnable() {
        @Override
        public void run() {
            HashMap<String,String> requestMap = new HashMap<>();
            requestMap.put("page_number",String.valueOf(mChatRoomNr));
            // Guests are sent with user id "0" when the stored id is null or empty.
            requestMap.put("user_id", TextUtils.isEmpty(RequestHelper.getUserId(getContext())) ? "0" : RequestHelper.getUserId(getContext()));
            // Without a view no request is made, so no response arrives and no next poll is
            // scheduled. The chain stays stopped until onResume, repeatRequest or setNewChatPage
            // posts it again.
            if (getView() != null) {
                mGetChatMessagesRetrofitRequestInterface.startRequest(RequestConstants.RequestMethods.CHAT_MESSAGE_GET_CHAT_MESSAGES.getMethodStringRetrofit(), RequestHelper.getRequestValuesMap(requestMap), new BasicResponseHandler(RequestConstants.RequestMethods.CHAT_MESSAGE_GET_CHAT_MESSAGES));
            }
        }
    };


    @Override
    public void afterTextChanged(Editable s) {

    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }


    /**
     * Recomputes the price label and the remaining-character counter on every edit. The cheapest
     * status and the highest cost among the plain, coloured and number actions apply. For example,
     * plain has status 2 and cost 1 while coloured has status 1 and cost 3, so a coloured message
     * gets status 1 and cost 3.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        final int maxMessageCharsAtWeb = 160;
        // The initial -1 status is always overwritten by the plain-message status from the price
        // list.
        int countCOMStatus = -1, countCOM = 0, countCOMColorStatus, countCOMTelStatus, countCOMColor, countCOMTel;
        String colorString = getResources().getString(R.string.fragment_chatpage_color_char);
        String telString = getResources().getString(R.string.fragment_chatpage_tel_char);

        Log.d(TAG, "onTextChanged: PriceList = "+PriceListHelper.print(getContext()));

        countCOMStatus = PriceListHelper.getCostStatus("user_action_message_write", getContext());
        countCOM = PriceListHelper.getCost("user_action_message_write",getContext());

        if (s.toString().contains(colorString)) {
            countCOMColorStatus = PriceListHelper.getCostStatus("user_action_message_coloured", getContext());
            countCOMColor = PriceListHelper.getCost("user_action_message_coloured",getContext());
            // A lower status number wins, and so does a higher cost, even when they come from
            // different actions.
            if (countCOMColorStatus < countCOMStatus) {
                countCOMStatus = countCOMColorStatus;
            }
            if (countCOMColor > countCOM) {
                countCOM = countCOMColor;
            }
        }
        if (s.toString().contains(telString)) {
            countCOMTelStatus = PriceListHelper.getCostStatus("user_action_message_tel", getContext());
            countCOMTel = PriceListHelper.getCost("user_action_message_tel",getContext());
            if (countCOMTelStatus < countCOMStatus) {
                countCOMStatus = countCOMTelStatus;
            }
            if (countCOMTel > countCOM) {
                countCOM = countCOMTel;
            }
        }

        // Empty text costs 0, but the status still picks the label, so status -1 keeps showing the
        // dash.
        if(s.length() == 0){
            countCOM = 0;
        }


        // -1 shows no price, 1 always shows the cost, 2 may waive it, and 3 shows zero. Any other
        // value leaves the previous label unchanged.
        switch (countCOMStatus){
            case -1:
                mCostOfMessage.setText("Kosten: -");
                break;
            case 1:
                mCostOfMessage.setText(getResources().getQuantityString(R.plurals.message_costs,countCOM,countCOM));
                break;
            case 2:
                // Free only for a Basic flatrate whose free balance covers the cost. With Basic
                // and a free balance of 5, a cost of 3 shows 0; with a free balance of 2 it shows
                // 3.
                if (UserStatusHelper.getFlatrate(getContext()) != PaymentPackage.FlatrateType.Basic || UserStatusHelper.getBalanceFreeAsNumber(getContext()) < countCOM) {
                    mCostOfMessage.setText(getResources().getQuantityString(R.plurals.message_costs, countCOM, countCOM));
                }else{
                    mCostOfMessage.setText(getResources().getQuantityString(R.plurals.message_costs, 0, 0));
                }
                break;
            case 3:
                mCostOfMessage.setText(getResources().getQuantityString(R.plurals.message_costs,0,0));
                break;
        }

        CharSequence telCharSequence = s;

        // the tel placeholder counts as a 14-digit number
        String messageRequestString;
        if (telCharSequence.toString().contains(telString)) {
            // replace swaps every occurrence, so each number placeholder of k characters changes
            // the count by 14 minus k. The result goes negative once the text is over the limit.
            telCharSequence = telCharSequence.toString().replace(telString, "12345678901234");
        }
        messageRequestString = telCharSequence.toString();
        int telCharLeft = maxMessageCharsAtWeb - messageRequestString.length();
        //set text to left characters
        mCharactersLeftText.setText(getResources().getString(R.string.fragment_chatpage_message_characters_left,telCharLeft));
    }


    /**
     * Switches to another room without recreating the fragment. It drops the adapter so the next
     * response builds a fresh one, cancels the pending poll, closes the room selector through the
     * left-menu toggle and fetches the new room at once.
     */
    public void setNewChatPage(int chatNumber, String chatName, boolean digitalOnly) {
        mList.setAdapter(null);
        mAdapter = null;
        mHandler.removeCallbacks(mRequestThread);
        mChatRoomNr = chatNumber;
        mChatName = chatName;
        mDigitalOnly = digitalOnly;
        setHeaderText();
        if (mActivityCallback != null) {
            mActivityCallback.toggleLeftMenu();
        }
        mHandler.post(mRequestThread);
        AnalyticsHelper.trackScreen(BaseApplication.getTrackerInstance(getActivity()), "Chat" + mChatRoomNr);
    }


    private void setHeaderText() {
        mHeaderText.setVisibility(View.VISIBLE);
        // Uppercases with the default locale; a null name shows an empty header.
        mHeaderText.setText(mChatName == null ? "" : mChatName.toUpperCase(Locale.getDefault()));
        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.YELLOW);
        if (mDigitalOnly) { // Only digital chatpage, no page number shown
            mTxtPage.setVisibility(View.INVISIBLE);
        } else {
            mTxtPage.setVisibility(View.VISIBLE);
            String roomPreText = getString(R.string.fragment_chatpage_header_subtitle_text);
            SpannableStringBuilder spanString = new SpannableStringBuilder();
            spanString.append(roomPreText).append(" ").append(String.valueOf(mChatRoomNr));
            // Colours only the trailing room-number digits yellow; for room 123 the last three
            // characters of the header line are yellow.
            spanString.setSpan(fcs,spanString.length()-String.valueOf(mChatRoomNr).length(),spanString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            mTxtPage.setText(spanString);
        }
    }


    @Override
    public void onClick(View v) {
        String stringToInsert;
        // The length is taken before any insertion and is used in the limit checks below.
        int lengthOfWrittenText = mTextInput.getText().length();

        switch (v.getId()) {
            case R.id.btnChatpageLogin:
                startActivity(new Intent(getActivity(), LoginActivity.class));
                // The hosting activity is finished after the login screen starts; the register
                // case does the same.
                getActivity().finish();
                break;
            case R.id.btnChatpageRegister:
                startActivity(new Intent(getActivity(), RegisterActivity.class));
                getActivity().finish();
                break;
            case R.id.btnNachricht:
                // Guests get the login dialog, and logged-in users with empty input get a toast
                // instead of a request.
                if (getStoredUserId() == null) {
                    if (mActivityCallback != null) {
                        mActivityCallback.createLogInDialog();
                    }
                } else {
                    if (mTextInput.getText().length() > 0) {
                        sendMsgToChat();
                    } else {
                        Toast.makeText(getActivity(), "Sie m\u00fcssen eine Nachricht eingeben...", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.imgBtnColor:
                stringToInsert = getResources().getString(R.string.fragment_chatpage_color_char);
                // The colour marker toggles, so the limit is checked only when it would be added.
                // With 158 characters and a 3-character marker the total is 161, which shows the
                // dialog unless the marker is already present and would be removed.
                if (stringToInsert.length() + lengthOfWrittenText > 160) {
                    if (!mTextInput.getText().toString().contains(stringToInsert)) {
                        createInsertErrorDialog(R.id.imgBtnColor);
                        break;
                    }
                }
                mTextInput.setText(insertOrDeleteString(stringToInsert));
                // setText moves the cursor, so it is put back at the end of the text.
                mTextInput.setSelection(mTextInput.getText().length());
                break;
            case R.id.imgBtnNumber:
                stringToInsert = getResources().getString(R.string.fragment_chatpage_tel_char);
                // The number marker always counts as 14 characters, whatever its own length. It is
                // appended rather than toggled, so several can be added while the text stays under
                // the limit.
                if (14 + lengthOfWrittenText > 160) {
                    createInsertErrorDialog(R.id.imgBtnNumber);
                    break;
                }
                mTextInput.setText(insertString(stringToInsert));
                mTextInput.setSelection(mTextInput.getText().length());
                break;
        }
    }


    private void sendMsgToChat() {
        // Disabled until onActionDialogFinished handles the create response; it is enabled again
        // on both success and failure.
        mSendButton.setEnabled(false);
        HashMap<String,String> requestMap = new HashMap<>();
        requestMap.put("user_id", RequestHelper.getUserId(getActivity()));
        requestMap.put("page_number", String.valueOf(mChatRoomNr));
        requestMap.put("text", mTextInput.getText().toString());
        // Sends through the base class's interface, not the polling one.
        mRetrofitRequestInterface.startRequest(RequestConstants.RequestMethods.CHAT_MESSAGE_CREATE.getMethodStringRetrofit(), RequestHelper.getRequestValuesMap(requestMap), new BasicResponseHandler(RequestConstants.RequestMethods.CHAT_MESSAGE_CREATE));
        KeyboardHelper.hideKeyboard(getActivity());
    }


    private String insertOrDeleteString(String insertString) {
        String currentString = mTextInput.getText().toString();
        // Toggles the marker: it removes the first occurrence if present, otherwise it puts the
        // marker in front of the text.
        if (currentString.contains(insertString)) {
            currentString = currentString.replaceFirst(insertString,"");
        } else {
            currentString = insertString + currentString;
        }
        return currentString;
    }


    private String insertString(String insertString) {
        // Appends at the end of the text, regardless of the cursor position.
        return mTextInput.getText()+insertString;
    }


    private void createInsertErrorDialog(int buttonId) {
        String dialogTitle = null;
        String dialogMsg = null;
        if (buttonId == R.id.imgBtnColor) {
            dialogTitle = getResources().getString(R.string.fragment_chatpage_dialog_color_title);
            // The message shows the remaining room, 160 minus the current length; with 150
            // characters written it shows 10.
            dialogMsg = getResources().getString(R.string.fragment_chatpage_dialog_color_message,160 - mTextInput.getText().length());
        } else if (buttonId == R.id.imgBtnNumber) {
            dialogTitle = getResources().getString(R.string.fragment_chatpage_dialog_tel_title);
            dialogMsg = getResources().getString(R.string.fragment_chatpage_dialog_tel_message,160 - mTextInput.getText().length());
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(dialogTitle)
                .setMessage(dialogMsg)
                .setPositiveButton("OK",null)
                .create()
                .show();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        Intent intent = new Intent(getActivity(), OtherProfileActivity.class);
        // The row id from the adapter is passed as the message id, together with the room, to the
        // profile screen.
        intent.putExtra("chat_message_id", String.valueOf(id));
        intent.putExtra("chat_room_id", String.valueOf(mChatRoomNr));
        startActivity(intent);
    }


    @Override
    public void onStart() {
        super.onStart();
        if (RequestHelper.getUserId(getActivity()) != null) {
            // Preferences live in a file named after the user id. The listener is registered here
            // and removed in onStop under the same file name; guests get no listener.
            getActivity().getSharedPreferences(RequestHelper.getUserId(getActivity()), Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        if (RequestHelper.getUserId(getActivity()) != null) {
            getActivity().getSharedPreferences(RequestHelper.getUserId(getActivity()), Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "onSharedPreferenceChanged called");
        // Reacts only while the view and the number button exist, and only to the dummy-number
        // key.
        if (getView() != null) {
            if (mTelButton != null) {
                if (key.equals("dummyMSISDN")) {
                    reactToDummyMSISDN();
                }
            }
        }
    }


    private void reactToDummyMSISDN() {
        if (UserStatusHelper.isDummyMSISDN(getActivity())) {
            mTelButton.setEnabled(false);
        } else {
            mTelButton.setEnabled(true);
        }
    }


    /**
     * Changes only the background and the label; whether the button is enabled is set separately
     * in the send path and the response handling. An empty text falls back to the default label.
     */
    private void handleSendButtonState(boolean sendButtonEnabled, String sendButtonText) {
        Log.d(TAG, "handleSendButtonState: updating send button: enabled = " + sendButtonEnabled + ", text = " + sendButtonText);
        if (mSendButton != null) {
            if (sendButtonEnabled) {
                mSendButton.setBackgroundResource(R.drawable.background_button_yellow);
            } else {
                mSendButton.setBackgroundResource(R.drawable.background_button_yellow_dark);
            }
            mSendButton.setText(TextUtils.isEmpty(sendButtonText) ? getString(R.string.fragment_chatpage_send_button_default_text) : sendButtonText);
        }
    }


    @Override
    public void handleActionDialogInResult(MainResponse response, RequestConstants.RequestMethods method, ActionDialog.IActionDialogFinishedCallback callback, int callbackId) {
        // Stores the caller's callback and the response, then hands the base class this fragment
        // with id 0. The fragment's own handling therefore runs first and forwards to the caller
        // at the end.
        mActionDialogCallback = callback;
        mActionDialogCallbackId = callbackId;
        mResponse = response;
        mRequestMethod = method;
        super.handleActionDialogInResult(response, method, this, 0);
    }


    @Override
    public void onActionDialogFinished(int id) {
        // The dialog's button may have replaced this page ("news", "chat") before the dialog closed.
        if (!isAdded()) {
            return;
        }
        // After the API-Call was made by the BaseFragment
        if (mRequestMethod == RequestConstants.RequestMethods.CHAT_MESSAGE_GET_CHAT_MESSAGES) {
            // Waits 2000 ms when there is no response; otherwise it waits the delay the server
            // returned.
            int durationToNextRequest = 2000;
            if (mResponse != null) {
                durationToNextRequest = mResponse.getDuration();
            }
            // Only one chain runs, and none while paused; onResume starts it again.
            mHandler.removeCallbacks(mRequestThread);
            if (isResumed()) {
                mHandler.postDelayed(mRequestThread, durationToNextRequest);
            }
        }

        // Failed polls are ignored, and the chain above keeps polling. A failed send shows the
        // server's error or a generic message and re-enables the button. Other requests go to
        // handleErrors.
        if (mResponse == null || !mResponse.isSuccess()) {
            if (mRequestMethod != RequestConstants.RequestMethods.CHAT_MESSAGE_GET_CHAT_MESSAGES) {
                if (mRequestMethod == RequestConstants.RequestMethods.CHAT_MESSAGE_CREATE) {
                    if (mResponse != null) {
                        AlertDialogFragment.showNewDialog(getChildFragmentManager(), R.string.api_error_handler_default_alert_title, 0, mResponse.getErrorMessage(), null, "ErrorSendMSG");
                    } else {
                        AlertDialogFragment.showNewDialog(getChildFragmentManager(), R.string.api_error_handler_default_alert_title, 0, getString(R.string.message_dialog_message_send_error), null, "ErrorSendMSG");
                    }
                    mSendButton.setEnabled(true);
                } else {
                    handleErrors(mResponse);
                }
            }
        } else {
            switch (mRequestMethod) {
                case CHAT_MESSAGE_GET_CHAT_MESSAGES:
                    // The first successful poll builds the adapter. Later polls replace its data
                    // only when messages came back, so an empty result keeps the old list.
                    if (mAdapter == null) {
                        mAdapter = new ChatPageMessagesAdapter(getActivity(),mResponse.getChatPageMessages());
                        mList.setAdapter(mAdapter);
                    } else {
                        if (!mResponse.getChatPageMessages().isEmpty()) {
                            mAdapter.setNewData(mResponse.getChatPageMessages());
                        }
                    }
                    if (mList.getLastVisiblePosition() == mList.getCount()-1) { // keep following new messages only if already at the bottom
                        mList.smoothScrollToPosition(mList.getCount()-1);
                    }
                    break;
                case CHAT_MESSAGE_CREATE:
                    // Clearing the input runs onTextChanged again, which resets the price and the
                    // counter. The new balance from the response is stored as an int.
                    mTextInput.setText(null);
                    UserStatusHelper.setCurrentBalance(getActivity(),mResponse.getBalance().intValue());
                    mSendButton.setEnabled(true);
                    break;
            }

            // Every successful response also updates the send button's look and label.
            handleSendButtonState(mResponse.isSendButtonEnabled(), mResponse.getSendButtonText());
        }

        if (mActionDialogCallback != null) {
            // Forwards completion to the callback the original caller supplied, with the caller's
            // id.
            mActionDialogCallback.onActionDialogFinished(mActionDialogCallbackId);
        }
    }

}
