/*
 * Static helper with no instances; hiding needs a window token, taken from the focused view or
 * else from the window's decor view.
 */
package de.seltato.meinchatportal.helper;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardHelper {
    private KeyboardHelper() {
    }

    /**
     * Hides the soft keyboard of the given activity; a null activity is ignored.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        // With nothing focused, the decor view still gives the token of the same window.
        if (focus == null) {
            focus = activity.getWindow().getDecorView();
        }
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // If no input method manager is returned, nothing is hidden.
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
