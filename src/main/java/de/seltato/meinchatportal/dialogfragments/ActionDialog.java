/*
 * Shows dialogs that a server response asks for and carries out the navigation tied to their
 * buttons. checkForDialog scans the response's actions and passes each "modal_message" one to
 * showDialog. showDialog packs the texts, actions and params into the argument bundle, where
 * onCreate reads them back. A button click goes through handleAction, which mostly asks the
 * hosting ABaseActivity to open a screen, and then dismisses the dialog. The dismissal, or a
 * dialog that was never shown, ends in one call to IActionDialogFinishedCallback with the caller's
 * id.
 */
package de.seltato.meinchatportal.dialogfragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.seltato.meinchatportal.ABaseActivity;
import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.fragments.AddEditListFragment;
import de.seltato.meinchatportal.fragments.BaseFragment;
import de.seltato.meinchatportal.fragments.FlatrateBookFragment;
import de.seltato.meinchatportal.fragments.MyAccountSettingsFragment;
import de.seltato.meinchatportal.fragments.OtherProfileFragment;
import de.seltato.meinchatportal.fragments.PushSettingsFragment;
import de.seltato.meinchatportal.fragments.ReportFragment;
import de.seltato.meinchatportal.fragments.SearchFragment;
import de.seltato.meinchatportal.fragments.SupportFragment;
import de.seltato.meinchatportal.fragments.WebFragment;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.json.ActionObject;
import de.seltato.meinchatportal.json.MainResponse;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment Dialog, which is able to handle actions set from server.
 */
public final class ActionDialog extends BaseFragment implements View.OnClickListener {
    private String mMessage;
    private String mTitle;

    /**
     * Button labels; a null or empty label hides that button in onCreateView.
     */
    private String mFirstButtonTxt, mSecondButtonTxt;
    /**
     * Action keywords, matched case-insensitively in handleAction; null or empty means the click
     * only closes the dialog.
     */
    private String mFirstButtonAction, mSecondButtonAction;
    /**
     * Extra values per button. Only "origin" (for flatratebook) and "url" (for externallink) are
     * read, and a map may be null.
     */
    private HashMap<String, String> mFirstButtonParams = null, mSecondButtonParams = null;

    /**
     * Set directly by showDialog on this instance, outside the argument bundle, unlike the texts,
     * actions and params.
     */
    private IActionDialogFinishedCallback mCallback;
    /**
     * Handed back unchanged, so a single callback can tell apart the dialogs or steps it is
     * waiting on.
     */
    private int mCallbackId;

    /**
     * Creates the dialog if any is set in the response.
     * If a dialog is created, the params and ids are stored.
     *
     * @param fm The FragmentManager to show the fragment dialog with.
     * @param response The MainResponse to search the ActionObject for a dialog.
     * @param finishedCallback The Callback object to be alerted, after the dialog is dismissed. If none was found, the callback is still performed immediately. Can be null.
     * @param callbackId The id to be given to the callback, to make identification easier.
     */
    public static void checkForDialog(FragmentManager fm, MainResponse response, IActionDialogFinishedCallback finishedCallback, int callbackId) {
        // Stays false when fm is null or no action has the type "modal_message". The callback then
        // runs at once below, so callers always continue from onActionDialogFinished.
        boolean dialogCreated = false;
        if (fm != null && response.hasActions()) {
            ArrayList<ActionObject> actionList = response.getActions();
            // Every matching action opens its own dialog. With two "modal_message" entries, two
            // dialogs appear and the callback runs once per dismissal, both times with the same
            // id.
            for (ActionObject current : actionList) {
                if (current.getType().equals("modal_message")) {
                    ActionDialog.showDialog(fm, current, finishedCallback, callbackId);
                    dialogCreated = true;
                }
            }
        }
        // Covers both a null FragmentManager and a response with no modal action.
        if (!dialogCreated) {
            // no dialog
            Log.d(ActionDialog.class.getSimpleName(), "No Dialog to show. Call callback immediately. Callback = " + finishedCallback);
            if (finishedCallback != null) {
                finishedCallback.onActionDialogFinished(callbackId);
            }
        }
    }

