/*
 * Shows the flatrate booking details fragment for a Flatrate and a ticket type passed as intent
 * extras, with a back arrow in place of the left menu icon.
 */
package de.seltato.meinchatportal;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import de.seltato.meinchatportal.fragments.FlatrateBookingDetailsFragment;
import de.seltato.meinchatportal.json.PaymentPackage;
import de.seltato.meinchatportal.models.Flatrate;

public class FlatrateBookingDetailsActivity extends ABaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are required, or no fragment is set. The ticket type string must equal a
        // TicketType constant name, because valueOf throws IllegalArgumentException for anything
        // else.
        if (getIntent() != null && getIntent().hasExtra("extra.flatrate") && getIntent().hasExtra("extra.ticket.type")) {
            setContentFragment(FlatrateBookingDetailsFragment.getNewInstance((Flatrate) getIntent().getSerializableExtra("extra.flatrate"), PaymentPackage.TicketType.valueOf(getIntent().getStringExtra("extra.ticket.type"))), getTagForFragmentClass(FlatrateBookingDetailsFragment.class));
        }
        if (findViewById(R.id.ibLeft) != null) {
            ((ImageButton) findViewById(R.id.ibLeft)).setImageResource(R.drawable.back);
        }
    }

    @Override
    public void leftMenuIconClicked(View view) {
        // With an empty back stack the icon acts as back. Otherwise it pops only the top fragment.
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
