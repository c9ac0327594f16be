/*
 * Hosts the main content frame and two side drawers, turns left-menu rows and header buttons into
 * content fragments, shows counters from the stored user status, reacts to status-service
 * broadcasts and runs in-app purchases through the bound Google Play billing service. A menu click
 * goes through showMenuItem to setContentFragment, which also puts a newly set mRightMenuFragment
 * into the right drawer or removes the old one. While resumed, CheckStatusService broadcasts
 * either log the user out, open e-mail validation, show server dialogs, or refresh counters and
 * send the location. A purchase goes from onPurchaseClick to the buy intent, then onActivityResult
 * and sendPurchaseToServer, then BuyIntentService, whose WORK_DONE broadcast reaches
 * mPurchaseReceiver. sendPurchaseToServer and that receiver share mPurchaseTypes and
 * mPurchasesInProgress, keyed by purchase token.
 */
package de.seltato.meinchatportal;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;

import de.seltato.meinchatportal.adapter.MenuLeftAdapter;
import de.seltato.meinchatportal.constants.RequestConstants.RequestMethods;
import de.seltato.meinchatportal.dialogfragments.ActionDialog;
import de.seltato.meinchatportal.dialogfragments.LoginDialogFragment;
import de.seltato.meinchatportal.fcm.ConsumePurchase;
import de.seltato.meinchatportal.fragments.AddEditListFragment;
import de.seltato.meinchatportal.fragments.BaseFragment;
import de.seltato.meinchatportal.fragments.ChatPagesFragment;
import de.seltato.meinchatportal.fragments.FlatrateBookFragment;
import de.seltato.meinchatportal.fragments.FlatrateManageFragment;
import de.seltato.meinchatportal.fragments.LicenseFragment;
import de.seltato.meinchatportal.fragments.MyAccountSettingsFragment;
import de.seltato.meinchatportal.fragments.OtherProfileFragment;
import de.seltato.meinchatportal.fragments.PrivacySettingsFragment;
import de.seltato.meinchatportal.fragments.PurchaseFragment;
import de.seltato.meinchatportal.fragments.PushSettingsFragment;
import de.seltato.meinchatportal.fragments.SearchFragment;
import de.seltato.meinchatportal.fragments.SingleChatPageFragment;
import de.seltato.meinchatportal.fragments.SupportFragment;
import de.seltato.meinchatportal.fragments.WebFragment;
import de.seltato.meinchatportal.helper.PriceListHelper;
import de.seltato.meinchatportal.helper.RTLToast;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.helper.UserStatusHelper;
import de.seltato.meinchatportal.http.BuyIntentService;
import de.seltato.meinchatportal.http.CheckStatusService;
import de.seltato.meinchatportal.http.LocationTask;
import de.seltato.meinchatportal.interfaces.RetrofitRequestInterface;
import de.seltato.meinchatportal.json.ActionObject;
import de.seltato.meinchatportal.json.MainResponse;
import de.seltato.meinchatportal.json.PaymentPackage;
import de.seltato.meinchatportal.models.MenuItem;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Base of the app's main screens: header with the left menu button, the left navigation drawer
 * (menu list, menu buttons and counters), the right drawer (mRightMenuFragment), the main content
 * frame, the status service and its broadcasts, and the Google Play billing for purchases.
 */
public abstract class ABaseActivity extends AppCompatActivity implements PurchaseFragment.IPurchase {

    private static final String TAG = ABaseActivity.class.getSimpleName();

    /**
     * Billing API version passed to every getBuyIntent and getPurchases call.
     */
    private static final int API_VERSION = 3;
    /**
     * Request codes that tell the purchase result in onActivityResult and the location permission
     * result in onRequestPermissionsResult apart from other results.
     */
    private static final int REQUEST_CODE_PURCHASE = 1001;
    private static final int REQUEST_CODE_LOCATION = 1002;

    /**
     * Set by setContentFragment, or taken back from the FragmentManager in onCreate after
     * recreation.
     */
    protected BaseFragment mCurrentMainFragment;
    /**
     * Must be set before setContentFragment for it to appear in the right drawer.
     * setContentFragment clears it when it removes the drawer content.
     */
    protected BaseFragment mRightMenuFragment;

    /**
     * The fragment that is in the right drawer now; a new mRightMenuFragment differs from it.
     */
    private BaseFragment mShownRightMenuFragment;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private MenuLeftAdapter mMenuAdapter;
    /**
     * Built once in onCreate. An item's index is its row in mDrawerList and also the string tag of
     * its content fragment, so both must keep the same order.
     */
    private List<MenuItem> mMenuItems;

