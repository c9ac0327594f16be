/*
 * Shows the new private chat fragment under tag "0" on every create and leaves the login dialog
 * hook empty.
 */
package de.seltato.meinchatportal;

import android.os.Bundle;

import de.seltato.meinchatportal.fragments.NewPrivateChatFragment;

public class NewPrivateChatActivity extends ABaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentFragment(new NewPrivateChatFragment(), "0");
    }

    @Override
    public void createLogInDialog() {
        //nothing
    }
}
