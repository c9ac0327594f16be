/*
 * Shows user search results as the content and a sorting list in the right drawer, with the
 * sorting fragment calling back into the results fragment. The left button is turned into a back
 * button and the welcome dialog is left out.
 */
package de.seltato.meinchatportal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;

import de.seltato.meinchatportal.fragments.SearchResultSortingFragment;
import de.seltato.meinchatportal.fragments.SearchResultsFragment;

/**
 * Results of a user search (extra "map"), with the sorting list in the right drawer.
 */
public class SearchResultActivity extends ABaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            SearchResultsFragment resultsFragment = SearchResultsFragment.getNewInstance(getIntent().getExtras());
            SearchResultSortingFragment sortingFragment = new SearchResultSortingFragment();
            // On a fresh start the sorting fragment reports to the results fragment, becomes the
            // right menu and the drawer is unlocked.
            sortingFragment.setCallback(resultsFragment);
            mRightMenuFragment = sortingFragment;
            setContentFragment(resultsFragment, getTagForFragmentClass(SearchResultsFragment.class));
            lockRightMenuDrawer(false);
        } else {
            // Recreated fragments are new objects, so the sorting callback is linked again, but
            // only when both fragments have the expected types.
            Fragment results = getSupportFragmentManager().findFragmentById(R.id.frameLayoutMainContent);
            if (mRightMenuFragment instanceof SearchResultSortingFragment && results instanceof SearchResultsFragment) {
                ((SearchResultSortingFragment) mRightMenuFragment).setCallback((SearchResultsFragment) results);
            }
        }

        // The left button may be missing from the layout, hence the null check before swapping its
        // icon.
        if (findViewById(R.id.ibLeft) != null) {
            ((ImageButton) findViewById(R.id.ibLeft)).setImageResource(R.drawable.back);
        }
    }

    @Override
    public void leftMenuIconClicked(View view) {
        onBackPressed();
    }

    @Override
    public void createLogInDialog() {
        //No welcome Dialog
    }
}
