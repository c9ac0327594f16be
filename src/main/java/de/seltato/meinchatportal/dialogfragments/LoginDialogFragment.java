package de.seltato.meinchatportal.dialogfragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.fragments.BaseFragment;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LoginDialogFragment#showNewDialog} factory method to
 * show this fragment.
 * <p/>
 */
public final class LoginDialogFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Constant for logging
     */
    private static final String TAG = LoginDialogFragment.class.getSimpleName();

    /**
     * Receives button 0 for login and 1 for register; the DialogInterface argument is always null.
     */
    private DialogInterface.OnClickListener mDialogInterface;

    /**
     * Use this factory method to create and show a new dialog.
     *
     * @param manager the FragmentManager to execute the fragment transaction for showing the
     *                dialog
     * @param dialogInterface the listener for the clicked buttons
     */
    public static void showNewDialog(FragmentManager manager, DialogInterface.OnClickListener dialogInterface) {

        LoginDialogFragment dialog = new LoginDialogFragment();
        dialog.mDialogInterface = dialogInterface;

        try {
            dialog.show(manager, "Login");
        } catch (Exception e) {
            Log.d(TAG, "showNewDialog", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, plus the full-screen style from resources.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.fullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //----- Register the 3 buttons -----
        view.findViewById(R.id.btnLoginDialog).setOnClickListener(this);
        view.findViewById(R.id.btnRegisterLoginDialog).setOnClickListener(this);
        view.findViewById(R.id.btnForgotPasswordDialog).setOnClickListener(this);
    }

    @Override
    protected void repeatRequest() {

    }

    @Override
    protected void cancelRequest() {

    }

    @Override
    public void onClick(View v) {

        // Login and register only notify the listener and leave closing to it. The forgot-password
        // button just dismisses the dialog.
        switch (v.getId()) {
            case R.id.btnLoginDialog:
                //go to the login
                if (mDialogInterface != null)
                    mDialogInterface.onClick(null, 0);
                break;
            case R.id.btnRegisterLoginDialog:
                //go to the register
                if (mDialogInterface != null)
                    mDialogInterface.onClick(null, 1);
                break;
            case R.id.btnForgotPasswordDialog:
                //close the dialog
                dismiss();
                break;
            default:
                Log.w(TAG, "onClick: No handling for view " + v.getClass().getSimpleName() + " with id " + v.getId());
                break;
        }
    }
}
