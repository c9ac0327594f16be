/*
 * Shows a simple message dialog with up to two buttons labelled from string resources. Each button
 * click is reported to an IAlertDialog together with the caller's request identifier. Both
 * showNewDialog variants store the labels and message in the argument bundle. onViewCreated reads
 * them back, hides any button whose resource id was not positive, and wires the visible ones to
 * onClick. onClick reports the click and then dismisses the dialog.
 */
package de.seltato.meinchatportal.dialogfragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.fragments.BaseFragment;
import de.seltato.meinchatportal.interfaces.IAlertDialog;

public class AlertDialogFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = AlertDialogFragment.class.getSimpleName();

    /**
     * Assigned directly by showNewDialog rather than kept in the arguments; onClick skips the
     * report when it is null.
     */
    private IAlertDialog mCallback;
    protected TextView mMsgText;
    protected Button mPositive;
    protected Button mNegative;

    /**
     * Cancelability is up to the caller. If show throws, the failure is only logged, and the
     * callback is never told.
     */
    public static void showNewDialog(FragmentManager fm, int positive, int negative, String msg, IAlertDialog callback,
            String requestIdentifier, boolean cancelable) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.mCallback = callback;
        dialog.setCancelable(cancelable);
        Bundle arg = new Bundle();
        // Zero or a negative value hides the button, so passing negative = 0 gives a one-button
        // dialog.
        if (positive > 0) {
            arg.putBoolean("postiveAVA", true);
            arg.putInt("postive", positive);
        } else {
            arg.putBoolean("postiveAVA", false);
        }
        if (negative > 0) {
            arg.putBoolean("negativeAVA", true);
            arg.putInt("negative", negative);
        } else {
            arg.putBoolean("negativeAVA", false);
        }
        arg.putString("msg", msg);
        arg.putString("type", requestIdentifier);
        dialog.setArguments(arg);
        try {
            dialog.show(fm, "alert");
        } catch (Exception e) {
            Log.e(TAG, "showDialog: ", e);
        }
    }

    /**
     * Always non-cancelable. It is added through commitAllowingStateLoss, which does not throw
     * when the activity state has already been saved.
     */
    public static void showNewDialog(FragmentManager fm, int positive, int negative, String msg, IAlertDialog callback,
            String requestIdentifier) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.mCallback = callback;
        dialog.setCancelable(false);
        Bundle arg = new Bundle();
        if (positive > 0) {
            arg.putBoolean("postiveAVA", true);
            arg.putInt("postive", positive);
        } else {
            arg.putBoolean("postiveAVA", false);
        }
        if (negative > 0) {
            arg.putBoolean("negativeAVA", true);
            arg.putInt("negative", negative);
        } else {
            arg.putBoolean("negativeAVA", false);
        }
        arg.putString("msg", msg);
        arg.putString("type", requestIdentifier);
        dialog.setArguments(arg);
        fm.beginTransaction().add(dialog, "alert").commitAllowingStateLoss();
    }

    public AlertDialogFragment() {
        // Required empty public constructor (Default Constructor)
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alert_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        mMsgText = (TextView) view.findViewById(R.id.text_msg);
        mMsgText.setText(getArguments().getString("msg"));
        boolean positiveIsAvailable = getArguments().getBoolean("postiveAVA");
        // The positive label goes on btn_dialog_second and the negative one on btn_dialog_first;
        // onClick keeps the same mapping.
        mPositive = (Button) view.findViewById(R.id.btn_dialog_second);
        mPositive.setVisibility(positiveIsAvailable ? View.VISIBLE : View.GONE);
        if (positiveIsAvailable) {
            mPositive.setOnClickListener(this);
            // The stored int is a string resource id, resolved only when the view is created.
            mPositive.setText(getResources().getString(getArguments().getInt("postive")));
        }
        boolean negativeIsAvailable = getArguments().getBoolean("negativeAVA");
        mNegative = (Button) view.findViewById(R.id.btn_dialog_first);
        mNegative.setVisibility(negativeIsAvailable ? View.VISIBLE : View.GONE);
        if (negativeIsAvailable) {
            mNegative.setOnClickListener(this);
            mNegative.setText(getResources().getString(getArguments().getInt("negative")));
        }
    }

    @Override
    protected void repeatRequest() {

    }

    @Override
    protected void cancelRequest() {

    }

    @Override
    public void onClick(View v) {
        // Button ids map to DialogInterface.BUTTON_NEGATIVE or BUTTON_POSITIVE, and the "type"
        // identifier lets one IAlertDialog serve several requests.
        switch (v.getId()) {
            case R.id.btn_dialog_first:
                if (mCallback != null) {
                    mCallback.onClick(DialogInterface.BUTTON_NEGATIVE, getArguments().getString("type"));
                }
                break;
            case R.id.btn_dialog_second:
                if (mCallback != null) {
                    mCallback.onClick(DialogInterface.BUTTON_POSITIVE, getArguments().getString("type"));
                }
                break;
            default:
                break;
        }
        // The callback runs before the dismiss, and the dialog closes after any click, even when
        // no callback is set.
        this.dismiss();
    }

}
