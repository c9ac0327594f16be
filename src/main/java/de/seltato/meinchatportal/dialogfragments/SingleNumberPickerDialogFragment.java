/*
 * Shows a number picker whose title, unit and range come from a ProfileHelper.NumberDialogType,
 * starting at a given default value. The submit button passes the picked number as a string to an
 * INumberPickerDialog callback and closes the dialog, but only when the picker reports its value
 * as valid. Cancel just closes it. The type travels in the arguments and is read again on submit,
 * while the callback is held only in a field.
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

/**
 * 
 * Shows a dialog with a NumberPicker with given arguments.
 * 
 *
 */
public final class SingleNumberPickerDialogFragment extends DialogFragment implements View.OnClickListener
{
    private PickerViewGroup mPickerSingle;
    private TextView mUnit;
    
    /**
     * Set in showDialog outside the arguments, so it is null after recreation; submit then neither
     * reports nor closes.
     */
    private INumberPickerDialog mCallback;
    
    
    /**
     * The type's string names both the fragment and its back stack entry.
     */
    public static void showDialog(final FragmentManager fragMan, final ProfileHelper.NumberDialogType type, final INumberPickerDialog callback, final int defaultValue)
    {
        final SingleNumberPickerDialogFragment diagFrag = new SingleNumberPickerDialogFragment();
        
        final Bundle arg = new Bundle();
        arg.putSerializable("typeKey", type);
        arg.putInt("defaultKey", defaultValue);
        diagFrag.setArguments(arg);
        
        diagFrag.mCallback = callback;
        
        fragMan.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in,
                        android.R.anim.fade_out).add(R.id.container, diagFrag, type.getTypeString()).addToBackStack(type.getTypeString()).commit();
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.diag_single_number, container, false);
    }
    
    @Override
    public void onViewCreated(final View v, final Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);
        
        final ProfileHelper.NumberDialogType type = (ProfileHelper.NumberDialogType)getArguments().getSerializable("typeKey");
        
        // Set the PickerType as the title
        final TextView tx = (TextView) v.findViewById(R.id.title);
        tx.setText(type.getResId(getResources()));
        
        mUnit = (TextView) v.findViewById(R.id.picker_hint);
        mUnit.setText(type.getUnit());
        
        // Initial value of the picker, -1 if none was given
        final int defValue = getArguments().getInt("defaultKey", -1);
        
        // Minimum and maximum come from the type and are set before the default value. The default
        // is -1 only when the argument is missing, and showDialog always sets it.
        mPickerSingle = (PickerViewGroup) v.findViewById(R.id.picker_single);
        mPickerSingle.setMinValue(type.getFrom());
        mPickerSingle.setMaxValue(type.getTo());
        mPickerSingle.setValue(defValue);
        
        v.findViewById(R.id.btnCancel).setOnClickListener(this);
        v.findViewById(R.id.btnSubmit).setOnClickListener(this);
    }
    
    
    /*
     * =================================================================
     * LISTENERS
     * =================================================================
     */
    

    @Override
    public void onClick(View v)
    {
        // The keyboard is hidden on every click, before the button is even checked.
        KeyboardHelper.hideKeyboard(getActivity());
        
        switch (v.getId())
        {
        case R.id.btnSubmit:
            // With no callback, or with a value the picker reports as invalid, submit leaves the
            // dialog open and reports nothing.
            if(mCallback != null)
            {
                // Only if the input is valid, we call the callback!
                if(mPickerSingle.isValueValid())
                {
                    final ProfileHelper.NumberDialogType type = (ProfileHelper.NumberDialogType)getArguments().getSerializable("typeKey");
                    // The value is passed as its decimal string, so 42 becomes "42".
                    final String numSelected = String.valueOf(mPickerSingle.getValue());
                    
                    mCallback.onNumberClick(type, numSelected);
                    
                    // Close the dialog
                    getFragmentManager().popBackStack();
                }
            }
            break;
            
        // Cancel closes the dialog without calling the callback.
        case R.id.btnCancel:
            // Close the dialog
            getFragmentManager().popBackStack();
            break;
        }
    }
}
