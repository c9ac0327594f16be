/*
 * Loads one kind of server list, chosen by the request method in its arguments, into a ListView
 * and lets the user delete entries through a multi-select action mode. Every server reply arrives
 * in handleListResult, which branches on the method. The list method fills or extends the adapter
 * built by AddEditListHelper, the matching delete method prunes it, and the private message thread
 * method is re-polled through a Handler while the fragment is resumed. When started through
 * showAsFavoritesDialog, the fragment shows as a dialog and hands a tapped favorite's nickname to
 * a callback instead of opening a detail screen. The options menu, action mode, empty text and
 * error view all work on the list's current adapter, which is cast to AAddEditBaseAdapter.
 */
package de.seltato.meinchatportal.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.seltato.meinchatportal.ABaseActivity;
import de.seltato.meinchatportal.BaseApplication;
import de.seltato.meinchatportal.GiftPresentActivity;
import de.seltato.meinchatportal.NewPrivateChatActivity;
import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.adapter.AAddEditBaseAdapter;
import de.seltato.meinchatportal.adapter.FavoritesAdapter;
import de.seltato.meinchatportal.adapter.NewsAdapter;
import de.seltato.meinchatportal.adapter.PrivateMsgThreadsAdapter;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.constants.RequestConstants.RequestMethods;
import de.seltato.meinchatportal.dialogfragments.ActionDialog;
import de.seltato.meinchatportal.helper.AddEditListHelper;
import de.seltato.meinchatportal.helper.AnalyticsHelper;
import de.seltato.meinchatportal.helper.PriceListHelper;
import de.seltato.meinchatportal.helper.RTLToast;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.helper.UserStatusHelper;
import de.seltato.meinchatportal.json.MainResponse;
import de.seltato.meinchatportal.json.MsgThreads;
import de.seltato.meinchatportal.json.News;
import de.seltato.meinchatportal.listener.IFavoriteChooserDialog;
import de.seltato.meinchatportal.models.BaseAdapterItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements ActionMode.Callback so that the delete action mode can switch the adapter's edit mode
 * on and off. The item click and scroll listeners passed as this are implemented in
 * AbsListBaseFragment.
 */
public class AddEditListFragment extends AbsListBaseFragment implements ActionMode.Callback {

    private static final String TAG =
            AddEditListFragment.class.getSimpleName();
    /**
     * Set when the delete menu item starts the action mode and finished in the delete branch of
     * handleListResult. It stays null until the first delete, so a delete reply is only expected
     * after the mode has been started.
     */
    private ActionMode mActionMode;
    /**
     * Shown with a method-specific text by handleEmptyResult and hidden again as soon as a
     * non-empty adapter is set.
     */
    private TextView mEmptyText;
    /**
     * Network error view shown by showErrorViews and hidden again by the refresh button.
     */
    private View mErrorView;
    /**
     * Created without a Looper, so it posts mRequestThread to the looper of the thread that
     * constructed the fragment.
     */
    private final Handler mHandler = new Handler();
    private IFavoriteChooserDialog mCallback;
    /**
     * Not a separate thread but a Runnable run by mHandler. It reloads the list from offset zero
     * and is the unit that the thread polling chain posts and removes.
     */
    private Runnable mRequestThread = new Runnable() {
        public void run() {
            // Only request, if view is created already.
            if (getView() != null) {
                startRequestWithoutOffset();
            }
        }
    };
    /**
     * Set only by showAsFavoritesDialog and read in onCreate to choose the dialog style. It lives
     * on this instance only, not in the arguments Bundle.
     */
    private boolean mIsDialog = false;

