/*
 * Shows a spinner of support request types and a send button, and turns a pick into a support
 * mail. onViewCreated wires the spinner to an adapter over the SupportTypes enum and routes send
 * clicks to sendEmail. sendEmail opens a mail chooser whose subject is the chosen type's title and
 * whose body is device info from getDeviceInfo. The first enum entry, HINT, only serves as a
 * prompt, so sending while it is selected shows a toast instead of a chooser.
 */
package de.seltato.meinchatportal.fragments;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.helper.RTLToast;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class SupportFragment extends BaseFragment implements View.OnClickListener {

	/**************************************************************************
	 ********************************* LOCAL VARS *******************************
	 **************************************************************************/

	private Spinner mSpinner;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_support, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The spinner is assigned before the click listener is attached below, so sendEmail never
		// runs with mSpinner still null.
		mSpinner = (Spinner) view.findViewById(R.id.spinner1);
		// init adapter for spinner
		mSpinner.setAdapter(new OwnSpinnerAdapter());

		view.findViewById(R.id.buttonSend).setOnClickListener(this);
	}

	/**************************************************************************
	 ********************************* ON CLICK *******************************
	 **************************************************************************/

	@Override
	public void onClick(View v) {
		// Only the send button is handled, and any other id falls through with no effect.
		switch (v.getId()) {
		case R.id.buttonSend:
			sendEmail();
			break;
		}
	}

	/**************************************************************************
	 ******************************* HELPER METHODS ***************************
	 **************************************************************************/

	/**
	 * Sends the support mail, or shows a hint if no support type was chosen
	 */
	private void sendEmail() {
		// Position 0 is HINT, so only a real type passes. For example, picking LOGIN gives
		// position 2 and sends a mail, while leaving the prompt selected gives 0 and shows the
		// toast.
		if (mSpinner.getSelectedItemPosition() > 0) {
			// call email intent to send an email
			SupportTypes type = (SupportTypes) mSpinner.getSelectedItem();
			ShareCompat.IntentBuilder.from(getActivity())
					.setType(getString(R.string.mail_type))
					.addEmailTo(getString(R.string.mail_support))
					.setSubject(type.getReadableTitle(getResources()))
					.setText(getDeviceInfo())
					.setChooserTitle(getString(R.string.chooser_support))
					.startChooser();
		} else {
			// The toast reuses the same string that HINT shows as its spinner title.
			RTLToast.showRTLToast(getActivity(), getString(R.string.supportType_hint));
		}
	}

	/**
	 * Tries to fetch information from device
	 * 
	 * @return a string containing all the information
	 */
	private String getDeviceInfo() {
		// Each line is prefixed by newLn, so the body starts with a line break followed by three
		// lines: manufacturer and model, release and SDK level, and a timestamp.
		StringBuilder info = new StringBuilder();

		newLn(info);
		info.append("Gerät: ").append(Build.MANUFACTURER).append(" - ").append(Build.MODEL);

		newLn(info);
		info.append("Android Version: ").append(Build.VERSION.RELEASE).append(" - ")
				.append(Build.VERSION.SDK_INT);

		newLn(info);
		// The no-argument SimpleDateFormat uses the default locale's pattern, so the timestamp
		// format differs between devices.
		info.append("Zeitstempel: ").append(new SimpleDateFormat().format(GregorianCalendar.getInstance().getTime()));

		return info.toString();
	}

	/**
	 * Appends a line break to the StringBuilder
	 * 
	 * @param builder to append to
	 * @return the same builder
	 */
	private StringBuilder newLn(StringBuilder builder) {
		// This uses the platform line separator rather than a fixed character.
		builder.append(System.getProperty("line.separator"));
		return builder;
	}

	/**************************************************************************
	 ******************************** SPINNER ADAPTER *************************
	 **************************************************************************/

	/**
	 * Custom adapter for the SupportTypes spinner
	 */
	private class OwnSpinnerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The item count equals the number of enum constants, with HINT included as position
			// 0.
			return SupportTypes.values().length;
		}

		@Override
		public SupportTypes getItem(int pos) {
			return SupportTypes.values()[pos];
		}

		@Override
		public long getItemId(int pos) {
			// Every item reports id 0, so selection must be read by position or item, not by id.
			return 0;
		}

		@Override
		public View getView(int pos, View row, ViewGroup parent) {
			if (row == null) {
				// A recycled row is reused as is, and only the text and colour are reset below.
				row = getLayoutInflater(null).inflate(android.R.layout.simple_list_item_1, parent, false);
			}

			TextView tv = (TextView) row.findViewById(android.R.id.text1);
			tv.setText(getItem(pos).getReadableTitle(getResources()));
			// White text is forced on every row, whatever the theme.
			tv.setTextColor(Color.WHITE);

			return row;
		}
	}

	/**
	 * List of all support requests that can be made
	 */
	private enum SupportTypes {
		/**
		 * Constant order defines the spinner positions, so HINT must stay first for the position
		 * check in sendEmail to work.
		 */
		HINT(R.string.supportType_hint, 0),
		REGISTER(R.string.supportType_register, R.string.supportType_register_desc),
		LOGIN(R.string.supportType_login, R.string.supportType_login_desc),
		CHAT_PRIVATECHAT(R.string.supportType_chat, R.string.supportType_chat_desc),
		PROFILE(R.string.supportType_profile, R.string.supportType_profile_desc),
		KONTO_PUSH_SETTINGS(R.string.supportType_pushSettings, R.string.supportType_pushSettings_desc),
		PAYMENT(R.string.supportType_payment, R.string.supportType_payment_desc),
		OTHER(R.string.supportType_other, R.string.supportType_other_desc);

		private final int mReadableName;
		@SuppressWarnings("unused")
		private final int mDescription;

		private SupportTypes(int readableName, int description) {
			mReadableName = readableName;
			mDescription = description;
		}

		/**
		 * This resolves the stored resource id against the given Resources, so the title follows
		 * the current locale.
		 */
		public String getReadableTitle(Resources res) {
			return res.getString(mReadableName);
		}
	}
}
