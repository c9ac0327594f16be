/*
 * Base for account dialog screens shown as fragments: it applies a title-less dialog style, reads
 * the dialog type from its arguments, and routes the cancel and done buttons to its own click
 * handler, which hides the keyboard and closes the dialog on cancel.
 */
package de.seltato.meinchatportal.dialogfragments;

import android.os.Bundle;
import android.view.View;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.fragments.BaseFragment;
import de.seltato.meinchatportal.helper.KeyboardHelper;
import de.seltato.meinchatportal.interfaces.IAccountSettings;

public abstract class ACoreAccountDialogFragment
        extends BaseFragment
        implements View.OnClickListener{

    protected IAccountSettings mCallback;
    protected String           mDialogType;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.AppTheme_MPD);
        // getArguments must not be null, so every instance needs a Bundle; if the keyDialog entry
        // is missing, mDialogType is left null.
        mDialogType = getArguments().getString( "keyDialog" );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Cancel Button
        view.findViewById( R.id.btn_dlg_acc_cancel ).setOnClickListener( this );

        //Done Button
        view.findViewById( R.id.btn_dlg_acc_done ).setOnClickListener( this );
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden for any click that reaches here, but only cancel pops the back
        // stack.
        KeyboardHelper.hideKeyboard(getActivity());

        if( view.getId() == R.id.btn_dlg_acc_cancel ){
            getFragmentManager().popBackStack();
        }
    }
}
