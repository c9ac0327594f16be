/*
 * Shows toasts with a custom layout and keeps the last one in a static field, so each new toast
 * cancels the previous one instead of queuing behind it. The two-argument overload uses the long
 * duration.
 */
package de.seltato.meinchatportal.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.seltato.meinchatportal.R;

public class RTLToast {
    private static Toast sToast;
    public static void showRTLToast(Context ctx, String msg, boolean durationLong) {
        cancelLastToast();
        sToast = Toast.makeText(ctx, "", durationLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        // The toast layout must contain a TextView with id android.R.id.text1, which receives the
        // message.
        final View toastView = LayoutInflater.from(ctx).inflate(R.layout.toast, null, false);

        final TextView txt = (TextView) toastView.findViewById(android.R.id.text1);
        txt.setText(msg);

        sToast.setView(toastView);
        sToast.show();
    }

    public static void showRTLToast(Context ctx, String msg) {
        showRTLToast(ctx, msg, true);
    }
    public static void cancelLastToast() {
        if (sToast != null) {
            sToast.cancel();
        }
    }
}
