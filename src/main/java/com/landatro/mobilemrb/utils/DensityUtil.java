package com.landatro.mobilemrb.utils;

import android.content.Context;

import com.landatro.mobilemrb.MainApplication;

/** dp and sp to pixels, by the display's density. */
public class DensityUtil {

    private DensityUtil() {
    }

    /** dp to px with the application's display. */
    public static int dip2px(float dp) {
        return dip2px(MainApplication.getContext(), dp);
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int sp2px(Context context, float sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
}
