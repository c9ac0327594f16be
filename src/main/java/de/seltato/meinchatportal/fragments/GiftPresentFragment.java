/*
 * Shows the presents offered by the server, grouped into one multiple-choice grid per coin value,
 * and sends the ones the user picks, plus an optional typed coin amount, to another user.
 * onActivityCreated starts a PRESENT_GET request. Responses reach handleActionDialogInResult,
 * which stores them in fields and passes this fragment to the base implementation as the callback,
 * so onActionDialogFinished acts on the stored response. computeTotalCoinCount reads the current
 * selection: it refreshes the total on every grid tap and text change, and builds the present list
 * for the request body. The send button checks that a present is picked and that the balance
 * covers the shown total before sending USER_PRESENT_CREATE.
 */
package de.seltato.meinchatportal.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.seltato.meinchatportal.ABaseActivity;
import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.adapter.GiftPresentAdapter;
import de.seltato.meinchatportal.constants.RequestConstants.RequestMethods;
import de.seltato.meinchatportal.dialogfragments.ActionDialog;
import de.seltato.meinchatportal.dialogfragments.AlertDialogFragment;
import de.seltato.meinchatportal.helper.PriceListHelper;
import de.seltato.meinchatportal.helper.RTLToast;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.helper.UserStatusHelper;
import de.seltato.meinchatportal.json.MainResponse;
import de.seltato.meinchatportal.json.Present;
import de.seltato.meinchatportal.views.MaxGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GiftPresentFragment extends BaseFragment implements ActionDialog.IActionDialogFinishedCallback {
    private static final String TAG = GiftPresentFragment.class.getSimpleName();

    private LinearLayout mGridLayoutContainer;
    /**
     * One grid per distinct coin value, filled by setGridViews. The send button and
     * computeTotalCoinCount both walk this list to find checked presents.
     */
    private ArrayList<MaxGridView> mAllGrids = new ArrayList<MaxGridView>();
    
    /**
     * Free coin amount the user may add on top of the chosen presents. Text that does not parse as
     * an integer counts as zero.
     */
    private EditText mNumberOfCoins;
    /**
     * Shows the total from computeTotalCoinCount. checkCoinsBalance parses this text back, so only
     * integer text may be written here.
     */
    private TextView mTotalCoinCount;

    private String mNickNameString;
    /**
     * Chat page number sent with the gift. The "chatRoom" intent extra replaces this default, and
     * a non-zero last chat room from ChatPagesFragment replaces both when the request is built.
     */
    private String mChatRoom = "673";

    public static GiftPresentFragment newInstance() {
        return new GiftPresentFragment();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each extra is read only when present, so a missing one keeps the field's default.
        if (getActivity().getIntent().hasExtra("chatRoom")) {
            mChatRoom = getActivity().getIntent().getStringExtra("chatRoom");
        }
        if (getActivity().getIntent().hasExtra("nickname")) {
            mNickNameString = getActivity().getIntent().getStringExtra("nickname");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_give_present, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        mGridLayoutContainer = (LinearLayout) view.findViewById(R.id.grid_layout_container);
        // Grids of an earlier view are gone with it, so their selections no longer count.
        mAllGrids.clear();
        mTotalCoinCount = (TextView) view.findViewById(R.id.total_coins);
        mNumberOfCoins = (EditText) view.findViewById(R.id.give_present_coins_number);

        TextView presentToText = (TextView) view.findViewById(2131558655);
        // Heading names the receiver, using the nickname taken from the intent.
        presentToText.setText(getString(R.string.present_to_caps) + " " + mNickNameString);
        TextView balanceText = (TextView) view.findViewById(R.id.you_have_x_coins);
        balanceText.setText(getResources().getString(R.string.you_have_x_coins, UserStatusHelper.getBalanceAsNumber(getActivity())));

        // The flatrate image and its link are set up only when the price list status for presents
        // is below 3. At exactly 3, computeTotalCoinCount shows a total of 0 instead.
        if (PriceListHelper.getCostStatus("user_action_user_present", getContext()) < 3) {
            final ImageView freeActionImage = (ImageView) view.findViewById(R.id.free_flatrate_image);
            ImageLoader.getInstance().displayImage(PriceListHelper.getFreeUserActionImage("user_action_user_present", getContext()), freeActionImage);
            // Opens FlatrateBookFragment with the present action key as its "key.origin" argument.
            freeActionImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlatrateBookFragment fragment = new FlatrateBookFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("key.origin", "user_action_user_present");
                    fragment.setArguments(bundle);
                    ((ABaseActivity) getActivity()).setContentFragment(fragment, ((ABaseActivity) getActivity()).getTagForFragmentClass(FlatrateBookFragment.class));
                }
            });
            freeActionImage.setVisibility(View.VISIBLE);
        }

        // Recomputes the total on every text change, so the label read by checkCoinsBalance
        // follows the typed amount.
        mNumberOfCoins.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                computeTotalCoinCount();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });

        Button buttonGiveCoins = (Button) view.findViewById(R.id.button_give_presents_coins);
        buttonGiveCoins.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Counts checked positions across all grids. A typed coin amount on its own does
                // not count, so a coins-only gift returns here without a request.
                int numberOfGiftsSelected = 0;
                for (MaxGridView grid : mAllGrids) {
                    SparseBooleanArray checkedItemPositions = grid.getCheckedItemPositions();
                    if (checkedItemPositions != null) {
                        for (int i = 0; i < grid.getCount(); i++) {
                            if (checkedItemPositions.get(i)) {
                                numberOfGiftsSelected++;
                            }
                        }
                    }
                }
                if (numberOfGiftsSelected == 0) {
                    Log.d(TAG, "No gifts selected.");
                    return;
                } else {
                    // checkCoinsBalance reads the total already shown in mTotalCoinCount, which
                    // the listeners keep current, instead of recomputing it.
                    if (checkCoinsBalance()) {
                        mRetrofitRequestInterface.startRequest(RequestMethods.USER_PRESENT_CREATE.getMethodStringRetrofit(), RequestHelper.getRequestValuesMap(getPresentRequestBundle()),
                            new BasicResponseHandler(RequestMethods.USER_PRESENT_CREATE, true));
                    } else {
                        RTLToast.showRTLToast(getActivity(), getString(R.string.ToastChatWindowNotEnough), true);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // get list of available presents
        repeatRequest();
    }

    /**
     * Asks for up to 10000 entries in one request. No further pages are requested, so only what
     * this response holds is shown.
     */
    private Map<String, String> getRequestBundle() {
        Map<String, String> reqMap = new HashMap<String,String>();
        reqMap.put("limit", "10000");
        return reqMap;
    }
    
    /**
     * Groups presents by integer coin value in a SparseArray. Its keys iterate in ascending order,
     * so the grids appear from cheapest to most expensive. For example, values 5, 10, 5 give two
     * groups: key 5 with two presents and key 10 with one.
     */
    private void setGridViews(List<Present> presents) {
        SparseArray<List<Present>> endLists = new SparseArray<List<Present>>();
        for (int i = 0; i < presents.size(); i++) {
            List<Present> list = endLists.get(presents.get(i).getCoinsValue().intValue());
            if (list == null) {
                list = new ArrayList<Present>();
                list.add(presents.get(i));
                endLists.put(presents.get(i).getCoinsValue().intValue(), list);
            } else {
                list.add(presents.get(i));
            }
        }

        for (int i = 0; i < endLists.size(); i++) {
            List<Present> list = endLists.get(endLists.keyAt(i));
            
            // Each group gets its own inflated section holding a grid and a coin label, appended
            // to mGridLayoutContainer in key order.
            ViewGroup addCoinsGroup = (ViewGroup) getLayoutInflater(null).inflate(R.layout.gridview_give_presents_layout, mGridLayoutContainer, false);
            
            MaxGridView gridView = (MaxGridView) addCoinsGroup.findViewById(R.id.gridview_give_presents);

            // Animation for all new elements
            android.view.animation.GridLayoutAnimationController controller = new android.view.animation.GridLayoutAnimationController(
                    AnimationUtils.loadAnimation(getActivity(), R.anim.layout_scale_out), 0.5f, 0.5f);
            gridView.setLayoutAnimation(controller);

            // In multiple-choice mode the grid tracks checked positions itself, and
            // computeTotalCoinCount reads them back through getCheckedItemPositions.
            gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
            gridView.setAdapter(new GiftPresentAdapter(getActivity(), list));
            // Taps only refresh the total. Toggling the check is left to the grid's choice mode.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    computeTotalCoinCount();
                }
            });
            mAllGrids.add(gridView);
            
            TextView numberCoins = (TextView) addCoinsGroup.findViewById(R.id.coins);
            // The group's coin value serves both as the plural quantity and as the format
            // argument, so key 1 selects the singular form.
            numberCoins.setText(getResources().getQuantityString(R.plurals.numberOfCoins, endLists.keyAt(i), endLists.keyAt(i)));
            mGridLayoutContainer.addView(addCoinsGroup);
        }
    }

    @Override
    protected void repeatRequest() {
        // Fetches the present list. The response is handled in onActionDialogFinished under
        // PRESENT_GET, which builds the grids.
        mRetrofitRequestInterface.startRequest(RequestMethods.PRESENT_GET.getMethodStringRetrofit(), RequestHelper.getRequestValuesMap(getRequestBundle()),
             new BasicResponseHandler(RequestMethods.PRESENT_GET, true));
    }
    
    @Override
    protected void cancelRequest() {
        // Cancelling closes the whole activity, not just this fragment.
        getActivity().finish();
    }
    
    /**
     * Builds the USER_PRESENT_CREATE parameters: sender id, chat page, receiver from the
     * "userIdGift" extra, and indexed pairs of present ids and coin values. A typed amount becomes
     * an extra Present at index 0, ahead of the grid picks. For example, a typed amount and two
     * checked presents give indexes 0 to 2.
     */
    private HashMap<String, String> getPresentRequestBundle() {
        HashMap<String, String> reqMap = new HashMap<String,String>();
        reqMap.put("user_id", RequestHelper.getUserId(getActivity()));
        // A non-zero last chat room overrides both the default and the intent extra, and the
        // result is stored back into mChatRoom.
        if (ChatPagesFragment.getLastChatRoomNr(getContext()) != 0) {
            mChatRoom = String.valueOf(ChatPagesFragment.getLastChatRoomNr(getContext()));
        }
        reqMap.put("chat_page_number", mChatRoom);
        
        reqMap.put("receiver_id", getActivity().getIntent().getStringExtra("userIdGift"));

        // Besides returning the list, this call also rewrites the total label.
        ArrayList<Present> presents = computeTotalCoinCount();
        Log.d(TAG, "getPresentRequestBundle: presents = " + presents);
        for (int i = 0; i < presents.size(); i++) {
            Present pres = presents.get(i);
            reqMap.put("present_ids[" + i + "]", pres.getPresentId().toString());
            reqMap.put("coins_values[" + i + "]", pres.getCoinsValue().toString());
        }
        
        return reqMap;
    }
    
    @SuppressLint("NewApi")
    private ArrayList<Present> computeTotalCoinCount() {
        ArrayList<Present> presents = new ArrayList<Present>();
        int totalCount = 0;
        try {
            totalCount = Integer.parseInt(mNumberOfCoins.getText().toString());
        } catch (Exception exc) {
            Log.d(TAG, "getTotalCount", exc);
        }

        if (totalCount > 0) {
            presents.add(new Present(totalCount, 16));
        }
        
        for (MaxGridView grid : mAllGrids) {
            SparseBooleanArray checkedItemPositions = grid.getCheckedItemPositions();
            if (checkedItemPositions != null) {
                for (int i = 0; i < grid.getCount(); i++) {
                    if (checkedItemPositions.get(i)) {
                        presents.add((Present) grid.getItemAtPosition(i));
                        totalCount += ((Present) grid.getItemAtPosition(i)).getCoinsValue().intValue();
                    }
                }
            }
        }
        mTotalCoinCount.setText(String.valueOf(totalCount));
        // At cost status 3 the label reads 0 while the returned list stays the same, so
        // checkCoinsBalance then compares the balance against 0.
        if (PriceListHelper.getCostStatus("user_action_user_present", getContext()) == 3) {
            mTotalCoinCount.setText(String.valueOf(0));
        }
        
        return presents;
    }

    private boolean checkCoinsBalance() {
        // Relies on the label holding the int written by computeTotalCoinCount, so the balance
        // check uses the total as last shown.
        int coinsWantedToSpend = Integer.parseInt(mTotalCoinCount.getText().toString());
        return UserStatusHelper.getBalanceAsNumber(getActivity()) >= coinsWantedToSpend;
    }
    
    @Override
    public void onClick(int button, String callingDialogTag) {
        super.onClick(button, callingDialogTag);
        // Only a positive click on the dialog tagged "done" closes the activity. Every click still
        // reaches the base handler first.
        if ("done".equals(callingDialogTag) && button == DialogInterface.BUTTON_POSITIVE) {
            getActivity().finish();
        }
    }

    
    //
    // IActionDialogFinishedCallback implementation
    //
    
    private MainResponse mResponse;
    /**
     * Saved by handleActionDialogInResult for onActionDialogFinished. Only the latest response,
     * method and caller callback are kept.
     */
    private RequestMethods mRequestMethod;
    private int mActionDialogCallbackId;
    private ActionDialog.IActionDialogFinishedCallback mActionDialogCallback;
    
    @Override
    protected synchronized void handleActionDialogInResult(MainResponse response, RequestMethods method, 
            ActionDialog.IActionDialogFinishedCallback actionDialogCallback, int actionDialogCallbackId) {
        mActionDialogCallback = actionDialogCallback;
        mActionDialogCallbackId = actionDialogCallbackId;
        mResponse = response;
        mRequestMethod = method;
        super.handleActionDialogInResult(response, method, this, 0);
    }

    @Override
    public void onActionDialogFinished(int id) {
        // On success, PRESENT_GET builds the grids, and USER_PRESENT_CREATE stores the balance
        // returned by the server and closes the activity. On failure, the list load shows an error
        // dialog tagged "connection", while a failed gift only shows a toast and leaves the screen
        // open.
        if (mResponse.isSuccess()) {
            switch (mRequestMethod) {
                case PRESENT_GET:
                    setGridViews(mResponse.getMainResult().getResultObjects().getPresents());
                    break;
                case USER_PRESENT_CREATE:
                    RTLToast.showRTLToast(getActivity(), "Sie haben " + mNickNameString + " beschenkt");
                    UserStatusHelper.setCurrentBalance(getActivity(), mResponse.getBalance().intValue());
                    getActivity().finish();
                    break;
                default: break;
            }
        } else {
            switch (mRequestMethod) {
                case PRESENT_GET:
                    AlertDialogFragment.showNewDialog(getChildFragmentManager(), R.string.error, R.string.ok, mResponse.getErrorMessage(), this, "connection");
                    break;
                case USER_PRESENT_CREATE:
                    RTLToast.showRTLToast(getActivity(), mResponse.getErrorMessage());
                    break;
                default: break;
            }
        }
        // The saved caller callback runs last with its own id, whatever the outcome, and is
        // skipped when null.
        if (mActionDialogCallback != null) {
            mActionDialogCallback.onActionDialogFinished(mActionDialogCallbackId);
        }
    }
}
