/*
 * Stand-in replacement for the zhuxing frame library's SystemBarUtils (not served by any
 * registry), written from this app's calls: status bar height and screen size, in px.
 */
package com.zhuxing.frame.utils.encrypt;

import android.content.Context;
import android.content.res.Resources;

public class SystemBarUtils {

    private SystemBarUtils() {
    }

    /** The status bar height from the platform's status_bar_height dimen (0 when it has none). */
    public static int getStatusHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
