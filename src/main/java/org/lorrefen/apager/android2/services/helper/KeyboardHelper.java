/*
 * Hides the soft keyboard for an activity, using the window token of its focused view.
 */
package org.lorrefen.apager.android2.services.helper;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper {

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View hack = activity.getCurrentFocus();
        // When nothing has focus, a new View stands in so that the call still has a view to ask
        // for a token.
        if (hack == null) {
            hack = new View(activity);
        }
        inputManager.hideSoftInputFromWindow(hack.getWindowToken(), 0);
    }
}
