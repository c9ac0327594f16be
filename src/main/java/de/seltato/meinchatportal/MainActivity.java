/*
 * Hosts the app's main content. On a fresh start it checks for a forced update and then either
 * jumps to the section named by a "button" intent extra or shows a chat or news start fragment.
 * onNewIntent maps menu button ids to sections and is also called from onCreate and onResume, and
 * the extra is removed after each use so the same button is not replayed. A phone number dialog
 * appears whenever a last phone number is stored.
 */
package de.seltato.meinchatportal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.fragments.AddEditListFragment;
import de.seltato.meinchatportal.fragments.BaseFragment;
import de.seltato.meinchatportal.fragments.FlatrateManageFragment;
import de.seltato.meinchatportal.fragments.PhoneNrFragment;
import de.seltato.meinchatportal.fragments.SingleChatPageFragment;
import de.seltato.meinchatportal.helper.UpdateHelper;
import de.seltato.meinchatportal.helper.UserStatusHelper;

/**
 * Main Activity where you can see different Fragments
 */
public class MainActivity extends ABaseActivity {

    @SuppressWarnings("unused")
    private static final String TAG = MainActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start-up work runs only on a fresh start, not when the activity is recreated.
        if (savedInstanceState == null) {
            UpdateHelper.checkForceUpdate(this);
            if (getIntent().hasExtra("button")) {
                onNewIntent(getIntent());
                // Removing the extra keeps onResume, which runs right after, from handling the
                // same button a second time.
                getIntent().removeExtra("button");
            } else {
                BaseFragment startFragment = getStartFrag();
                setContentFragment(startFragment, getStartFragNr(startFragment));
                if (startFragment instanceof SingleChatPageFragment) {
                    linkChatFragments((SingleChatPageFragment) startFragment);
                }
            }

        }
        // The tag check skips the dialog while a fragment tagged "msisdn" is already attached.
        if (PhoneNrFragment.getLastPhoneNr(this) != null && getSupportFragmentManager().findFragmentByTag("msisdn") == null) {
            PhoneNrFragment.showDialog(getSupportFragmentManager(), null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getIntent() != null && getIntent().hasExtra("button")) {
            onNewIntent(getIntent());
            getIntent().removeExtra("button");
        }
    }

    /**
     * Maps the start fragment to its tag: "0" for a single chat page, "1" for a list and "-1" for
     * any other type.
     */
    private String getStartFragNr(BaseFragment frag) {
        String numberInList = "-1";
        if (frag instanceof SingleChatPageFragment) {
            numberInList = "0";
        } else if (frag instanceof AddEditListFragment) {
            numberInList = "1";
        }
        return numberInList;
    }

    private BaseFragment getStartFrag() {
        BaseFragment fragment;
        // Any extras at all mean a chat start, and the "appStart" bundle, which may be absent, is
        // passed to the chat fragment.
        if (getIntent().getExtras() != null) {
            //start Chat
            Bundle bundle = getIntent().getExtras().getBundle("appStart");
            fragment = SingleChatPageFragment.getNewInstance(bundle);
        } else {
            //show the news feed the first time after login
            if (UserStatusHelper.isFirstTimeAfterLogin(getApplicationContext())) {
                fragment = AddEditListFragment.getNewInstance(RequestConstants.RequestMethods.NEWS_GET_FEED, R.string.news);
                // The flag is cleared at once, so the news feed appears only on the first start
                // after a login.
                UserStatusHelper.setFirstTimeAfterLoginOver(getApplicationContext());
            } else {
                fragment = SingleChatPageFragment.getNewInstance(null);
            }
        }
        return fragment;

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing extra gives -1, which falls to the default branch, so upNavigation(ctx, -1)
        // opens the chat and unlocks the right drawer.
        switch (intent.getIntExtra("button", -1)) {
        case R.id.ibLeftMenu1:
            balanceIconClicked(null);
            break;
        case R.id.ibLeftMenu2:
            flatIconClicked(null);
            break;
        case R.id.ibLeftMenu3:
            newsIconClicked(null);
            break;
        case R.id.ibLeftMenu4:
            showReceivedPresentsClicked();
            break;
        case R.id.ibGoToFlat:
        case R.id.flatrate_account_navigation:
            setContentFragment(new FlatrateManageFragment(), getTagForFragmentClass(FlatrateManageFragment.class));
            break;
        case R.id.ibPrivateChat:
            setContentFragment(AddEditListFragment.getNewInstance(RequestConstants.RequestMethods.PRIVATE_MESSAGE_GET_THREADS, R.string.my_chat), "4");
            break;
        default:
            chatIconClicked(null);
            lockRightMenuDrawer(false);
            break;
        }
    }

    /**
     * Intent that opens this activity with the content of the given menu button
     */
    public static Intent upNavigation(Context ctx, int position) {
        final Intent navigationIntent = new Intent(ctx, MainActivity.class);
        navigationIntent.putExtra("button", position);
        return navigationIntent;
    }
}