    /**
     * Generates a new instance of this fragment and sets the given params
     * as Bundle.
     * @param requestMethod The desired request method for the list content
     * @param headline      Given string res id for headline string resource
     * @return Instance of this fragment
     */
    public static AddEditListFragment getNewInstance(final RequestMethods requestMethod,
                                                     final int headline) {
        // onCreate reads "requestMethod" back from these arguments. onViewCreated and
        // handleSuccessRequest read "headline" and compare it with fixed resource ids to change
        // the screen's appearance.
        AddEditListFragment returnFragment = new AddEditListFragment();
        Bundle arg = new Bundle();
        arg.putInt("headline", headline);
        arg.putSerializable("requestMethod", requestMethod);
        returnFragment.setArguments(arg);
        return returnFragment;
    }

    /**
     * Creates and shows this Fragment as a dialog for favorite selection.
     * @param fm       Needed FragmentManager to show dialog
     * @param listener The FavoriteDialogListener to get the selected item
     */
    public static void showAsFavoritesDialog(final FragmentManager fm,
                                             final IFavoriteChooserDialog listener) {
        // The list is always the favorites list, and the headline is passed as a raw resource id.
        AddEditListFragment frag = getNewInstance(RequestMethods.FAVORITES_GET_FAVORITES,
                2131165546);
        // Both fields are set before show(), so onCreate already sees mIsDialog as true and item
        // clicks are routed to the listener.
        frag.mCallback = listener;
        frag.mIsDialog = true;
        // If showing fails, the error is only logged and the listener is never called.
        try {
            frag.show(fm, "favoriteChooser");
        } catch (Exception e) {
            Log.e(TAG, "showDialog: ", e);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // setStyle has to run before the dialog is created, which is why it sits at the start of
        // onCreate.
        if (mIsDialog) {
            setStyle(DialogFragment.STYLE_NO_TITLE,
                    2131296301);
        }

        // The request method is restored from the arguments before super.onCreate runs, so it is
        // already in place for the base class.
        if (getArguments() != null) {
            setCurrentListReqMethod((RequestMethods) getArguments().getSerializable(
                    "requestMethod"));
        }

        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The inflated layout must contain every view looked up in onViewCreated and
        // handleSuccessRequest: the list, empty, empty_text, network_error, button_refresh, title,
        // justFlatrate and total_visitors.
        return inflater.inflate(2130903086, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEmptyText = (TextView) view.findViewById(R.id.empty_text);

        // The refresh button undoes showErrorViews. It shows the list again, hides the error,
        // shows the loading view again and reloads from offset zero.
        view.findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                getListView().setVisibility(View.VISIBLE);
                mErrorView.setVisibility(View.GONE);
                // The loading view is looked up in the fragment root, not in the clicked button.
                if (getView() != null && getView().findViewById(R.id.empty) != null) {
                    getView().findViewById(R.id.empty).setVisibility(View.VISIBLE);
                }
                startRequestWithoutOffset();
            }
        });