    /**
     * Null until onServiceConnected and again after a disconnect or onDestroy, so every billing
     * call checks it first.
     */
    private IInAppBillingService mBillingService;
    /**
     * Result of bindService. unbindService runs only when it is true.
     */
    private boolean mBillingBound;
    /**
     * Called only after the server dialog for a purchase started on this screen closes.
     */
    private IOnPurchaseSuccessListener mPurchaseSuccessListener;
    /**
     * Set just before the buy flow starts and read back in onActivityResult. Only one pending
     * purchase is held, so a second buy overwrites the first.
     */
    private String mPendingPackageId;
    private String mPendingPurchaseType;
    /**
     * Cleared and refilled in checkOwnedPurchases. getActiveSubscriptionTransactionIds returns
     * this same list, not a copy.
     */
    private final List<String> mActiveSubscriptionIds = new ArrayList<>();
    /** Purchase type ("inapp"/"subs") of the purchases sent to the server, by token. */
    private final HashMap<String, String> mPurchaseTypes = new HashMap<>();
    /** Tokens of the purchases the user made on this screen. */
    private final Set<String> mPurchasesInProgress = new HashSet<>();

    /**
     * One Retrofit client per activity instance. Gson turns every reply into MainResponse, and the
     * endpoint is passed through RequestHelper.getApiEndpoint.
     */
    private final RetrofitRequestInterface mRetrofitRequestInterface = new RestAdapter.Builder()
            .setLogLevel(BaseFragment.LOG_LEVEL)
            .setEndpoint(RequestHelper.getApiEndpoint("https://backend.example/api/query/json/"))
            .setConverter(new GsonConverter(new Gson()))
            .build()
            .create(RetrofitRequestInterface.class);

    /**
     * Implemented by the screen that wants to react once a purchase has been recorded and its
     * dialog closed.
     */
    public interface IOnPurchaseSuccessListener {
        void onPurchaseSuccess();
    }

