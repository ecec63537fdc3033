package com.landatro.mobilemrb.utils;

import android.content.Context;

import com.orhanobut.logger.Logger;

/**
 * Xiaomi push alias. No Xiaomi push SDK is part of this build (and no stand-in of it), so the
 * alias is only logged.
 */
public class MiPushUtils {

    private MiPushUtils() {
    }

    public static void setAlias(Context context, String alias, String category) {
        Logger.i("Xiaomi push is not available: alias " + alias + " not set");
    }

    public static void unSetAlias(Context context, String category) {
        Logger.i("Xiaomi push is not available: no alias to unset");
    }
}
