package com.landatro.mobilemrb.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

/** The device's screen and platform. */
public class DeviceInfoUtil {

    private DeviceInfoUtil() {
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The height of the status bar, 0 when the system names none. */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** "Android <release>; <brand> <model>; <width>x<height>", sent with feedback. */
    public static String getDevicePlatform(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return "Android " + Build.VERSION.RELEASE + "; " + Build.BRAND + " " + Build.MODEL + "; " + dm.widthPixels + "x" + dm.heightPixels;
    }
}
