/*
 * Shows a user's profile, with its options fragment in the right menu, built from the user_id and
 * chat_message_id intent extras. When the id is the logged-in user's own, the profile is marked as
 * the user's own and the right drawer is locked. A new intent replaces the current profile, and
 * the home button goes back to MainActivity when the screen was opened with key_notif.
 */
package de.seltato.meinchatportal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import de.seltato.meinchatportal.fragments.BaseFragment;
import de.seltato.meinchatportal.fragments.OtherProfileFragment;
import de.seltato.meinchatportal.fragments.OtherProfileOptionsFragment;
import de.seltato.meinchatportal.helper.RequestHelper;

public class OtherProfileActivity extends ABaseActivity {

    public static Intent getOtherProfileIntent(Context ctx, final String otherUserId) {
        Intent intent = new Intent(ctx, OtherProfileActivity.class);
        intent.putExtra("user_id", otherUserId);
        //noinspection ResourceType
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        //noinspection ResourceType
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private static final String TAG = OtherProfileActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleArgumentsForFragment(getIntent());

        if (findViewById(R.id.ibLeft) != null) {
            ((ImageButton) findViewById(R.id.ibLeft)).setImageResource(R.drawable.back);
        }


    }


    @Override
    public void leftMenuIconClicked(View view) {
        if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
            onBackPressed();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    private void handleArgumentsForFragment(Intent intent) {
        //handle Arguments
        Bundle bundle = new Bundle();
        bundle.putString("user_id", intent.getStringExtra("user_id"));
        bundle.putString("chat_message_id", intent.getStringExtra("chat_message_id"));
        // hasExtra guards the equals call when no user id was passed. The user's own profile gets
        // profile_type 1001.
        boolean myProfile = ((intent.hasExtra("user_id") && intent.getStringExtra("user_id").equals(RequestHelper.getUserId(this))));
        if (myProfile) {
            bundle.putInt("profile_type", 1001);
            lockRightMenuDrawer(true);
        }

        String tag = intent.getStringExtra("user_id");
        // The user id also serves as the fragment tag, and "fragmentTag" is used when no id is
        // given.
        if (tag == null) { tag = "fragmentTag"; }

        //right menu fragment
        mRightMenuFragment = OtherProfileOptionsFragment.getNewInstance(10);
        setContentFragment(OtherProfileFragment.getNewInstance(bundle, (OtherProfileOptionsFragment) mRightMenuFragment), tag);
    }

    @Override
    public void createLogInDialog() {
        //No welcome Dialog
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent: called");
        // An empty NullFragment under tag "" is set first, and then the profile for the new intent
        // replaces it.
        setContentFragment(new NullFragment(), "");
        handleArgumentsForFragment(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // When opened with key_notif, the screen starts MainActivity with -1, which shows the
            // chat, before closing. Otherwise it just closes.
            if (getIntent().hasExtra("key_notif")) {
                this.startActivity(MainActivity.upNavigation(this, -1));
            }
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class NullFragment extends BaseFragment {}
}