    /**
     * Intent that opens the main screen with the content of the given menu button.
     */
    public static Intent getIntentForNotificationStart(Context ctx, int buttonId) {
        // Delegates wholly to MainActivity.upNavigation.
        return MainActivity.upNavigation(ctx, buttonId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order: layout, toolbar, left menu, header buttons, right drawer lock, state restore,
        // then the purchase receiver and the billing bind.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        mDrawerList = (ListView) findViewById(R.id.lvLeftMenu);
        // Must run before the adapter is built and before any getMenuPosition call, because both
        // read mMenuItems.
        mMenuItems = createMenuItems();
        mMenuAdapter = new MenuLeftAdapter(this, mMenuItems);
        mDrawerList.setAdapter(mMenuAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header views are added to the list here, so the click position indexes
                // mMenuItems directly.
                showMenuItem(position);
            }
        });
        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.ibLeftMenu4:
                        showReceivedPresentsClicked();
                        break;
                    case R.id.ibGoToFlat:
                        // A null user id means a guest. The flatrate management screen is not a
                        // menu item, so this button checks log-in itself.
                        if (RequestHelper.getUserId(ABaseActivity.this) == null) {
                            createLogInDialog();
                        } else {
                            openManageFlatrateScreen();
                        }
                        break;
                    case R.id.ibPrivateChat:
                        // Example: news is at position 1 and private chats at 4, so this resolves
                        // to 4. A -1 from getMenuPosition is ignored by showMenuItem.
                        showMenuItem(getMenuPosition(AddEditListFragment.class, RequestMethods.PRIVATE_MESSAGE_GET_THREADS));
                        break;
                    default:
                        break;
                }
            }
        };
        findViewById(R.id.ibLeftMenu4).setOnClickListener(buttonListener);
        findViewById(R.id.ibGoToFlat).setOnClickListener(buttonListener);
        findViewById(R.id.ibPrivateChat).setOnClickListener(buttonListener);
        // Unlocked by the screens that bring a right menu (chat pages, profile options, sorting).
        lockRightMenuDrawer(true);

        // Only a fresh start refreshes the price list. On recreation, the fields are rebuilt from
        // the restored fragments instead.
        if (savedInstanceState == null) {
            PriceListHelper.refreshPriceList(getApplicationContext());
        } else {
            // The FragmentManager restored the fragments, but not their links.
            Fragment main = getSupportFragmentManager().findFragmentById(R.id.frameLayoutMainContent);
            Fragment right = getSupportFragmentManager().findFragmentById(R.id.frameLayoutRightMenu);
            if (main instanceof BaseFragment) {
                mCurrentMainFragment = (BaseFragment) main;
            }
            if (right instanceof BaseFragment) {
                mRightMenuFragment = (BaseFragment) right;
                mShownRightMenuFragment = mRightMenuFragment;
                lockRightMenuDrawer(false);
            }
            // A restored chat page list has no callback, so picking a room would not reach the
            // restored chat page without this link.
            if (main instanceof SingleChatPageFragment && right instanceof ChatPagesFragment) {
                ((ChatPagesFragment) right).setChatPageCallback((SingleChatPageFragment) main);
            }
        }

        // Registered for the activity's whole life, unlike the status receiver, so purchase
        // results still arrive while paused. onDestroy unregisters it.
        IntentFilter purchaseFilter = new IntentFilter("de.seltato.meinchatportal.intent.action.WORK_DONE");
        purchaseFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(mPurchaseReceiver, purchaseFilter);
        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billingIntent.setPackage("com.android.vending");
        // If binding fails, mBillingService stays null and onPurchaseClick shows the "not
        // possible" toast.
        mBillingBound = bindService(billingIntent, mBillingConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so status broadcasts are handled only in
        // the foreground.
        IntentFilter statusFilter = new IntentFilter("de.rtl.intent.action.STATUS_WORK_DONE");
        statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(mStatusReceiver, statusFilter);
        // The status service is started only for a logged-in user.
        if (RequestHelper.getUserId(this) != null) {
            startService(new Intent(this, CheckStatusService.class));
        }
        // Shows the stored values at once. requestBalance refreshes them later in its callback.
        updateCounters();
        requestBalance();
    }

    @Override
    protected void onPause() {
        // stopService on a service that is not running does nothing, so guests reach this safely
        // too.
        unregisterReceiver(mStatusReceiver);
        stopService(new Intent(this, CheckStatusService.class));
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. A second unregister of the same receiver would
        // throw.
        unregisterReceiver(mPurchaseReceiver);
        if (mBillingBound) {
            unbindService(mBillingConnection);
            mBillingBound = false;
        }
        // Cleared so any later check treats billing as unavailable.
        mBillingService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when both drawers are
        // closed.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START) || mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /*
     * Content and left menu
     */

    /**
     * The left menu. The positions are the tags the app uses for its screens (chat "0", news "1",
     * private chats "4", favourites "7", visitors "9", blocks "10", transactions "14", rules "19",
     * help "20", price list "21", AGB "24", privacy "25"). Items that need an account are inactive
     * for guests.
     */
    private List<MenuItem> createMenuItems() {
        // Read once. The items keep this active flag for the activity's life.
        boolean loggedIn = RequestHelper.getUserId(this) != null;
        Bundle ownProfile = new Bundle();
        // Never handed out directly: showMenuItem copies it into each new OtherProfileFragment's
        // arguments.
        ownProfile.putInt("profile_type", 1001);

        // Inserting or moving an item shifts every later position, and with it the tags and the
        // indices named in the Javadoc.
        List<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem(R.string.menu_title_chat, true, false, SingleChatPageFragment.class));
        items.add(new MenuItem(R.string.my_news, loggedIn, false, AddEditListFragment.class, null, RequestMethods.NEWS_GET_FEED, R.string.news));
        items.add(new MenuItem(R.string.menu_title_search, true, false, SearchFragment.class));
        // Header rows have no fragment class. getMenuPosition and showMenuItem skip them.
        items.add(new MenuItem(R.string.menu_header_contacts, true, true, null));
        items.add(new MenuItem(R.string.my_private_chat, loggedIn, false, AddEditListFragment.class, null, RequestMethods.PRIVATE_MESSAGE_GET_THREADS, R.string.my_chat));
        items.add(new MenuItem(R.string.menu_title_my_profile, loggedIn, false, OtherProfileFragment.class, ownProfile));
        items.add(new MenuItem(R.string.menu_header_lists, true, true, null));
        items.add(new MenuItem(R.string.caption_title_favorites, loggedIn, false, AddEditListFragment.class, null, RequestMethods.FAVORITES_GET_FAVORITES, R.string.caption_title_favorites));
        items.add(new MenuItem(R.string.my_received_present, loggedIn, false, AddEditListFragment.class, null, RequestMethods.USER_PRESENT_GET_PRESENT_RECEIVED, R.string.my_received_present));
        items.add(new MenuItem(R.string.caption_title_visitors, loggedIn, false, AddEditListFragment.class, null, RequestMethods.VISITOR_GET_VISITORS, R.string.caption_title_visitors));
        items.add(new MenuItem(R.string.caption_title_blocks, loggedIn, false, AddEditListFragment.class, null, RequestMethods.BLOCK_GET_BLOCKS, R.string.caption_title_blocks));
        items.add(new MenuItem(R.string.menu_header_account, true, true, null));
        items.add(new MenuItem(R.string.menu_title_purse, loggedIn, false, PurchaseFragment.class));
        items.add(new MenuItem(R.string.menu_title_flatrate, loggedIn, false, FlatrateBookFragment.class));
        items.add(new MenuItem(R.string.caption_title_accountactivity, loggedIn, false, AddEditListFragment.class, null, RequestMethods.TRANSACTION_GET, R.string.caption_title_accountactivity));
        items.add(new MenuItem(R.string.menu_title_account_settings, loggedIn, false, MyAccountSettingsFragment.class));
        items.add(new MenuItem(R.string.menu_title_push_settings, loggedIn, false, PushSettingsFragment.class));
        items.add(new MenuItem(R.string.menu_title_privacy_settings, true, false, PrivacySettingsFragment.class));
        items.add(new MenuItem(R.string.menu_header_info, true, true, null));
        items.add(new MenuItem(R.string.menu_title_rules, true, false, WebFragment.class, null, RequestMethods.WEB_CHAT_RULES, 0));
        items.add(new MenuItem(R.string.menu_title_help, true, false, WebFragment.class, null, RequestMethods.WEB_HELP, 0));
        items.add(new MenuItem(R.string.menu_title_price_list, true, false, WebFragment.class, null, RequestMethods.WEB_PRICE_LIST, 0));
        items.add(new MenuItem(R.string.menu_title_support, true, false, SupportFragment.class));
        items.add(new MenuItem(R.string.menu_title_imprint, true, false, WebFragment.class, null, RequestMethods.WEB_IMPRESSUM, 0));
        items.add(new MenuItem(R.string.menu_title_agb, true, false, WebFragment.class, null, RequestMethods.WEB_AGB, 0));
        items.add(new MenuItem(R.string.menu_title_privacy, true, false, WebFragment.class, null, RequestMethods.WEB_DATENSCHUTZ, 0));
        items.add(new MenuItem(R.string.menu_title_licenses, true, false, LicenseFragment.class));
        return items;
    }

    /**
     * Linear search for the first non-header item of exactly this class. A null method matches any
     * method, so AddEditListFragment with null resolves to news at 1, while VISITOR_GET_VISITORS
     * resolves to 9.
     */
    private int getMenuPosition(Class<? extends BaseFragment> fragmentClass, RequestMethods method) {
        for (int i = 0; i < mMenuItems.size(); i++) {
            MenuItem item = mMenuItems.get(i);
            if (!item.isHeader() && item.getFragmentClass() == fragmentClass
                    && (method == null || method == item.getRequestMethod())) {
                return i;
            }
        }
        // Returned when nothing matches. showMenuItem ignores it, and getTagForFragmentClass falls
        // back to the class name.
        return -1;
    }

    /**
     * Shows the screen of the left menu item at the given position; a guest gets the log-in dialog
     * for an item that needs an account.
     */
    private void showMenuItem(int position) {
        // Catches the -1 from getMenuPosition and taps on header rows.
        if (position < 0 || position >= mMenuItems.size() || mMenuItems.get(position).isHeader()) {
            return;
        }
        MenuItem item = mMenuItems.get(position);
        // Drawers close first, so the log-in dialog is not under an open menu.
        if (!item.isActive()) {
            closeDrawers();
            createLogInDialog();
        } else if (item.getFragmentClass() == SingleChatPageFragment.class) {
            // Chat goes through chatIconClicked, so its chat list is also placed in the right
            // drawer.
            chatIconClicked(null);
        } else {
            // Reuses a fragment the item holds. Otherwise a new one is built by reflection, which
            // needs a public no-argument constructor; if that fails, the error is logged and
            // nothing changes.
            BaseFragment fragment = item.getFrag();
            if (fragment == null) {
                try {
                    fragment = item.getFragmentClass().newInstance();
                } catch (Exception e) {
                    Log.e(TAG, "showMenuItem: " + item.getFragmentClass(), e);
                    return;
                }
                if (item.getBundle() != null) {
                    // A copy, so top-level changes the fragment makes to its arguments do not
                    // reach the item's bundle.
                    fragment.setArguments(new Bundle(item.getBundle()));
                }
            }
            // The position string becomes the tag, which setContentFragment parses back to check
            // the row.
            setContentFragment(fragment, String.valueOf(position));
        }
    }

    /**
     * Replaces the main content with the fragment under the tag (null and "" allowed). A new
     * mRightMenuFragment goes into the right drawer with it; a right menu of the previous content
     * is removed and the right drawer locked.
     */
    public void setContentFragment(BaseFragment fragment, String tag) {
        mCurrentMainFragment = fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayoutMainContent, fragment, tag);
        // A right fragment is only placed if it was set since the last call. If it equals the
        // shown one, the else branch removes it. So a right menu lasts only until the next content
        // change unless a new one is set.
        if (mRightMenuFragment != null && mRightMenuFragment != mShownRightMenuFragment) {
            transaction.replace(R.id.frameLayoutRightMenu, mRightMenuFragment);
            mShownRightMenuFragment = mRightMenuFragment;
        } else if (mShownRightMenuFragment != null) {
            transaction.remove(mShownRightMenuFragment);
            mShownRightMenuFragment = null;
            mRightMenuFragment = null;
        }
        // Also called from onNewIntent, when the state may already be saved.
        transaction.commitAllowingStateLoss();
        // Only locks here. Unlocking is left to callers such as linkChatFragments.
        if (mShownRightMenuFragment == null) {
            lockRightMenuDrawer(true);
        }

        // Example: "4" checks the private chat row, while "FlatrateManageFragment" throws, stays
        // -1 and clears the check. A null tag also gives -1.
        int position = -1;
        try {
            position = tag == null ? -1 : Integer.parseInt(tag);
        } catch (NumberFormatException e) {
            // not a menu position
        }
        // Header rows are never checked even if a tag names their position.
        if (position >= 0 && position < mMenuItems.size() && !mMenuItems.get(position).isHeader()) {
            mDrawerList.setItemChecked(position, true);
        } else {
            mDrawerList.clearChoices();
        }
        closeDrawers();
    }

    /**
     * The tag of the left menu item that shows fragments of this class, else the class name.
     */
    public String getTagForFragmentClass(Class<? extends BaseFragment> fragmentClass) {
        // Example: PurchaseFragment gives "12". FlatrateManageFragment is no menu item, so it
        // gives "FlatrateManageFragment".
        int position = getMenuPosition(fragmentClass, null);
        return position < 0 ? fragmentClass.getSimpleName() : String.valueOf(position);
    }

    /**
     * Puts the chat page list into the right drawer; a room picked there is shown by the chat page.
     */
    protected void linkChatFragments(SingleChatPageFragment chatPageFragment) {
        // A new list each time. Both right-menu fields point to it, so the next setContentFragment
        // removes it unless another new right fragment is set first.
        ChatPagesFragment chatPagesFragment = new ChatPagesFragment();
        chatPagesFragment.setChatPageCallback(chatPageFragment);
        mRightMenuFragment = chatPagesFragment;
        mShownRightMenuFragment = chatPagesFragment;
        // A separate transaction committed after setContentFragment's, so the drawer content
        // change follows the main content change.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayoutRightMenu, chatPagesFragment)
                .commitAllowingStateLoss();
        lockRightMenuDrawer(false);
    }

    /*
     * Menu buttons
     */

    /**
     * Header button: opens or closes the left menu.
     */
    public void leftMenuIconClicked(View view) {
        // Opens the left drawer, or closes whichever drawer is open.
        toggleLeftMenu();
    }

    public void chatIconClicked(View view) {
        // Order matters: setContentFragment first removes any old right menu and locks the drawer.
        // Then linkChatFragments adds the new list and unlocks it. The other way round,
        // setContentFragment would remove the new list again.
        SingleChatPageFragment fragment = SingleChatPageFragment.getNewInstance(null);
        setContentFragment(fragment, "0");
        linkChatFragments(fragment);
    }

    public void newsIconClicked(View view) {
        showMenuItem(getMenuPosition(AddEditListFragment.class, RequestMethods.NEWS_GET_FEED));
    }

    /**
     * Resolves to position 12. For a guest that item is inactive, so the log-in dialog opens.
     */
    public void balanceIconClicked(View view) {
        showMenuItem(getMenuPosition(PurchaseFragment.class, null));
    }

    public void flatIconClicked(View view) {
        // Resolves to the flatrate booking item at position 13.
        showMenuItem(getMenuPosition(FlatrateBookFragment.class, null));
    }

    public void showReceivedPresentsClicked() {
        // Resolves to the received presents item at position 8.
        showMenuItem(getMenuPosition(AddEditListFragment.class, RequestMethods.USER_PRESENT_GET_PRESENT_RECEIVED));
    }

    public void openManageFlatrateScreen() {
        // Bypasses the menu, so no active check happens here. Callers check log-in themselves.
        setContentFragment(new FlatrateManageFragment(), getTagForFragmentClass(FlatrateManageFragment.class));
    }

    /*
     * Drawers
     */

    /**
     * Closes the right menu if it is open, else opens or closes the left menu. The drawers move
     * without animation, so their state is set at once.
     */
    public void toggleLeftMenu() {
        // The right drawer is checked first, so a tap never leaves both drawers open.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            mDrawerLayout.closeDrawer(GravityCompat.END, false);
        } else if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START, false);
        } else {
            mDrawerLayout.openDrawer(GravityCompat.START, false);
        }
    }

    /**
     * Opens or closes the right menu; it opens only when it has content and is not locked.
     */
    public void toggleRightMenu() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            mDrawerLayout.closeDrawer(GravityCompat.END, false);
        } else if (mShownRightMenuFragment != null
                && mDrawerLayout.getDrawerLockMode(GravityCompat.END) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
            // Closes the left drawer, so only one drawer is open.
            mDrawerLayout.closeDrawer(GravityCompat.START, false);
            mDrawerLayout.openDrawer(GravityCompat.END, false);
        }
    }

    public void closeDrawers() {
        // Closing a drawer that is already closed has no effect, so both are closed
        // unconditionally.
        mDrawerLayout.closeDrawer(GravityCompat.START, false);
        mDrawerLayout.closeDrawer(GravityCompat.END, false);
    }

    public void lockRightMenuDrawer(boolean lock) {
        // Locked closed means the drawer can't be swiped open, and toggleRightMenu won't open it
        // either.
        mDrawerLayout.setDrawerLockMode(lock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED,
                GravityCompat.END);
    }

    /*
     * Log-in prompt, counters, status
     */

    /**
     * Asks a guest to log in or to register.
     */
    public void createLogInDialog() {
        // Skips when a fragment tagged "Login" is already in the fragment manager.
        if (getSupportFragmentManager().findFragmentByTag("Login") != null) {
            return;
        }
        LoginDialogFragment.showNewDialog(getSupportFragmentManager(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Button index 0 opens log-in and any other index opens registration. This screen
                // then finishes, so the user returns through the new activity.
                startActivity(new Intent(ABaseActivity.this, which == 0 ? LoginActivity.class : RegisterActivity.class));
                finish();
            }
        });
    }

    /**
     * Asks the server for the number of unread news and shows it.
     */
    public void requestUnreadNewsCounter() {
        String userId = RequestHelper.getUserId(this);
        // Guests have no counter and send no request.
        if (userId == null) {
            return;
        }
        HashMap<String, String> reqMap = new HashMap<>();
        reqMap.put("user_id", userId);
        mRetrofitRequestInterface.startRequest(RequestMethods.NEWS_UNREAD_COUNT.getMethodStringRetrofit(),
                RequestHelper.getRequestValuesMap(reqMap), new Callback<MainResponse>() {
                    @Override
                    public void success(MainResponse mainResponse, Response response) {
                        // Any server dialog is shown before the success check, so it also appears
                        // for a failed response.
                        ActionDialog.checkForDialog(getSupportFragmentManager(), mainResponse, null, 0);
                        // A null or negative count is ignored, and the previous stored count
                        // stays.
                        if (mainResponse.isSuccess() && mainResponse.getUnreadNewsCounter() != null
                                && mainResponse.getUnreadNewsCounter().intValue() >= 0) {
                            // Stored first, because updateCounters reads only the stored status.
                            UserStatusHelper.setUnreadNewsCount(getApplicationContext(), mainResponse.getUnreadNewsCounter().intValue());
                            updateCounters();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failure is only logged. The counters keep their stored values.
                        Log.d(TAG, "requestUnreadNewsCounter failed: " + (error != null ? error.getMessage() : ""));
                    }
                });
    }

    /**
     * Asks the server for balance, free balance and flatrate, stores them (the price list's costs
     * follow the stored flatrate) and shows the balance.
     */
    private void requestBalance() {
        String userId = RequestHelper.getUserId(this);
        if (userId == null) {
            return;
        }
        HashMap<String, String> reqMap = new HashMap<>();
        reqMap.put("user_id", userId);
        mRetrofitRequestInterface.startRequest(RequestMethods.USER_GET_BALANCE.getMethodStringRetrofit(),
                RequestHelper.getRequestValuesMap(reqMap), new Callback<MainResponse>() {
                    @Override
                    public void success(MainResponse mainResponse, Response response) {
                        // Any dialog in the response is shown whether or not the request
                        // succeeded.
                        ActionDialog.checkForDialog(getSupportFragmentManager(), mainResponse, null, 0);
                        if (mainResponse.isSuccess()) {
                            // All four values are stored before updateCounters reads them.
                            UserStatusHelper.setCurrentBalance(getApplicationContext(), mainResponse.getBalance().intValue());
                            UserStatusHelper.setCurrentBalanceFree(getApplicationContext(), mainResponse.getBalanceFree().intValue());
                            UserStatusHelper.setCurrentRemainToLimit(getApplicationContext(), mainResponse.getRemainingToLimit().intValue());
                            // The flatrate is stored by its enum name.
                            UserStatusHelper.setCurrentFlat(getApplicationContext(), mainResponse.getUserFlatrate().name());
                            updateCounters();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d(TAG, "requestBalance failed: " + (error != null ? error.getMessage() : ""));
                    }
                });
    }

    /**
     * Shows balance and unread counts from the stored status.
     */
    private void updateCounters() {
        // For guests the counters are not touched. The adapter is still refreshed, so the menu
        // rows redraw.
        if (RequestHelper.getUserId(this) != null) {
            setCounter(R.id.tvLeftMenuBalance, UserStatusHelper.getBalance(this), true);
            setCounter(R.id.tvLeftMenuNewsCount, UserStatusHelper.getUnreadNewsCount(this), false);
            setCounter(R.id.tvLeftMenuPrivateChatCount, UserStatusHelper.getUnreadPrivateChatMsgCount(this), false);
        }
        // Redraws the menu rows, because the adapter may show the same stored status.
        mMenuAdapter.notifyDataSetChanged();
    }

    private void setCounter(int viewId, String value, boolean alwaysVisible) {
        TextView counter = (TextView) findViewById(viewId);
        counter.setText(value);
        // Balance always stays visible. The news and chat counts hide only when the text is
        // exactly "0": "3" shows and "0" is gone.
        counter.setVisibility(alwaysVisible || !"0".equals(value) ? View.VISIBLE : View.GONE);
    }

    /**
     * The user is blocked, deleted or has a new password: log out and go to the start screen.
     */
    private void logOutUser(String message) {
        RTLToast.showRTLToast(this, message);
        ((BaseApplication) getApplication()).setSubscriptionStatusChecked(false);
        // After this, every getUserId check treats the app as a guest.
        RequestHelper.deleteUserId(this);
        stopService(new Intent(this, CheckStatusService.class));
        Intent intent = new Intent(this, StartLoginActivity.class);
        // Clears the task, so back cannot return to screens of the logged-out user.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Broadcasts of the CheckStatusService.
     */
    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast kind travels in the extra "key_action", not in the intent's action.
            String action = intent.getStringExtra("key_action");
            if ("de.rtl.intent.action.OBJECT_SEND".equals(action)) {
                ArrayList<ActionObject> actionObjects = intent.getParcelableArrayListExtra("de.rtl.intent.action.OBJECT_SEND");
                if (actionObjects != null) {
                    for (ActionObject actionObject : actionObjects) {
                        // Only objects of type "modal_message" are shown. Other types are ignored.
                        if ("modal_message".equals(actionObject.getType())) {
                            ActionDialog.showDialog(getSupportFragmentManager(), actionObject, null, 0);
                        }
                    }
                }
            } else if ("de.rtl.intent.action.EMAIL_NOT_VALID".equals(action)) {
                startActivity(new Intent(ABaseActivity.this, EmailValidationActivity.class));
                // Finishes, so the user can't return here without passing e-mail validation.
                finish();
            } else if ("de.rtl.intent.action.STATUS_USER_BLOCKED".equals(action)) {
                logOutUser(getString(R.string.status_user_blocked));
            } else if ("de.rtl.intent.action.STATUS_USER_DELETED".equals(action)) {
                logOutUser(getString(R.string.deletedAccount));
            } else if ("de.rtl.intent.action.STATUS_USER_PASSWORD_CHANGED".equals(action)) {
                logOutUser(getString(R.string.status_user_password_changed));
            } else {
                updateCounters();
                sendLocation();
            }
        }
    };

    /**
     * Sends the device's last known location when the user's status has the location service on;
     * without the location permission, it asks for it (sent in onRequestPermissionsResult once granted).
     */
    private void sendLocation() {
        // Off by default: without the per-user flag nothing is sent and no permission is asked.
        if (UserStatusHelper.getCurrentUsersSharedPreferences(this).getBoolean("lbsActivated", false)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The network provider's last fix can be null, and then nothing is sent.
                Location location = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    new LocationTask(RequestHelper.getUserId(this)).execute(location);
                }
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is asked for, so the first result decides.
        if (requestCode == REQUEST_CODE_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendLocation();
        }
    }

    /*
     * Purchases (Google Play billing, version 3)
     */

    public void setPurchaseSuccessListener(IOnPurchaseSuccessListener listener) {
        // Holds a single listener, so a later call replaces the earlier one.
        mPurchaseSuccessListener = listener;
    }

    /**
     * Provider transaction ids (purchase tokens) of the active Google Play subscriptions.
     */
    public List<String> getActiveSubscriptionTransactionIds() {
        // Empty until billing has connected and checkOwnedPurchases has run.
        return mActiveSubscriptionIds;
    }

    /**
     * Starts the Google Play purchase of the package.
     */
    @Override
    public void onPurchaseClick(PaymentPackage payment) {
        // Guests get the log-in dialog instead of a purchase.
        if (RequestHelper.getUserId(this) == null) {
            createLogInDialog();
            return;
        }
        if (mBillingService == null || payment == null || payment.getId() == null
                || TextUtils.isEmpty(payment.getMobilePayProductId())) {
            RTLToast.showRTLToast(this, getString(R.string.purchase_not_possible));
            return;
        }
        // Only ONE_MONTH_ABO is a subscription. Every other ticket type is bought as a one-time
        // product.
        String type = payment.getTicketType() == PaymentPackage.TicketType.ONE_MONTH_ABO ? "subs" : "inapp";
        try {
            // The package id goes in as developer payload. Play returns it in the purchase data,
            // where sendPurchaseToServer reads it.
            Bundle buyBundle = mBillingService.getBuyIntent(API_VERSION, getPackageName(),
                    payment.getMobilePayProductId(), type, payment.getId().toString());
            PendingIntent buyIntent = buyBundle.getParcelable("BUY_INTENT");
            // A non-zero code means Play refused the purchase.
            if (buyBundle.getInt("RESPONSE_CODE") != 0 || buyIntent == null) {
                RTLToast.showRTLToast(this, getString(R.string.purchase_not_possible));
                return;
            }
            // Stored only once a usable buy intent exists, so a refused attempt leaves the earlier
            // pending values.
            mPendingPackageId = payment.getId().toString();
            mPendingPurchaseType = type;
            // The result returns through onActivityResult with REQUEST_CODE_PURCHASE.
            startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            Log.e(TAG, "onPurchaseClick", e);
            RTLToast.showRTLToast(this, getString(R.string.purchase_not_possible));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PURCHASE) {
            // A missing RESPONSE_CODE counts as 0, so the purchase data alone decides.
            if (resultCode == RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", 0) == 0
                    && data.getStringExtra("INAPP_PURCHASE_DATA") != null) {
                try {
                    // Marked as a user purchase, so its server dialog is shown later.
                    sendPurchaseToServer(new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")),
                            mPendingPurchaseType, mPendingPackageId, true);
                } catch (Exception e) {
                    // Malformed purchase JSON is only logged. Nothing is sent and no toast
                    // appears.
                    Log.e(TAG, "onActivityResult", e);
                }
            } else {
                // Any other result, including a Play error, shows the cancelled toast.
                RTLToast.showRTLToast(this, getString(R.string.purchase_cancelled));
            }
        }
    }

    /**
     * Lets the BuyIntentService record the purchase on the server; its WORK_DONE broadcast follows.
     */
    private void sendPurchaseToServer(JSONObject purchase, String type, String packageId, boolean byUser) {
        // optString returns "" when the token is missing, so such purchases stop at the next
        // check.
        String token = purchase.optString("purchaseToken");
        // Falls back to packageId when there is no payload. For owned purchases packageId is null,
        // so with no payload this returns null and the purchase is skipped.
        String payload = purchase.optString("developerPayload", packageId);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(payload)) {
            return;
        }
        // Lets the receiver decide by token whether to consume. A repeated token just overwrites
        // the entry.
        mPurchaseTypes.put(token, type);
        if (byUser) {
            // Only purchases made on this screen get the dialog and the listener call.
            mPurchasesInProgress.add(token);
        }
        Intent intent = new Intent(this, BuyIntentService.class);
        // These extra names are the keys BuyIntentService reads. The token comes back in its
        // broadcast as "payToken".
        intent.putExtra("payToken", token);
        intent.putExtra("orderID", purchase.optString("orderId"));
        intent.putExtra("payIdAndSoOn", payload);
        startService(intent);
    }

    /**
     * Reads the owned purchases: subscription tokens for the flatrate request; products bought but
     * not yet consumed, and once per session the subscriptions, go to the server again.
     */
    private void checkOwnedPurchases() {
        BaseApplication application = (BaseApplication) getApplication();
        // Waits for both a billing connection and a logged-in user.
        if (mBillingService == null || RequestHelper.getUserId(this) == null) {
            return;
        }
        // Cleared first, so the list shows only the subscriptions Play reports now.
        mActiveSubscriptionIds.clear();
        for (String type : new String[]{"inapp", "subs"}) {
            try {
                Bundle owned = mBillingService.getPurchases(API_VERSION, getPackageName(), type, null);
                ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                // On an error code or a missing list, this type is skipped and the other type is
                // still checked.
                if (owned.getInt("RESPONSE_CODE") != 0 || purchases == null) {
                    continue;
                }
                for (String purchaseData : purchases) {
                    JSONObject purchase = new JSONObject(purchaseData);
                    if ("subs".equals(type)) {
                        // Every owned subscription token is collected, whether or not it is sent.
                        mActiveSubscriptionIds.add(purchase.optString("purchaseToken"));
                    }
                    // Owned one-time products are sent again on every connect, because they are
                    // consumed only after the server records them. Subscriptions are sent only
                    // until the session flag is set.
                    if ("inapp".equals(type) || !application.isSubscriptionStatusChecked()) {
                        sendPurchaseToServer(purchase, type, null, false);
                    }
                }
            } catch (Exception e) {
                // An error drops the rest of this type's list, but the loop goes on with the next
                // type.
                Log.e(TAG, "checkOwnedPurchases", e);
            }
        }
        // Set even when a query failed, so subscriptions are not sent again this session.
        application.setSubscriptionStatusChecked(true);
    }

    private final ServiceConnection mBillingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Every new connection checks the owned purchases again.
            mBillingService = IInAppBillingService.Stub.asInterface(service);
            checkOwnedPurchases();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the billing process dies. Calls made until a reconnect find no service.
            mBillingService = null;
        }
    };

    /**
     * The server recorded a purchase: consume a bought product, update the balance and, for a
     * purchase made here, show the server's dialog and then tell the listener.
     */
    private final BroadcastReceiver mPurchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra("payToken");
            // remove returns and drops the type in one step. Only one-time products are consumed;
            // subscriptions and unknown tokens are not.
            if ("inapp".equals(mPurchaseTypes.remove(token)) && mBillingService != null) {
                new ConsumePurchase(mBillingService, token, getPackageName()).execute();
            }
            // Refreshes from the stored status, so the balance shown follows what is stored.
            updateCounters();
            // Purchases resent from checkOwnedPurchases are not in this set, so they get no
            // dialog.
            if (mPurchasesInProgress.remove(token)) {
                // The server's reply arrives as JSON in "transaction.modal.message" and is parsed
                // into MainResponse.
                MainResponse response = new Gson().fromJson(intent.getStringExtra("transaction.modal.message"), MainResponse.class);
                // The listener is called only when the dialog reports that it has finished.
                ActionDialog.checkForDialog(getSupportFragmentManager(), response, new ActionDialog.IActionDialogFinishedCallback() {
                    @Override
                    public void onActionDialogFinished(int callbackId) {
                        if (mPurchaseSuccessListener != null) {
                            mPurchaseSuccessListener.onPurchaseSuccess();
                        }
                    }
                }, 0);
            }
        }
    };
}
