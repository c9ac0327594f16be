/*
 * Runs registration in one content frame: a start screen with a next button, a phone and TAN step
 * pushed on the back stack, then the form. The next button is visible only while the start screen
 * fragment is in the frame; the back stack listener and the restore branch keep it in step. A
 * successful TAN clears the back stack and replaces the content with the form for the returned
 * nickname.
 */
package de.seltato.meinchatportal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import de.seltato.meinchatportal.fragments.PhoneNrFragment;
import de.seltato.meinchatportal.fragments.RegisterFormFragment;
import de.seltato.meinchatportal.fragments.RegisterQuestionFragment;

/**
 * Registration: the start screen, then the phone number with its TAN, then the form.
 */
public class RegisterActivity extends AppCompatActivity implements PhoneNrFragment.IPhoneNr {

    private View mNextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        mNextButton = findViewById(R.id.btnRegisterNext);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frameLayoutMainContent, PhoneNrFragment.newInstance())
                        .addToBackStack("phone")
                        .commit();
                mNextButton.setVisibility(View.GONE);
            }
        });
        // the phone step goes back to the start screen by popping the back stack
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Recomputed from the fragment now in the frame after each back stack change, e.g.
                // popping the phone step shows the button again.
                mNextButton.setVisibility(getSupportFragmentManager().findFragmentById(R.id.frameLayoutMainContent)
                        instanceof RegisterQuestionFragment ? View.VISIBLE : View.GONE);
            }
        });
        // A fresh start shows the start screen; on recreation the restored fragment stays and the
        // button is hidden unless that fragment is the start screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameLayoutMainContent, new RegisterQuestionFragment())
                    .commit();
        } else if (!(getSupportFragmentManager().findFragmentById(R.id.frameLayoutMainContent) instanceof RegisterQuestionFragment)) {
            mNextButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void handleSuccessTanValidation(String nickname) {
        // Emptying the back stack first means back cannot return to the phone step, and later back
        // presses take the path without a back stack.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayoutMainContent, RegisterFormFragment.newInstance(nickname))
                .commit();
        mNextButton.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.frameLayoutMainContent);
        // While the phone step is on the stack, back only pops it and the listener brings the
        // button back.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            return;
        }
        // The abort is tracked only when back leaves from the form.
        if (current instanceof RegisterFormFragment) {
            ((RegisterFormFragment) current).trackAbort(this);
        }
        startActivity(new Intent(this, StartLoginActivity.class));
        finish();
    }
}
