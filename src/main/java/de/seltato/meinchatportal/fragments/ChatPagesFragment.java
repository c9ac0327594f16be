/*
 * Shows the chat pages list with an angel/devil toggle. The list is loaded with a limit of 40 when
 * the activity is created and again through the repeat buttons. The result reaches the overridden
 * handleActionDialogInResult, which fills a ChatPagesAdapter and checks the row of the last saved
 * page. The chosen page, title and type live in private preferences behind static helpers. A
 * preference listener checks the matching row again whenever the saved page changes. Row clicks
 * notify the SingleChatPageFragment callback and save the choice, and mInAngelMode carries the
 * toggle into saves and the adapter.
 */
package de.seltato.meinchatportal.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import de.seltato.meinchatportal.ABaseActivity;
import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.adapter.ChatPagesAdapter;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.dialogfragments.ActionDialog;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.json.ChatPages;
import de.seltato.meinchatportal.json.MainResponse;

import java.util.HashMap;

import retrofit.RetrofitError;

public class ChatPagesFragment extends BaseFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, AdapterView.OnItemClickListener, ActionDialog.IActionDialogFinishedCallback {

    private static final String TAG = ChatPagesFragment.class.getSimpleName();

    /**
     * Set through setChatPageCallback; while it is null, row clicks only save the choice and log
     * an error.
     */
    private SingleChatPageFragment mChatPageCallback;

    private View mContent, mProgress, mEmpty;
    private ListView mList;
    private Button mAngelButton, mDevilButton;
    private View mAngelButtonIndicator, mDevilButtonIndicator;

    /**
     * true maps to chat page type 0 and false to type 1, both when saving and when building the
     * adapter.
     */
    private boolean mInAngelMode = true;