    /**
     * Create a new ActionObject Dialog and show it.
     *
     * @param actionObject The ActionObject wrapping the Json.
     */
    public static void showDialog(FragmentManager fm, ActionObject actionObject, IActionDialogFinishedCallback finishedCallback, int callbackId) {
        ActionDialog actionDialog = new ActionDialog();
        Bundle arg = new Bundle();
        // These keys must match the ones onCreate reads. Both params keys are always put, even
        // when the value is null.
        arg.putString("title", actionObject.getTitle());
        arg.putString("message", actionObject.getDescription());
        arg.putString("text.first", actionObject.getFirstButtonText());
        arg.putString("action.first", actionObject.getFirstButtonAction());
        arg.putSerializable("params.first", actionObject.getFirstButtonParams());
        arg.putString("text.second", actionObject.getSecondButtonText());
        arg.putString("action.second", actionObject.getSecondButtonAction());
        arg.putSerializable("params.second", actionObject.getSecondButtonParams());
        actionDialog.setArguments(arg);
        // The callback and id are assigned after setArguments and before show, so onDismiss can
        // find them however the dialog ends.
        actionDialog.mCallback = finishedCallback;
        actionDialog.mCallbackId = callbackId;
        // If show throws, for example after the state was saved, onDismiss is never reached, so
        // the callback is run here.
        try {
            // The tag joins a fixed prefix with the action type; for actions from checkForDialog
            // it is "purchase_dialogmodal_message".
            actionDialog.show(fm, "purchase_dialog" + actionObject.getType());
        } catch (Exception e) {
            Log.e("purchase_dialog", "showDialog: ", e);
            if (finishedCallback != null) {
                finishedCallback.onActionDialogFinished(callbackId);
            }
        }
    }

    /**
     * Fetch the argument bundle's values (title, msg, button texts, actions and params).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No window title, because the layout has its own title text view that onCreateView fills.
        setStyle(STYLE_NO_TITLE, R.style.AppDialog);

        Bundle arg = getArguments();
        if (arg != null) {
            mTitle = arg.getString("title");
            mMessage = arg.getString("message");
            mFirstButtonTxt = arg.getString("text.first");
            mFirstButtonAction = arg.getString("action.first");
            // showDialog always stores this key, so the check passes for dialogs created there.
            // The stored value can still be null, and then the field stays null.
            if (arg.containsKey("params.first")) {
                // The cast holds because showDialog stores the HashMap that ActionObject returns
                // for this button.
                mFirstButtonParams = (HashMap<String, String>) arg.getSerializable("params.first");
            }
            mSecondButtonTxt = arg.getString("text.second");
            mSecondButtonAction = arg.getString("action.second");
            if (arg.containsKey("params.second")) {
                mSecondButtonParams = (HashMap<String, String>) arg.getSerializable("params.second");
            }
        }
    }

    /**
     * Inflate the basic layout and fit values for title and msg in their textviews.
     * Prepare the buttons for clicks; buttons without text are hidden.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.reusable_dialog_content, container, false);
        ((TextView) rootView.findViewById(R.id.text_msg)).setText(mMessage);
        ((TextView) rootView.findViewById(R.id.txt_dialog_title)).setText(mTitle);

        Button button = (Button) rootView.findViewById(R.id.btn_dialog_first);
        // TextUtils.isEmpty treats null and "" alike. A hidden button gets no listener, so onClick
        // only ever sees buttons that show a label.
        if (TextUtils.isEmpty(mFirstButtonTxt)) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(mFirstButtonTxt);
            button.setOnClickListener(this);
        }

        // The same local variable is reused for the second button, with the same hide-or-label
        // rule.
        button = (Button) rootView.findViewById(R.id.btn_dialog_second);
        if (TextUtils.isEmpty(mSecondButtonTxt)) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(mSecondButtonTxt);
            button.setOnClickListener(this);
        }

        return rootView;
    }

    /**
     * General OnClick listener for the two buttons.
     * Calls {@link #handleAction handleAction} and dismisses the dialog afterwards.
     */
    @Override
    public void onClick(View v) {
        // The id picks which action and params pair is handled; the first button uses the first
        // pair.
        switch (v.getId()) {
            case R.id.btn_dialog_first:
                handleAction(mFirstButtonAction, mFirstButtonParams);
                break;
            case R.id.btn_dialog_second:
                handleAction(mSecondButtonAction, mSecondButtonParams);
                break;
            default:
                Log.w("purchase_dialog", "onClick: No handling for " + v.getClass().getSimpleName() + " with id " + v.getId());
        }
        // Runs after every click, including "cancel", unknown actions and unknown ids. Dismissing
        // leads to onDismiss, so the finished callback fires after the action has been started.
        dismiss();
    }

