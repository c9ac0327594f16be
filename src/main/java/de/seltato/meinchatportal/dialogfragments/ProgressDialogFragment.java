/*
 * Shows an untitled, non-cancelable progress dialog with a transparent theme, and returns it so
 * the caller can dismiss it when loading ends.
 */
package de.seltato.meinchatportal.dialogfragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.seltato.meinchatportal.R;

/**
 * A Dialog that shows that something is loading
 * 
 * 
 */
public final class ProgressDialogFragment extends DialogFragment
{
    public static ProgressDialogFragment showDialog(final FragmentManager fragMan)
    {
        final ProgressDialogFragment diagFrag = new ProgressDialogFragment();
        
        // Back presses and outside touches do not close it; only the caller can.
        diagFrag.setCancelable(false);
        
        // Added without a container, so it appears as a dialog window. commitAllowingStateLoss
        // lets it be shown even after the activity state was saved, but the transaction may then
        // be lost on restore.
        fragMan.beginTransaction().add(diagFrag, "").commitAllowingStateLoss();
        
        return diagFrag;
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.rtl_Theme_Dialog_Transparent);
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.diag_progress, container, false);
    }
    
    
}
