/*
 * Stand-in replacement for the zhuxing frame library's SoftInputUtils (not served by any
 * registry), written from this app's calls: hides the soft keyboard.
 */
package com.zhuxing.frame.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftInputUtils {

    private SoftInputUtils() {
    }

    /** Hides the keyboard shown for the window that holds the view. */
    public static void hideSoftInputForced(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