    /**
     * Handle the action of the button.
     */
    private void handleAction(String action, HashMap<String, String> paramHashMap) {
        // A null or empty action does nothing here, so the click only closes the dialog.
        if (!TextUtils.isEmpty(action)) {
            // Lower-cased first, so "Chat" or "CHAT" both reach "chat"; a case label containing
            // upper-case letters could never match.
            switch (action.toLowerCase()) {
                // Nothing to do; onClick still closes the dialog.
                case "cancel":
                    Log.d("purchase_dialog", "handleAction: No Action for " + action);
                    break;
                // The checks skip the action when the fragment is detached (getActivity() is null)
                // or hosted by an activity that is not an ABaseActivity.
                case "chat":
                    // switch to chat tab
                    if (getActivity() != null && getActivity() instanceof ABaseActivity) {
                        ((ABaseActivity) getActivity()).chatIconClicked(null);
                    }
                    break;
                case "favorites":
                    // show favorites
                    if (getActivity() != null && getActivity() instanceof ABaseActivity) {
                        // Screens tied to an account follow this pattern: with no stored user id
                        // the login dialog opens instead. The same check guards blocks,
                        // accountsettings, accountactivity, flatratebook, privatechat, profile and
                        // visitors.
                        if (RequestHelper.getUserId(getActivity()) == null) {
                            ((ABaseActivity) getActivity()).createLogInDialog();
                        } else {
                            ((ABaseActivity) getActivity()).setContentFragment(AddEditListFragment.getNewInstance(RequestConstants.RequestMethods.FAVORITES_GET_FAVORITES, R.string.caption_title_favorites), "7");
                        }
                    }
                    break;
                case "news":
                    // switch to news tab
                    if (getActivity() != null && getActivity() instanceof ABaseActivity) {
                        ((ABaseActivity) getActivity()).newsIconClicked(null);
                    }
                    break;
                case "blocks":
                    // show blocks
                    if (getActivity() != null && getActivity() instanceof ABaseActivity) {
                        if (RequestHelper.getUserId(getActivity()) == null) {
                            ((ABaseActivity) getActivity()).createLogInDialog();
                        } else {
                            ((ABaseActivity) getActivity()).setContentFragment(AddEditListFragment.getNewInstance(RequestConstants.RequestMethods.BLOCK_GET_BLOCKS, R.string.caption_title_blocks), "10");
                        }
                    }
                    break;
                case "creditcharge":
                    // show balance screen
                    ((ABaseActivity) getActivity()).balanceIconClicked(null);
                    break;
                case "accountsettings":
                    // show account settings
                    if (getActivity() != null && getActivity() instanceof ABaseActivity) {
                        if (RequestHelper.getUserId(getActivity()) == null) {
                            ((ABaseActivity) getActivity()).createLogInDialog();
                        } else {
                            ((ABaseActivity) getActivity()).setContentFragment(new MyAccountSettingsFragment(), ((ABaseActivity) getActivity()).getTagForFragmentClass(MyAccountSettingsFragment.class));
                        }
                    }
                    break;
                case "accountactivity":
                    // show account activity
                    if (getActivity() != null && getActivity() instanceof ABaseActivity) {
                        if (RequestHelper.getUserId(getActivity()) == null) {
                            ((ABaseActivity) getActivity()).createLogInDialog();
                        } else {
                            ((ABaseActivity) getActivity()).setContentFragment(AddEditListFragment.getNewInstance(RequestConstants.RequestMethods.TRANSACTION_GET, R.string.caption_title_accountactivity), "14");
                        }
                    }
                    break;
                // Unlike account settings, push settings open without a login check.
                case "push":
                    // show push settings
                    if (getActivity() != null && getActivity() instanceof ABaseActivity) {
                        ((ABaseActivity) getActivity()).setContentFragment(new PushSettingsFragment(), ((ABaseActivity) getActivity()).getTagForFragmentClass(PushSettingsFragment.class));
                    }
                    break;
                case "flatratebook":
                    // show flatrate book
                    if (getActivity() != null && getActivity() instanceof ABaseActivity) {
                        if (RequestHelper.getUserId(getActivity()) == null) {
                            ((ABaseActivity) getActivity()).createLogInDialog();
                        } else {
                            FlatrateBookFragment flatrateBookFragment = new FlatrateBookFragment();
                            // The "origin" param is forwarded as the "key.origin" argument.
                            // Without it the fragment gets no argument bundle at all.
                            if (paramHashMap != null && paramHashMap.containsKey("origin")) {
                                Bundle bundle = new Bundle();
                                Log.d("purchase_dialog", "handleAction: putting origin = " + paramHashMap.get("origin"));
                                bundle.putString("key.origin", paramHashMap.get("origin"));
                                flatrateBookFragment.setArguments(bundle);
                            }
                            ((ABaseActivity) getActivity()).setContentFragment(flatrateBookFragment, ((ABaseActivity) getActivity()).getTagForFragmentClass(FlatrateBookFragment.class));
                        }
                    }
                    break;
                case "flatrateconfig":
                    // show manage flatrates sites
                    if (getActivity() != null && getActivity() instanceof ABaseActivity) {
                        ((ABaseActivity) getActivity()).openManageFlatrateScreen();
                    }
                    break;
                // rules, help, price, agb and privacy each open a WebFragment for one
                // request-method constant, under a fixed tag string.
                case "rules":
                    // open chat rules website
                    if (getActivity() != null && getActivity() instanceof ABaseActivity) {
                        ((ABaseActivity) getActivity()).setContentFragment(WebFragment.getNewInstance(RequestConstants.RequestMethods.WEB_CHAT_RULES), "19");
                    }
                    break;
                case "help":
                    // open chat help website
                    if (getActivity() != null && getActivity() instanceof ABaseActivity) {
                        ((ABaseActivity) getActivity()).setContentFragment(WebFragment.getNewInstance(RequestConstants.RequestMethods.WEB_HELP), "20");
                    }
                    break;
                case "price":
                    // open price website
                    if (getActivity() != null && getActivity() instanceof ABaseActivity) {
                        ((ABaseActivity) getActivity()).setContentFragment(WebFragment.getNewInstance(RequestConstants.RequestMethods.WEB_PRICE_LIST), "21");
                    }
                    break;
                case "report":
                    // open report site
                    if (getActivity() != null && getActivity() instanceof ABaseActivity) {
                        ((ABaseActivity) getActivity()).setContentFragment(new ReportFragment(), ((ABaseActivity) getActivity()).getTagForFragmentClass(ReportFragment.class));
                    }
                    break;
                case "support":
                    // open support site
                    if (getActivity() != null && getActivity() instanceof ABaseActivity) {
                        ((ABaseActivity) getActivity()).setContentFragment(new SupportFragment(), ((ABaseActivity) getActivity()).getTagForFragmentClass(SupportFragment.class));
                    }
                    break;
                case "agb":
                    // open agb site
                    if (getActivity() != null && getActivity() instanceof ABaseActivity) {
                        ((ABaseActivity) getActivity()).setContentFragment(WebFragment.getNewInstance(RequestConstants.RequestMethods.WEB_AGB), "24");
                    }
                    break;
                case "privacy":
                    // open privacy site
                    if (getActivity() != null && getActivity() instanceof ABaseActivity) {
                        ((ABaseActivity) getActivity()).setContentFragment(WebFragment.getNewInstance(RequestConstants.RequestMethods.WEB_DATENSCHUTZ), "25");
                    }
                    break;
                case "externallink":
                    // open external browser
                    if (getActivity() != null && paramHashMap != null && paramHashMap.containsKey("url")) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(paramHashMap.get("url")));
                        // resolveActivity returns null when no installed app can view the URI.
                        // Nothing opens then, and startActivity is never reached, so it cannot
                        // throw ActivityNotFoundException.
                        if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(i);
                        }
                    }
                    break;
                case "presents":
                    // open present received site
                    if (getActivity() != null && getActivity() instanceof ABaseActivity) {
                        ((ABaseActivity) getActivity()).showReceivedPresentsClicked();
                    }
                    break;
                case "search":
                    // open search tab
                    if (getActivity() != null && getActivity() instanceof ABaseActivity) {
                        ((ABaseActivity) getActivity()).setContentFragment(new SearchFragment(), ((ABaseActivity) getActivity()).getTagForFragmentClass(SearchFragment.class));
                    }
                    break;
                case "privatechat":
                    // open private chats site
                    if (getActivity() != null && getActivity() instanceof ABaseActivity) {
                        if (RequestHelper.getUserId(getActivity()) == null) {
                            ((ABaseActivity) getActivity()).createLogInDialog();
                        } else {
                            ((ABaseActivity) getActivity()).setContentFragment(AddEditListFragment.getNewInstance(RequestConstants.RequestMethods.PRIVATE_MESSAGE_GET_THREADS,
                                    R.string.caption_title_private_chats), "4");
                        }
                    }
                    break;
                case "profile":
                    // open own profile site
                    if (getActivity() != null && getActivity() instanceof ABaseActivity) {
                        if (RequestHelper.getUserId(getActivity()) == null) {
                            ((ABaseActivity) getActivity()).createLogInDialog();
                        } else {
                            // The own profile is shown with OtherProfileFragment, told apart by
                            // the "profile_type" argument.
                            Bundle myProfileBundle = new Bundle();
                            myProfileBundle.putInt("profile_type", 1001);
                            OtherProfileFragment profileFragment = new OtherProfileFragment();
                            profileFragment.setArguments(myProfileBundle);
                            ((ABaseActivity) getActivity()).setContentFragment(profileFragment, ((ABaseActivity) getActivity()).getTagForFragmentClass(OtherProfileFragment.class));
                        }
                    }
                    break;
                case "visitors":
                    // open visitors site
                    if (getActivity() != null && getActivity() instanceof ABaseActivity) {
                        if (RequestHelper.getUserId(getActivity()) == null) {
                            ((ABaseActivity) getActivity()).createLogInDialog();
                        } else {
                            ((ABaseActivity) getActivity()).setContentFragment(AddEditListFragment.getNewInstance(RequestConstants.RequestMethods.VISITOR_GET_VISITORS, R.string.caption_title_visitors), "9");
                        }
                    }
                    break;
                // Unknown keywords are only logged, and the dialog still closes.
                default:
                    Log.d("purchase_dialog", "handleAction: No Action for " + action);
                    break;

            }
        }
    }

    /**
     * Runs on every dismissal, whether through onClick or by closing the dialog without a button.
     * For dialogs that were shown, this is where the caller's callback is invoked.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mCallback != null) {
            mCallback.onActionDialogFinished(mCallbackId);
        }
    }

    /**
     * Callback to be alerted when the dialog is finished.
     */
    public interface IActionDialogFinishedCallback {

        /**
         * Called when the fragment dialog is dismissed.
         *
         * @param callbackId Id given together with this callback.
         */
        void onActionDialogFinished(int callbackId);

    }

}
