/*
 * Shows a day/month/year picker inside a given container and hands the chosen date to an
 * IDateDialog callback. showDialog puts the start date into the fragment arguments, with the month
 * 1-based. onViewCreated loads those values into three PickerViewGroup views, and onValueChange
 * keeps the day range matched to the chosen month and year. On OK the date is rebuilt as a
 * GregorianCalendar and checked against a cutoff 16 years before now. A date within the cutoff
 * goes to the callback and the fragment pops itself off the back stack; a later date is refused
 * with a toast.
 */
package de.seltato.meinchatportal.dialogfragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.fragments.BaseFragment;
import de.seltato.meinchatportal.helper.KeyboardHelper;
import de.seltato.meinchatportal.helper.RTLToast;
import de.seltato.meinchatportal.interfaces.IDateDialog;
import de.seltato.meinchatportal.views.PickerViewGroup;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A {@link BaseFragment} for picking a date.
 * The picked date is passed to the {@link IDateDialog} given to
 * the {@link DatePickerDialogFragment#showDialog} factory method.
 * <p>
 */
public final class DatePickerDialogFragment extends BaseFragment implements View.OnClickListener, PickerViewGroup.OnValueChangeListener {

    /**
     * Constant for logging
     */
    private static final String TAG = DatePickerDialogFragment.class.getSimpleName();

    //fields
    private IDateDialog     mCallback;

    //Views
    private PickerViewGroup mPickerDay;
    private PickerViewGroup mPickerMonth;
    private PickerViewGroup mPickerYear;

    /**
     * The listener is stored directly on the instance. The transaction adds the fragment both to
     * the container and to the back stack, which is what lets the OK and cancel handlers remove it
     * with popBackStackImmediate.
     */
    public static void showDialog(FragmentManager fm,
                                  GregorianCalendar birthdayDate,
                                  IDateDialog listener,
                                  int container) {
        DatePickerDialogFragment dialogFrag = new DatePickerDialogFragment();
        dialogFrag.mCallback = listener;

        //Prepare the data for the dialog
        Bundle arg = new Bundle();
        int year, month, day;

        // With no date given, the start is today's day and month 16 years back. Calendar.MONTH is
        // 0-based, so +1 gives the 1..12 range the month picker uses.
        if (birthdayDate == null) {
            Calendar cal = Calendar.getInstance();
            year = cal.get(Calendar.YEAR) - 16;
            month = cal.get(Calendar.MONTH) + 1;
            day = cal.get(Calendar.DAY_OF_MONTH);
        } else {
            year = birthdayDate.get(Calendar.YEAR);
            month = birthdayDate.get(Calendar.MONTH) + 1;
            day = birthdayDate.get(Calendar.DAY_OF_MONTH);
        }

        arg.putInt("dayKey", day);
        arg.putInt("monthKey", month);
        arg.putInt("yearKey", year);

        dialogFrag.setArguments(arg);

        //Show the dialog
        fm
                .beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .add(container, dialogFrag, "")
                .addToBackStack("")
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_date_picker_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Each of the values
        mPickerDay = (PickerViewGroup) view.findViewById(R.id.pickerDay);
        mPickerDay.setMinValue(1);
        mPickerDay.setMaxValue(31);
        // The day picker gets no change listener because only month and year affect the valid day
        // range. Its max of 31 is provisional and is lowered by setCorrectNrOfDays at the end of
        // onViewCreated.
        mPickerDay.setValue(getArguments().getInt("dayKey", 1));
        mPickerDay.setIsNoChoiceAllowed(false);

        mPickerMonth = (PickerViewGroup) view.findViewById(R.id.pickerMonth);
        mPickerMonth.setMinValue(1);
        mPickerMonth.setMaxValue(12);
        mPickerMonth.setValue(getArguments().getInt("monthKey", 1));
        mPickerMonth.setOnValueChangedListener(this);
        mPickerMonth.setIsNoChoiceAllowed(false);

        mPickerYear = (PickerViewGroup) view.findViewById(R.id.pickerYear);

        // The year picker must be set up before setCorrectNrOfDays runs, since that method reads
        // mPickerYear's value.
        mPickerYear.setMinValue(1900);
        mPickerYear.setMaxValue(getMaxYear());
        mPickerYear.setValue(getArguments().getInt("yearKey", 1990));
        mPickerYear.setOnValueChangedListener(this);
        mPickerYear.setIsNoChoiceAllowed(false);

        //Each of the 2 buttons
        view.findViewById(R.id.btnCancel).setOnClickListener(this);
        view.findViewById(R.id.btnOk).setOnClickListener(this);

        //Set the correct nr of days
        setCorrectNrOfDays(mPickerMonth.getValue());

    }

    private static int getMaxYear() {
        return new GregorianCalendar().get(Calendar.YEAR) - 16;
    }

    /**
     * Today's date and time of day shifted back 16 years, the latest instant OK accepts. The
     * calendar built in onClick sits at midnight, so picking exactly this day compares as earlier
     * and passes.
     */
    private static GregorianCalendar getMaxYearCal() {
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 16);
        return cal;
    }

    @Override
    protected void repeatRequest() {

    }

    @Override
    protected void cancelRequest() {

    }

    /**
     * A new month changes the day count directly. A new year matters for February, which has 29
     * days in a leap year and 28 otherwise.
     */
    @Override
    public void onValueChange(PickerViewGroup picker, int oldVal, int newVal) {
        switch (picker.getId()) {
            case R.id.pickerMonth:
                setCorrectNrOfDays(newVal);
                break;
            case R.id.pickerYear:
                setCorrectNrOfDays(mPickerMonth.getValue());
                break;
            default:
                break;
        }
    }

    /**
     * Builds the first of the month (converted to 0-based) in the selected year and takes its
     * actual maximum day as the day picker's upper bound. The current day is lowered if it is now
     * out of range. Example: day 31 with the month switched to 4 gives a maximum of 30, so the day
     * becomes 30.
     */
    @SuppressWarnings("MagicConstant")
    private void setCorrectNrOfDays(int month) {
        int realValue = new GregorianCalendar(mPickerYear.getValue(), month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        mPickerDay.setMaxValue(realValue);
        if (realValue < mPickerDay.getValue()) {
            mPickerDay.setValue(realValue);
        }
    }

    @Override
    public void onClick(View v) {
        //Hide the keyboard
        KeyboardHelper.hideKeyboard(getActivity());

        switch (v.getId()) {
            // Cancel removes this fragment without calling the callback; exceptions from popping
            // are swallowed.
            case R.id.btnCancel:
                try {
                    getFragmentManager().popBackStackImmediate();
                } catch (Exception e) {
                    //errors are not to be handled here
                }
                break;
            case R.id.btnOk:
                //Call the callback-function for the result of the dialog
                //Only if all values are valid!
                if (mCallback != null && mPickerDay.isValueValid() && mPickerMonth.isValueValid() && mPickerYear.isValueValid()) {
                    // Month is converted back to Calendar's 0-based value. The day was already
                    // clamped by setCorrectNrOfDays, so no roll-over occurs.
                    GregorianCalendar cal = new GregorianCalendar(mPickerYear.getValue(), mPickerMonth.getValue() - 1, mPickerDay.getValue());
                    // A date after the cutoff shows the minAge toast and leaves the dialog open.
                    // If any picker value is invalid or no callback is set, OK does nothing at
                    // all.
                    if (cal.compareTo(getMaxYearCal()) > 0) {
                        RTLToast.showRTLToast(getContext(), getString(R.string.minAge));
                    } else {
                        mCallback.onCalendarClick(cal);
                        try {
                            getFragmentManager().popBackStackImmediate();
                        } catch (Exception e) {
                            //errors are not to be handled here
                        }
                    }
                }
                break;
            default:
                Log.w(TAG, "onClick: No handling for view " + v.getClass().getSimpleName() + " with id " + v.getId());
                break;
        }
    }
}
