/*
 * Shows the e-mail verification fragment as the whole window content, with no layout of its own.
 */
package de.seltato.meinchatportal;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import de.seltato.meinchatportal.fragments.EmailVerificationFragment;

/**
 * Asks the user to confirm the e-mail address.
 */
public class EmailValidationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new EmailVerificationFragment()).commit();
        }
    }
}
