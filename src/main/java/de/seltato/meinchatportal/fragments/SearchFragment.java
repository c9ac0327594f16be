/*
 * Collects search criteria (nickname, gender, age range, zip code, three intention check boxes,
 * and online and photo filters). On start it packs them into a string map, passed as the intent
 * extra "map" to SearchResultActivity. The age range is picked in TwoNumberPickerDialogFragment,
 * which calls back onTwoNumberClick. That method stores mAgeMin and mAgeMax and refreshes the age
 * label through getAge. Unset ages stay null, are left out of the request map, and are handed to
 * the picker as -1.
 */
package de.seltato.meinchatportal.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.SearchResultActivity;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.dialogfragments.TwoNumberPickerDialogFragment;
import de.seltato.meinchatportal.helper.ProfileHelper;
import de.seltato.meinchatportal.helper.ProfileHelper.NumberDialogType;
import de.seltato.meinchatportal.interfaces.INumberPickerDialog;

import java.util.HashMap;

public class SearchFragment extends BaseFragment implements View.OnClickListener, INumberPickerDialog {
	private final static String TAG = SearchFragment.class.getSimpleName();
	private EditText mInputField, mZipCode;
	private RadioGroup mRadioGenderGroup;
	private CheckBox mDating, mChat, mOnline, mGay, mPhoto;
	private Button mSearchButton;
	/**
	 * Null means no bound is chosen; only onTwoNumberClick assigns these.
	 */
	private Number mAgeMin, mAgeMax;
	private TextView mAgeText;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mInputField = (EditText) view.findViewById(R.id.SearchEditText);
		mRadioGenderGroup = (RadioGroup) view.findViewById(R.id.registration_sexGroup);
		view.findViewById(R.id.Search_Age).setOnClickListener(this);
		mOnline = (CheckBox) view.findViewById(R.id.onLine);
		mPhoto = (CheckBox) view.findViewById(R.id.Photo);
		mChat = (CheckBox) view.findViewById(R.id.chat);
		mDating = (CheckBox) view.findViewById(R.id.dating);
		mGay = (CheckBox) view.findViewById(R.id.Gay);

		mSearchButton = (Button) view.findViewById(R.id.startButton);
		mSearchButton.setOnClickListener(this);
		mAgeText = (TextView) view.findViewById(R.id.AgeTextField);
		// While both bounds are still null, the label shows the text for no age limit.
		mAgeText.setText(getAge(getResources()));
		mZipCode = (EditText) view.findViewById(R.id.ZipEdit);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.startButton: {
			final HashMap<String, String> intentMap = createIntentBundle();

			final Intent newIntent = new Intent(getActivity(), SearchResultActivity.class);

			newIntent.putExtra("map", intentMap);

			startActivityForResult(newIntent, 123);
		}
			break;

		case R.id.Search_Age:
			TwoNumberPickerDialogFragment.showDialog(getFragmentManager(), NumberDialogType.DIALOG_AGE, getAgeMin(),
					getAgeMax(), this);
			break;
		default:
			break;
		}
	}

	private HashMap<String, String> createIntentBundle() {
		final HashMap<String, String> returnMap = new HashMap<String, String>();

		// A blank nickname field adds no nickname key at all, rather than an empty value.
		if (mInputField.getText().toString().length() != 0) { // Suche nach
			// Nickname
			returnMap.put("nickname", mInputField.getText().toString());

		}
		// sex is always sent, and is "u" when none of the three gender buttons is checked.
		returnMap.put("sex", getGenderValue());
		if (mAgeMin != null) {
			returnMap.put("age_from", mAgeMin.toString());
		}
		if (mAgeMax != null) {
			returnMap.put("age_till", mAgeMax.toString());
		}
		if (!mZipCode.getText().toString().isEmpty()) { // Suche nach Plz
			returnMap.put("zipcode", mZipCode.getText().toString());
		}

		// The argument order fixes the indexes: dating becomes intention[0], chat intention[1] and
		// gay intention[2].
		getIntentionValue(returnMap, mDating, mChat, mGay);
		returnMap.put("user_reachable", getCheckBoxValue(mOnline));
		returnMap.put("user_picture", getCheckBoxValue(mPhoto));

		return returnMap;

	}

	/**
	 * Each box gets a slot keyed by its position; a checked box sends its view tag, an unchecked
	 * one sends "-1". For example, with only chat checked the map gets intention[0]="-1",
	 * intention[1]=chat's tag and intention[2]="-1". The tag must be a String, or the cast throws
	 * ClassCastException.
	 */
	private void getIntentionValue(final HashMap<String, String> map, final CheckBox... checkBox) {

		for (int i = 0; i < checkBox.length; i++) {
			final CheckBox box = checkBox[i];
			map.put("intention[" + i + "]", box.isChecked() ? (String) box.getTag() : "-1");
		}

	}

	private String getGenderValue() {
		// The default "u" is kept when no button is checked or the checked id matches none of the
		// cases.
		String gender = "u";
		switch (mRadioGenderGroup.getCheckedRadioButtonId()) {
		case R.id.registration_radioMale:
			gender = RequestConstants.Sex.m.name();
			break;
		case R.id.registration_radioFemale:
			gender = RequestConstants.Sex.w.name();
			break;
		case R.id.registration_radioBi:
			gender = RequestConstants.Sex.b.name();
			break;
		}

		return gender;
	}

	private String getCheckBoxValue(final CheckBox checkBox) {
		return checkBox.isChecked() ? "1" : "0";
	}

	/**
	 * Chooses the label by which bounds are set. For example, min 18 and max 30 give the from-till
	 * text, 25 and 25 give the exactly text, and only min 18 gives the from text. With neither
	 * bound set, it uses the string the helper returns for null.
	 */
	public String getAge(final Resources res) {
		final String age;

		if ((mAgeMin != null) && (mAgeMax != null)) {
			// Comparing intValue avoids comparing the two Number objects by reference.
			if (mAgeMax.intValue() != mAgeMin.intValue()) {
				age = res.getString(R.string.search_age_from_till, mAgeMin, mAgeMax);
			} else {
				age = res.getString(R.string.search_age_exactly, mAgeMin);
			}
		} else if (mAgeMin != null) {
			age = res.getString(R.string.search_age_from, mAgeMin);
		} else if (mAgeMax != null) {
			age = res.getString(R.string.search_age_till, mAgeMax);
		} else {
			age = res.getString(ProfileHelper.getStringResId(null));
		}

		return age;
	}

	@Override
	public void onNumberClick(final NumberDialogType type, final String value) {
		// not used for searching
	}

	@Override
	public void onTwoNumberClick(final NumberDialogType type, final String numberOne, final String numberTwo) {
		try {
			// A null or non-numeric choice throws inside parseInt and is caught, so that bound
			// becomes null and drops out of the request.
			mAgeMin = Integer.parseInt(numberOne);
		} catch (final Exception e) {
			Log.d(TAG, "onTwoNumberClick_AgeMin", e);
			mAgeMin = null;
		}
		try {
			mAgeMax = Integer.parseInt(numberTwo);
		} catch (final Exception e) {
			Log.d(TAG, "onTwoNumberClick_AgeMax", e);
			mAgeMax = null;
		}

		// The label is refreshed only after both bounds are updated, so it reflects the new pair.
		mAgeText.setText(getAge(getResources()));
	}

	private Number getAgeMin() {
		// An unset bound is passed to the picker as -1.
		return mAgeMin == null ? -1 : mAgeMin;
	}

	private Number getAgeMax() {
		return mAgeMax == null ? -1 : mAgeMax;
	}
}
