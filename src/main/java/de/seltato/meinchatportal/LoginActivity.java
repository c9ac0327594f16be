/*
 * Shows the login fragment as the whole window content, and back leads to the start screen instead
 * of whatever lies below.
 */
package de.seltato.meinchatportal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import de.seltato.meinchatportal.fragments.LoginFragment;

/**
 * Log in with name and password.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new LoginFragment()).commit();
        }
    }

    /**
     * Back starts the start screen and then finishes, so the login screen does not stay on the
     * task stack.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, StartLoginActivity.class));
        finish();
    }
}
