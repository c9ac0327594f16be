/*
 * Inflates the static layout that starts registration. Each time the fragment resumes, it logs a
 * "Registrierung-Start" screen view; it keeps no state.
 */
package de.seltato.meinchatportal.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.seltato.meinchatportal.BaseApplication;
import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.helper.AnalyticsHelper;

public class RegisterQuestionFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_question, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen logs it again.
        AnalyticsHelper.trackScreen(BaseApplication.getTrackerInstance(getActivity()), "Registrierung-Start");
    }

}
