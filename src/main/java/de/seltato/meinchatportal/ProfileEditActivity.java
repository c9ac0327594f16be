/*
 * Hosts the fragment for editing the user's own profile, with a back arrow on the left icon and no
 * options menu.
 */
package de.seltato.meinchatportal;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import de.seltato.meinchatportal.fragments.MyProfileEditFragment;

/**
 * Activity COntaining the Edit Form of the own Profile
 */
public class ProfileEditActivity extends ABaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on a fresh start, because on recreation the fragment manager
        // restores the existing one.
        if (savedInstanceState == null) {
            mCurrentMainFragment = new MyProfileEditFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutMainContent, mCurrentMainFragment).commit();
        }
        if (findViewById(R.id.ibLeft) != null) {
            ((ImageButton) findViewById(R.id.ibLeft)).setImageResource(R.drawable.back);
        }

    }

    @Override
    public void leftMenuIconClicked(View view) {
        // With an empty back stack the icon acts as back. Otherwise one fragment is popped.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

}
