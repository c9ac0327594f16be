/*
 * Shows a dialog with two pickers for choosing a lower and an upper bound within a numeric range
 * set by a ProfileHelper.NumberDialogType. showDialog builds the fragment and keeps the listener
 * in a field. It puts the start values and the type in the arguments bundle, then adds the
 * fragment to the signup_frag_cont container on the back stack. onViewCreated reads those
 * arguments back to configure both pickers, and onValueChange keeps the first picker at or below
 * the second. onClick either pops the dialog or passes the chosen pair to the listener before
 * popping it.
 */
package de.seltato.meinchatportal.dialogfragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.helper.KeyboardHelper;
import de.seltato.meinchatportal.helper.ProfileHelper;
import de.seltato.meinchatportal.interfaces.INumberPickerDialog;
import de.seltato.meinchatportal.views.PickerViewGroup;

public final class TwoNumberPickerDialogFragment extends DialogFragment implements View.OnClickListener, PickerViewGroup.OnValueChangeListener {

    /**
     * Picker one holds the lower bound and picker two the upper bound; onValueChange keeps one
     * less than or equal to two.
     */
    private PickerViewGroup mPickerOne, mPickerTwo;
    private INumberPickerDialog mCallback;

    /**
     * from and to are truncated with intValue() before they go into the bundle, so a Number of 2.7
     * arrives as 2. The fragment is added under the type's type string as its tag and pushed as a
     * back-stack entry, which lets popBackStack() in onClick remove it again.
     */
    public static void showDialog(FragmentManager fm, ProfileHelper.NumberDialogType type, Number from, Number to, INumberPickerDialog listener) {
        final TwoNumberPickerDialogFragment diagFrag = new TwoNumberPickerDialogFragment();
        diagFrag.mCallback = listener;
        final Bundle arg = new Bundle();
        arg.putInt("fromKey", from.intValue());
        arg.putInt("toKey", to.intValue());
        arg.putSerializable("typeKey", type);
        diagFrag.setArguments(arg);
        fm.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out)
                .add(R.id.signup_frag_cont, diagFrag, type.getTypeString()).addToBackStack(
                        type.toString()).commit();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.number_picker_dialog, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The type supplies the allowed range of both pickers, while the bundle values only
        // preselect them. For example, a type range of 18 to 99 with from 25 and to 40 opens
        // showing 25 and 40.
        final ProfileHelper.NumberDialogType type = (ProfileHelper.NumberDialogType) getArguments().getSerializable("typeKey");
        final int from = type.getFrom(), to = type.getTo();
        final int min = getArguments().getInt("fromKey");
        final int max = getArguments().getInt("toKey");
        this.mPickerOne = (PickerViewGroup) view.findViewById(R.id.number_dialog_picker_one);
        this.mPickerOne.setMinValue(from);
        this.mPickerOne.setMaxValue(to);
        this.mPickerOne.setValue(min);
        this.mPickerTwo = (PickerViewGroup) view.findViewById(R.id.number_dialog_picker_two);
        this.mPickerTwo.setMinValue(from);
        this.mPickerTwo.setMaxValue(to);
        this.mPickerTwo.setValue(max);
        this.mPickerOne.setOnValueChangedListener(this);
        this.mPickerTwo.setOnValueChangedListener(this);
        final TextView unit = (TextView) view.findViewById(R.id.textview_unit);
        unit.setText(type.getUnit());
        final TextView header = (TextView) view.findViewById(R.id.number_dialog_header);
        // Colons in the type's label are turned into spaces before the from_to string is appended.
        header.setText(type.getResId(this.getResources()).replace(':', ' ') + this.getString(R.string.from_to));

        view.findViewById(R.id.button_number_dialog_cancel).setOnClickListener(this);
        view.findViewById(R.id.button_number_dialog_ok).setOnClickListener(this);
    }

    @Override
    public void onValueChange(final PickerViewGroup picker, final int oldVal, final int newVal) {
        switch (picker.getId()) {
            case R.id.number_dialog_picker_one:
                if (newVal > mPickerTwo.getValue()) {
                    this.mPickerTwo.setValue(newVal);
                }
                break;
            case R.id.number_dialog_picker_two:
                if (newVal < mPickerOne.getValue()) {
                    this.mPickerOne.setValue(newVal);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(final View v) {
        // The keyboard is hidden before either button acts, whichever button was tapped.
        KeyboardHelper.hideKeyboard(this.getActivity());
        switch (v.getId()) {
            case R.id.button_number_dialog_cancel:
                this.getFragmentManager().popBackStack();
                break;
            case R.id.button_number_dialog_ok:
                // OK does nothing, and the dialog stays open, unless a listener is set and both
                // pickers report a valid value.
                if (mCallback != null && this.mPickerOne.isValueValid() && this.mPickerTwo.isValueValid()) {
                    final ProfileHelper.NumberDialogType type = (ProfileHelper.NumberDialogType) getArguments().getSerializable("typeKey");
                    // A value below the type's getFrom() is sent as null rather than as text. With
                    // getFrom() of 18, a picker value of 17 becomes null and 18 becomes "18".
                    final String from = this.mPickerOne.getValue() < type.getFrom() ? null : String.valueOf(this.mPickerOne.getValue());
                    final String to = this.mPickerTwo.getValue() < type.getFrom() ? null : String.valueOf(this.mPickerTwo.getValue());

                    mCallback.onTwoNumberClick(type, from, to);
                    this.getFragmentManager().popBackStack();
                }
                break;
            default:
                break;
        }
    }
}