    /**
     * The caller's callback and id, held while this fragment itself is passed to ActionDialog,
     * then forwarded in onActionDialogFinished.
     */
    private ActionDialog.IActionDialogFinishedCallback mActionDialogCallback;
    private int mActionDialogCallbackId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getContext() != null) {
            // The listener is registered only when a context exists in onCreate; onDestroy
            // unregisters under the same check.
            SharedPreferences shPrefs = getContext().getSharedPreferences("7ea5ca2ff2daaf03f8594b1af8b018f8", Context.MODE_PRIVATE);
            // Registered in onCreate and unregistered in onDestroy, so a stop and restart keeps
            // seeing preference changes.
            shPrefs.registerOnSharedPreferenceChangeListener(this);
        }

    }

    @Override
    public void onDestroy() {
        if (getContext() != null) {
            SharedPreferences shPrefs = getContext().getSharedPreferences("7ea5ca2ff2daaf03f8594b1af8b018f8", Context.MODE_PRIVATE);
            shPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2130903087, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.emptyRepeatButton).setOnClickListener(this);

        // type 0 is the angel chat room type
        boolean isAngelMode = (ChatPagesFragment.getLastChatRoomType(getActivity()) == 0) ;

        mContent = view.findViewById(R.id.content);
        mProgress = view.findViewById(android.R.id.progress);
        mEmpty = view.findViewById(2131558836);
        view.findViewById(R.id.emptyRepeatButton).setOnClickListener(this);

        mList = (ListView) view.findViewById(R.id.chat_pages_list);
        mList.setOnItemClickListener(this);
        // Single choice mode lets setItemChecked in setListSelection highlight exactly one row.
        mList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        mAngelButton = (Button) view.findViewById(R.id.chatPageAngleButton);
        mAngelButton.setOnClickListener(this);
        mDevilButton = (Button) view.findViewById(R.id.chatPageDevilButton);
        mDevilButton.setOnClickListener(this);

        mAngelButtonIndicator = view.findViewById(R.id.chatPageAngleButtonIndicator);
        mDevilButtonIndicator = view.findViewById(R.id.chatPageDevilButtonIndicator);

        // performClick runs onClick, which sets the button styling and the adapter mode;
        // mInAngelMode is set again right after.
        if (isAngelMode) {
            mAngelButton.performClick();
            mInAngelMode = true;
        } else {
            mDevilButton.performClick();
            mInAngelMode = false;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // First load, after onCreate has created the request interface.
        repeatRequest();
        
    }



    /**
     * HIDE has no case, so it leaves all three views unchanged. Every call then re-applies the
     * stored type rather than the current toggle. For example, if the user taps devil without
     * choosing a room while type 0 is stored, the next call switches back to angel.
     */
    private void showContent(Show show) {

        switch (show) {
            case SHOW:
                mProgress.setVisibility(View.GONE);
                mContent.setVisibility(View.VISIBLE);
                mEmpty.setVisibility(View.GONE);
                break;

            case LOADING:
                mProgress.setVisibility(View.VISIBLE);
                mContent.setVisibility(View.GONE);
                mEmpty.setVisibility(View.GONE);
                break;

            case ERROR:
                mEmpty.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.GONE);
                mContent.setVisibility(View.GONE);
                break;
        }

        boolean isAngelMode = (ChatPagesFragment.getLastChatRoomType(getActivity()) == 0) ;

        if (isAngelMode) {
            mAngelButton.performClick();
            mInAngelMode = true;
        } else {
            mDevilButton.performClick();
            mInAngelMode = false;
        }

    }



    @Override
    protected void repeatRequest() {
        // The loading view replaces the list or error view until a result arrives.
        showContent(Show.LOADING);

        HashMap<String, String> request = new HashMap<String, String>();
        // The server is asked for at most 40 chat pages.
        request.put("limit", "40");

        Log.d(TAG, "repeatRequest: request method = " + RequestConstants.RequestMethods.CHAT_PAGE_GET_CHAT_PAGES.getMethodStringRetrofit());

        // The handler is built without a progress dialog, because the in-page loading view is used
        // instead. Success goes through BasicResponseHandler.success to the override of
        // handleActionDialogInResult below.
        mRetrofitRequestInterface.startRequest(RequestConstants.RequestMethods.CHAT_PAGE_GET_CHAT_PAGES.getMethodStringRetrofit(),
                RequestHelper.getRequestValuesMap(request),
                new BaseFragment.BasicResponseHandler(RequestConstants.RequestMethods.CHAT_PAGE_GET_CHAT_PAGES) {
                    @Override
                    public void failure(RetrofitError error) {
                        super.failure(error);
                        // The error view with its repeat button replaces the loading view
                        if (getView() != null) {
                            showContent(Show.ERROR);
                        }
                    }
                });
    }

    @Override
    protected void cancelRequest() {
        // Reached from the no-connection dialog's negative button and leaves the error view with
        // its repeat button.
        showContent(Show.ERROR);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // setSelection only scrolls; the checked row follows from the preference listener once the
        // new page is saved.
        mList.setSelection(position);
        ChatPages chatPage = (ChatPages) parent.getAdapter().getItem(position);

        if (mChatPageCallback != null) {
            // The adapter's item id is used as the chat page number, and a digital-only value of 1
            // becomes true.
            mChatPageCallback.setNewChatPage((int) id, chatPage.getChatName(), chatPage.getDigitalOnly() == 1);
        } else {
            Log.e(TAG, "Could not set new chat page, because callback is null");
        }

        // The same mapping getLastChatRoomType is checked against: type 0 is angel and type 1 is
        // devil.
        int type = mInAngelMode ? 0 : 1;
        // When the stored page changes, this write reaches onSharedPreferenceChanged, which checks
        // the matching row.
        saveChatRoomNr((int) id, chatPage.getChatName(), type, getActivity());

        if (getActivity() != null && getActivity() instanceof ABaseActivity) {
            ((ABaseActivity) getActivity()).closeDrawers();
        }

    }


    /**
     * All three values are written in one apply; a null context writes nothing.
     */
    public static void saveChatRoomNr(int chatPageNr, String title, int chatPageType, Context context) {

        if (context != null) {
            SharedPreferences shPrefs = context.getSharedPreferences("7ea5ca2ff2daaf03f8594b1af8b018f8", Context.MODE_PRIVATE);
            shPrefs.edit().putInt("chatPage", chatPageNr)
                    .putString("chatPageTitle", title)
                    .putInt("chatPageType", chatPageType)
                    .apply();
        }
    }

    /**
     * Returns 0 for a null context or when no page has been saved.
     */
    public static int getLastChatRoomNr(Context context) {
        return  context != null ? context.getSharedPreferences("7ea5ca2ff2daaf03f8594b1af8b018f8", Context.MODE_PRIVATE)
                    .getInt("chatPage", 0) : 0;
    }

    /**
     * Returns null when no title has been saved or the context is null.
     */
    public static String getLastChatRoomTitle(Context context) {
        return  context != null ? context.getSharedPreferences("7ea5ca2ff2daaf03f8594b1af8b018f8", Context.MODE_PRIVATE)
                .getString("chatPageTitle", null) : null;
    }

    /**
     * The default 0 makes angel mode the starting mode before any room has been chosen.
     */
    public static int getLastChatRoomType(Context context) {
        return  context != null ? context.getSharedPreferences("7ea5ca2ff2daaf03f8594b1af8b018f8", Context.MODE_PRIVATE)
                .getInt("chatPageType", 0) : 0;
    }



    public void setChatPageCallback(SingleChatPageFragment chatPageCallback) {
        mChatPageCallback = chatPageCallback;
    }



    /**
     * An existing adapter is updated in place; a later adapter picks up mInAngelMode when it is
     * built.
     */
    private void onModeChange(boolean isAngelMode) {

        mInAngelMode = isAngelMode;
        if (mList.getAdapter() != null) {
            ((ChatPagesAdapter) mList.getAdapter()).updateAngelMode(isAngelMode);
        }

    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a change to the page number matters, and only once the list has an adapter to map
        // the number to a row.
        if (key.equals("chatPage") && mList != null && mList.getAdapter() != null) {
            setListSelection();
        }
    }

    private void setListSelection() {
        ChatPagesAdapter adapter = (ChatPagesAdapter) mList.getAdapter();
        // The adapter turns the saved chat page number into a list position.
        mList.setItemChecked(adapter.getPositionForChatPage(ChatPagesFragment.getLastChatRoomNr(getContext())), true);
    }

    @Override
    public void onClick(View v) {
        // Each mode button swaps icons, text colors and the indicator, then sets the mode;
        // showContent also goes through here via performClick.
        switch (v.getId()) {
            case R.id.chatPageAngleButton:
                mAngelButton.setCompoundDrawablesWithIntrinsicBounds(2130837755, 0, 0, 0);
                mDevilButton.setCompoundDrawablesWithIntrinsicBounds(2130837689, 0, 0, 0);
                mAngelButton.setTextColor(getResources().getColor(2131427359));
                mDevilButton.setTextColor(getResources().getColor(2131427361));
                mAngelButtonIndicator.setVisibility(View.VISIBLE);
                mDevilButtonIndicator.setVisibility(View.GONE);
                onModeChange(true);
                break;

            case R.id.chatPageDevilButton:
                mAngelButton.setCompoundDrawablesWithIntrinsicBounds(2130837756, 0, 0, 0);
                mDevilButton.setCompoundDrawablesWithIntrinsicBounds(2130837688, 0, 0, 0);
                mAngelButton.setTextColor(getResources().getColor(2131427361));
                mDevilButton.setTextColor(getResources().getColor(2131427359));
                mAngelButtonIndicator.setVisibility(View.GONE);
                mDevilButtonIndicator.setVisibility(View.VISIBLE);
                onModeChange(false);
                break;

            case R.id.emptyRepeatButton:
                // The repeat button on the error view reloads the list.
                repeatRequest();
                break;
        }

    }

    @Override
    protected synchronized void handleActionDialogInResult(
            MainResponse result, RequestConstants.RequestMethods method, ActionDialog.IActionDialogFinishedCallback callbackInterface, int callbackId) {

        // Stores the caller's callback before the super call, because ActionDialog may finish and
        // call back into onActionDialogFinished.
        mActionDialogCallback = callbackInterface;
        mActionDialogCallbackId = callbackId;

        // if dialog will be shown, this fragment will listen to the callback
        super.handleActionDialogInResult(result, method, this, 0);

        // On success, a new adapter is built each time with the current mode, then the saved
        // page's row is checked; otherwise the error view is shown.
        if (result.isSuccess()) {
            showContent(Show.SHOW);

            mList.setAdapter(new ChatPagesAdapter(getActivity(), result.getChatPages(), mInAngelMode));
            setListSelection();
        } else {
            showContent(Show.ERROR);
        }
    }

    @Override
    public void onActionDialogFinished(int id) {
        // BasicResponseHandler passes a null callback, so results from that path forward nothing
        // here.
        if (mActionDialogCallback != null) {
            mActionDialogCallback.onActionDialogFinished(mActionDialogCallbackId);
        }
    }
}