        // This is assigned after the click listener is registered, but the listener only reads it
        // on a click, by which time the field is set.
        mErrorView = view.findViewById(R.id.network_error);
        setListView((ListView) view.findViewById(R.id.list));
        // The ListView shows this loading view while it has no adapter or an empty one.
        // handleEmptyResult and showErrorViews hide it explicitly.
        getListView().setEmptyView(view.findViewById(R.id.empty));
        getListView().setOnItemClickListener(this);
        getListView().setOnScrollListener(this);
        // Each row fades in, and each row starts after 0.3 of the fade duration of the row before
        // it.
        LayoutAnimationController controller =
                new LayoutAnimationController(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in), 0.3f);
        getListView().setLayoutAnimation(controller);

        TextView headline = (TextView) view.findViewById(R.id.title);
        // The headline resource text is upper-cased with the default locale.
        headline.setText(getResources().getString(getArguments().getInt("headline"))
                .toUpperCase(Locale.getDefault()));

        // The private message action appearance should differ a little bit.
        if (getArguments().getInt("headline") == 2131165554) {
            view.setBackgroundColor(getResources().getColor(2131427358));
            // If private messages are included in flatrate, then show a flatrate cheat sheet.
            if (PriceListHelper.getCostStatus("user_action_private_message_write",
                    getContext()) < 3) {
                ImageView free = (ImageView) view.findViewById(R.id.justFlatrate);
                ImageLoader.getInstance().displayImage(
                        PriceListHelper.getFreeUserActionImage("user_action_private_message_write",
                                getContext()),
                        free);
                // Tapping the image opens FlatrateBookFragment with "key.origin" naming the user
                // action. This cast requires the host activity to be an ABaseActivity.
                free.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        FlatrateBookFragment fragment = new FlatrateBookFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("key.origin",
                                "user_action_private_message_write");
                        fragment.setArguments(bundle);
                        ((ABaseActivity) getActivity()).setContentFragment(fragment,
                                ((ABaseActivity) getActivity(
                                )).getTagForFragmentClass(FlatrateBookFragment.class));
                    }
                });
                free.setVisibility(View.VISIBLE);
            }
        }

        // The profile visitors action appearance should differ a little bit.
        if (getArguments().getInt("headline") == 2131165549
                && PriceListHelper.getCostStatus("user_action_profile_visitors",
                getContext()) < 3) {
            ImageView free = (ImageView) view.findViewById(R.id.justFlatrate);
            ImageLoader.getInstance().displayImage(
                    PriceListHelper.getFreeUserActionImage("user_action_profile_visitors",
                            getContext()),
                    free);
            free.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    FlatrateBookFragment fragment = new FlatrateBookFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("key.origin",
                            "user_action_profile_visitors");
                    fragment.setArguments(bundle);
                    ((ABaseActivity) getActivity()).setContentFragment(fragment,
                            ((ABaseActivity) getActivity(
                            )).getTagForFragmentClass(FlatrateBookFragment.class));
                }
            });
            free.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first page is requested here, after onViewCreated has set up the list and the other
        // views it uses.
        startRequestWithoutOffset();
    }

    @Override
    protected void handleListResult(final MainResponse response,
                                    final RequestMethods method,
                                    final boolean withAddToList,
                                    final ActionDialog.IActionDialogFinishedCallback callback,
                                    final int callbackId) {
        // The base class handles the reply first; the branches below only add behaviour for this
        // screen.
        super.handleListResult(response, method, withAddToList, callback, callbackId);

        // Handle thread request from every X seconds.
        if (method == RequestMethods.PRIVATE_MESSAGE_GET_THREADS) {
            // Re-schedules the thread poll on every thread response, success or not, as one chain
            // and not while paused; getDuration is used directly as the delay in milliseconds.
            mHandler.removeCallbacks(mRequestThread);
            if (isResumed()) {
                mHandler.postDelayed(mRequestThread, response.getDuration());
            }
        }

        // If News.FeedActivity notify the MainActivity to get the new counter of unread news.
        if (method == RequestMethods.NEWS_GET_FEED
                && response.isSuccess()
                && getActivity() != null
                && getActivity() instanceof ABaseActivity) {
            ((ABaseActivity) getActivity()).requestUnreadNewsCounter();
        }

        // Handle success.
        if (method == getCurrentListReqMethod()) {
           // On success, data goes to handleSuccessRequest. On failure of the current list, thread
           // poll failures are silent. Otherwise an existing adapter only gets its loading error
           // flag set, for example when a later page fails, and the full error view appears only
           // when a first page fails with no adapter.
           if (response.isSuccess()) {
               handleSuccessRequest(response, method, withAddToList);
           } else {
               // The thread request is user hidden.
               if (method != RequestMethods.PRIVATE_MESSAGE_GET_THREADS) {
                   // Handle error...
                   if (getListView().getAdapter() != null) {
                       ((AAddEditBaseAdapter) getListView().getAdapter()).setLoadingError();
                   } else if (!withAddToList) {
                       showErrorViews();
                   }
               }
           }
        } else if (method
                == AddEditListHelper.getDeleteRequestMethod(getCurrentListReqMethod())) {
            // This is the reply to deleteItems, whose delete method is derived from the current
            // list method. The adapter is assumed to be present because the deletion started from
            // it.
            AAddEditBaseAdapter adapter = (AAddEditBaseAdapter) getListView().getAdapter();
            // Closes the progress dialog that deleteItems opened.
            dismissDialog();
            if (response.isSuccess()) {
                // We deleted everything.
                if (adapter.removeDeletedData()) {
                    handleEmptyResult();
                }
                // Finishing the mode triggers onDestroyActionMode, which clears the edit mode and
                // the row selection.
                mActionMode.finish();
            } else {
                // On failure, the pending removal list is discarded and the list is reloaded from
                // offset zero, so the screen matches the server again.
                mActionMode.finish();
                adapter.resetArrayToDelete();
                startRequestWithoutOffset();
            }
        }
    }

    /**
     * Handles the success request and uses input data to add them
     * to the adapter or create a new one.
     * @param response        MainResponse, result from server.
     * @param method          RequestMethod, given method for success handling.
     * @param withAddToList   boolean, if we need to add data to current adapter or
     *                        create a new one.
     */
    private void handleSuccessRequest(final MainResponse response,
                                      final RequestMethods method,
                                      final boolean withAddToList) {
        // withAddToList false means a first page or refresh, which replaces the adapter; true
        // means a further page appended to the current one. After either case, a non-zero visitors
        // count in the reply is shown in total_visitors, but only on the profile visitors screen.
        if (!withAddToList) {
            if (AddEditListHelper.isEmpty(response, getCurrentListReqMethod())) {
                // Method to handle empty results.
                getListView().setAdapter(null);
                // The adapter is cleared first, so the options menu rebuilt in handleEmptyResult
                // hides the delete item.
                handleEmptyResult();
            } else {
                // Set the retrieved data to adapter.
                getListView().setAdapter(AddEditListHelper.getAdapter(response,
                        getCurrentListReqMethod(),
                        getActivity())
                );
                // Rebuild the options menu to show the delete button in ActionBar.
                getActivity().supportInvalidateOptionsMenu();
                // Hides an empty text left over from an earlier empty result.
                mEmptyText.setVisibility(View.GONE);
            }
        } else {
            // Reached end of scrolling if response list is empty.
            if (AddEditListHelper.getResponseArraySize(response,
                    getCurrentListReqMethod()) == 0) {
                // A following page with zero entries marks the list as complete and removes the
                // adapter's loading state.
                setListAtEnd(true);
                ((AAddEditBaseAdapter) getListView().getAdapter()).setListLoading(false);
            } else {
                // We have a result, so add it to the adapter.
                AddEditListHelper.addToCurrentList(response, getListView().getAdapter(),
                        getCurrentListReqMethod());
            }
        }

        // Get visitors count for user action profile visitors.
        if (getArguments().getInt("headline") == 2131165549
                && response != null
                && response.getMainResult() != null
                && response.getMainResult().getResultObjects() != null
                && response.getMainResult().getResultObjects().getVisitorsCount() != 0
                && getView() != null) {
            ((TextView) getView().findViewById(R.id.total_visitors))
                    .setText(String.format(getString(2131165633),
                            response.getMainResult().getResultObjects().getVisitorsCount()));
            ((TextView) getView().findViewById(R.id.total_visitors))
                    .setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The menu is cleared because it is rebuilt on every supportInvalidateOptionsMenu, which
        // runs after an adapter is set and after an empty result.
        menu.clear();
        // Only show the menu if the method supports it.
        if (AddEditListHelper.getOptionsMenuEnabled(getCurrentListReqMethod())) {
            // The thread list inflates a different menu resource from the other list types.
            if (getCurrentListReqMethod()
                    == RequestConstants.RequestMethods.PRIVATE_MESSAGE_GET_THREADS) {
                inflater.inflate(2131755013, menu);
            } else {
                // Show the delete button.
                inflater.inflate(2131755011, menu);
                // Without items, the edit mode is redundant.
                if (getListView() != null) {
                    // The delete item shows only when the adapter has more than one row. For
                    // example, a count of 1 hides it and a count of 2 shows it.
                    menu.findItem(R.id.menu_delete).setVisible(
                            !(getListView().getAdapter() == null
                                    || getListView().getAdapter().getCount() <= 1));
                }
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        boolean consumed = false;
        switch (itemId) {
            case R.id.action_new_message:
                // Opens NewPrivateChatActivity to start a new private chat.
                startActivity(new Intent(getActivity(), NewPrivateChatActivity.class));
                consumed = true;
                break;
            case R.id.menu_delete:
                // Starting the mode calls onCreateActionMode and then onPrepareActionMode, which
                // switches the adapter into edit mode.
                mActionMode = getActivity().startActionMode(this);
                mActionMode.setTitle("Abbrechen");

                // The activity callback locks the right drawer while the delete mode is open.
                if (mActivityCallback != null) {
                    Log.d(TAG, "onOptionsItemSelected: locking = true");
                    mActivityCallback.lockRightMenuDrawer(true);
                }
                consumed = true;
            // The menu_delete case has no break of its own and continues into default, which only
            // breaks.
            default:
                break;
        }
        // Items not handled here go on to the base class.
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Resets the edit mode of given adapter and delete all items from selection.
     * @param adapter AAddEditBaseAdapter, The adapter, where edit mode and selection
     *                should be resettet.
     */
    private void resetEditModeAndSelection(final AAddEditBaseAdapter adapter) {
        // Reset the adapters edit mode.
        adapter.setEditMode(false);
        // Reset the selection.
        for (int i = 0; i < getListView().getChildCount(); i++) {
            // Unchecks each visible row and clears the ListView's choice state.
            getListView().setItemChecked(i, false);
            getListView().clearChoices();
        }
    }

    /**
     * Deletes items if they are marked as selected.
     */
    private void deleteItems() {
        // Builds the request parameters from indexed keys using the method's second parameter
        // name. For example, if rows 2 and 5 are checked and the name is X, the map gets X[0] set
        // to row 2's deletion id and X[1] set to row 5's.
        HashMap<String, String> mapForItems = new HashMap<>();
        ArrayList<Object> listToRemove = new ArrayList<>();
        AAddEditBaseAdapter adapter = (AAddEditBaseAdapter) getListView().getAdapter();
        String secondaryParameter =
                AddEditListHelper.getSecondParameter(getCurrentListReqMethod());
        int cnt = 0;

        // Scans every adapter item, not just visible rows, and relies on each BaseAdapterItem's
        // own edit mode checked flag rather than the ListView selection.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null
                    && adapter.getItem(i) instanceof BaseAdapterItem
                    && ((BaseAdapterItem) adapter.getItem(i)).isCheckedInEditMode()) {
                Log.d(TAG, "Position " + i + " selected + Id " + adapter.getItemId(i));
                // The key index is cnt, not i, so the keys stay dense from 0 however the checked
                // rows are spread.
                mapForItems.put(secondaryParameter + "[" + cnt + "]",
                        adapter.getDeletionItemId(i));
                listToRemove.add(adapter.getItem(i));
                cnt++;
            }
        }

        // Only start request if a checkbox is marked.
        if (cnt > 0) {
            // The progress dialog is dismissed in the delete branch of handleListResult.
            createProgressDialog();
            // Set the list to remove to use, if the adapter needs to be updated.
            adapter.setArrayToRemove(listToRemove);
            RequestMethods method =
                    AddEditListHelper.getDeleteRequestMethod(getCurrentListReqMethod());
            // user_id is added after the loop, alongside the indexed item keys.
            mapForItems.put("user_id", getStoredUserId());
            // handleListResult recognises the reply by this same delete method.
            mRetrofitRequestInterface.startRequest(method.getMethodStringRetrofit(),
                    RequestHelper.getRequestValuesMap(mapForItems),
                    new AddToListResponse(method,
                            false,
                            true));
        } else {
            // When nothing is checked, no request is sent, a toast is shown and the action mode
            // stays open.
            Toast.makeText(
                    getActivity(),
                    "Es m\u00fcssen Elemente ausgesucht werden...",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view,
                            final int pos, final long id) {
        // mItemClickErrorHandled is read only after super.onItemClick has run. When it is set,
        // neither navigation nor favorite selection happens.
        super.onItemClick(adapterView, view, pos, id);

        // Without a callback, a row opens its detail screen. With one, the fragment is acting as
        // the favorites dialog.
        if (mCallback == null && !mItemClickErrorHandled) {
            handleListClick(adapterView, view, pos, id);
        } else if (!mItemClickErrorHandled) {
            if (adapterView.getAdapter() instanceof FavoritesAdapter) {
                FavoritesAdapter adapter = (FavoritesAdapter) adapterView.getAdapter();
                mCallback.onNicknameChosen(adapter.getItem(pos).getFavoriteNickname());
                // The dialog closes only after the chosen nickname has been delivered.
                dismiss();
            } else {
                Log.e(TAG, "List item click not handled!");
            }
        }
    }

    private void handleListClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // The scale-up transition starts from the tapped row's position and measured size.
        Bundle opt = ActivityOptionsCompat.makeScaleUpAnimation(
                view,
                view.getLeft(),
                view.getTop(),
                view.getMeasuredWidth(),
                view.getMeasuredHeight()).toBundle();
        AAddEditBaseAdapter adapter = (AAddEditBaseAdapter) adapterView.getAdapter();
        // No row navigates while the adapter is in edit mode, so taps there only affect checking.
        // News rows are handled separately from the other list types.
        if (!adapter.isInEditMode() && !mItemClickErrorHandled
                && adapterView.getAdapter() instanceof NewsAdapter) {
            NewsAdapter newsAdapter = (NewsAdapter) adapterView.getAdapter();
            News newsItem = newsAdapter.getItem(pos);
            // Check if its the new present News Entry.
            if (newsItem.getType().equals("new_present")) {
                if (mActivityCallback != null) {
                    Intent myPresentsIntent =
                            new Intent(getActivity(), GiftPresentActivity.class);
                    myPresentsIntent.putExtra("launchMode",
                            1);
                    startActivity(myPresentsIntent);
                }
            } else {
                // A news entry with a private chat id opens that thread, titled by the initiator's
                // nickname, provided one-to-one chat is allowed. Otherwise a toast explains the
                // restriction.
                if (newsItem.getPrivateChatId() != null) {
                    if (UserStatusHelper.isOneToOneAllowed(getActivity())) {
                        ActivityCompat.startActivity(
                                getActivity(),
                                AddEditListHelper.getIntent(getActivity(),
                                        RequestMethods.PRIVATE_MESSAGE_GET_THREADS,
                                        newsItem.getPrivateChatId().longValue(),
                                        new MsgThreads(
                                                newsItem.getInitiatorNickname(getResources()))),
                                opt);
                    } else {
                            RTLToast.showRTLToast(getActivity(),
                                    getString(2131165369));
                    }
                } else {
                    // Other news entries open the screen for the current method, using the
                    // initiator's id instead of the row id.
                    ActivityCompat.startActivity(
                            getActivity(),
                            AddEditListHelper.getIntent(getActivity(),
                                    getCurrentListReqMethod(),
                                    newsItem.getInitiatorId().intValue(),
                                    null),
                            opt);
                }
            }
        } else if (!adapter.isInEditMode() && !mItemClickErrorHandled) {
            // Thread rows pass the MsgThreads item along with the row id, so the opened chat gets
            // the thread data.
            if (adapter instanceof PrivateMsgThreadsAdapter) {
                MsgThreads item =
                        ((PrivateMsgThreadsAdapter) adapter).getItem(pos);
                ActivityCompat.startActivity(
                        getActivity(),
                        AddEditListHelper.getIntent(getActivity(), getCurrentListReqMethod(),
                                id, item),
                        opt);
            } else {
                // For the remaining adapters, rows with an id of zero or less open nothing.
                if (id > 0) {
                    ActivityCompat.startActivity(
                            getActivity(),
                            AddEditListHelper.getIntent(getActivity(), getCurrentListReqMethod(),
                                    id, null),
                            opt);
                }
            }
        }
    }

    @Override
    public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
        // Returning true lets the mode start. The menu itself is filled in onPrepareActionMode.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        // Each time the mode is prepared, it turns on the adapter's edit mode and multiple choice
        // on the list and inflates the mode's menu.
        AAddEditBaseAdapter adapter = (AAddEditBaseAdapter) getListView().getAdapter();
        adapter.setEditMode(true);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getActivity().getMenuInflater().inflate(2131755010, menu);
        return true;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
        boolean handled = false;
        // Only this menu id triggers deletion. Other items return false, and the mode stays open.
        if (item.getItemId() == 2131559015) {
                deleteItems();
            handled = true;
        }

        return handled;
    }

    @Override
    public void onDestroyActionMode(final ActionMode mode) {
        // This runs both after finish() in handleListResult and when the user closes the mode.
        // Either way the adapter leaves edit mode and the selection is cleared.
        AAddEditBaseAdapter adapter = (AAddEditBaseAdapter) getListView().getAdapter();
        resetEditModeAndSelection(adapter);
    }

    /**
     * Hides the list, if no item is there to show and shows the according text.
     */
    private void handleEmptyResult() {
        // Hide the empty view.
        getView().findViewById(R.id.empty).setVisibility(View.GONE);
        // Set the view to visible.
        mEmptyText.setVisibility(View.VISIBLE);
        // The text depends on the current list method. Invalidating the menu afterwards lets
        // onCreateOptionsMenu hide the delete item. This also runs when a delete has removed every
        // entry.
        mEmptyText.setText(
                AddEditListHelper.getEmptyString(
                        getCurrentListReqMethod(),
                        getResources(),
                        getContext())
        );
        // Hide the delete button from options menu.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restart the scheduled request.
        if (getCurrentListReqMethod()
                == RequestConstants.RequestMethods.PRIVATE_MESSAGE_GET_THREADS) {
            // Posting at once starts the polling chain. After that, every thread reply reschedules
            // the next poll in handleListResult.
            mHandler.post(mRequestThread);
        }
        if (getCurrentListReqMethod() == RequestConstants.RequestMethods.NEWS_GET_FEED) {
            // Only the news feed list reports a screen view to analytics.
            String screenName = "Neuigkeiten";
            AnalyticsHelper.trackScreen(BaseApplication.getTrackerInstance(getActivity()),
                    screenName);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop all thread running requests.
        if (getCurrentListReqMethod()
                == RequestConstants.RequestMethods.PRIVATE_MESSAGE_GET_THREADS) {
            // Removes any pending poll. A reply that arrives after the pause sees isResumed as
            // false and does not reschedule.
            mHandler.removeCallbacks(mRequestThread);
        }
    }

    /**
     * Used only when a first page fails with no adapter. The list is set to INVISIBLE rather than
     * GONE, and the refresh button reverses all three changes.
     */
    private void showErrorViews() {
        getView().findViewById(R.id.empty).setVisibility(View.GONE);
        getListView().setVisibility(View.INVISIBLE);
        mErrorView.setVisibility(View.VISIBLE);
    }

}
