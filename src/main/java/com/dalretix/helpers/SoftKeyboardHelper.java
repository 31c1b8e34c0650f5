/*
 * Hides the soft keyboard by asking the input method manager to close input for the focused view's
 * window, falling back to the decor view when nothing in the activity has focus.
 */
package com.dalretix.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyboardHelper {
    /**
     * Hides the keyboard from whichever view of the activity has the focus.
     */
    public static void hideSoftKeyBoard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
