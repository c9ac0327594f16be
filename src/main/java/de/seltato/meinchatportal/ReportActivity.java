/*
 * Builds the launch intent for reporting a user and hosts ReportFragment as the whole window
 * content.
 */
package de.seltato.meinchatportal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import de.seltato.meinchatportal.fragments.ReportFragment;

/**
 * Report a user by e-mail; ReportFragment finishes it once the mail app is chosen.
 */
public class ReportActivity extends FragmentActivity {

    /**
     * The page number is put as a String extra, so it has to be read back with getString, not
     * getInt; the keys must match what the reader uses.
     */
    public static Intent getReportIntent(Context ctx, String nickname, String chatPageNr) {
        Intent intent = new Intent(ctx, ReportActivity.class);
        intent.putExtra("reportNickname", nickname);
        intent.putExtra("reportPageNr", chatPageNr);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored fragments are kept after recreation instead of adding a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ReportFragment()).commit();
        }
    }
}
