/*
 * Opens either the gift fragment or the list of received presents, chosen by the launchMode extra,
 * and shows a back arrow for the left icon.
 */
package de.seltato.meinchatportal;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.fragments.AddEditListFragment;
import de.seltato.meinchatportal.fragments.GiftPresentFragment;

public class GiftPresentActivity extends ABaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launchMode of 0, which is also the default when the extra is missing, shows the gift
        // fragment tagged "gift". A value of 1 shows the received-presents list tagged
        // "myPresents", and any other value sets no fragment.
        int launchMode = getIntent().getIntExtra("launchMode", 0);
        if (launchMode == 0) {
            mCurrentMainFragment = GiftPresentFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutMainContent, mCurrentMainFragment, "gift").commit();
        } else if (launchMode == 1) {
            mCurrentMainFragment = AddEditListFragment.getNewInstance(RequestConstants.RequestMethods.USER_PRESENT_GET_PRESENT_RECEIVED, R.string.my_received_present);
            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutMainContent, mCurrentMainFragment, "myPresents").commit();
        }

        if (findViewById(R.id.ibLeft) != null) {
            ((ImageButton) findViewById(R.id.ibLeft)).setImageResource(R.drawable.back);
        }
    }

    @Override
    public void leftMenuIconClicked(View view) {
        // An empty back stack makes the icon act as back. Otherwise only the top fragment is
        // popped.
        if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
            onBackPressed();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void createLogInDialog() {
        //nothing
    }

}
