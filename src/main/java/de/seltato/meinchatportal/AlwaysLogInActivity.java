/*
 * Chooses the first screen when a user id is stored: it shows the login fragment in always-login
 * mode as the whole window content, and with no stored id it opens StartLoginActivity and closes
 * itself.
 */
package de.seltato.meinchatportal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import de.seltato.meinchatportal.fragments.LoginFragment;
import de.seltato.meinchatportal.helper.RequestHelper;

public class AlwaysLogInActivity extends AppCompatActivity{


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null){
            // A recreated screen keeps the login fragment that the fragment manager restored.
            return;
        }

        if(savedInstanceState == null && (RequestHelper.getUserId(this)!= null)){
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, LoginFragment.alwaysLoginInstance()).commit();
            return;
        }

        startActivity(new Intent(this, StartLoginActivity.class));
        finish();
    }

}
