/*
 * Shows the privacy settings screen, whose one switch both displays and changes the analytics
 * setting kept by AnalyticsHelper; the view is inflated first, then the switch is wired up and set
 * from the stored state.
 */
package de.seltato.meinchatportal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.helper.AnalyticsHelper;

import org.jraf.android.backport.switchwidget.Switch;

/**
 * Fragment showing the privacy options available to the user
 */
public class PrivacySettingsFragment extends BaseFragment {
    Switch mAnalyticsSwitch;
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_privacy, container, false);
    }
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mAnalyticsSwitch = (Switch) view.findViewById(R.id.permissionSync);
		mAnalyticsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Each toggle writes the new state right away, so no separate save step is needed.
				AnalyticsHelper.setState(getActivity(), isChecked);
			}
		});
		// The listener is already attached here, so if the stored state differs from the layout's
		// default, this call fires it and writes that same stored value back through setState.
		mAnalyticsSwitch.setChecked(AnalyticsHelper.isAnalyticsEnabled(getActivity()));
	}
}
