package com.landatro.mobilemrb.common;

import com.landatro.mobilemrb.MainApplication;

import java.io.File;

/**
 * App-wide settings: the app code sent with every request, the member limit, the folders for
 * downloads and pictures, and the push platform and its device token.
 */
public class AppConfig {

    /** The "app=" value of every request. */
    public static final String APP = "mobilemrb";
    /** The drawer offers "add member" until the list is longer than this. */
    public static final int MAX_MEMBER_COUNT = 10;
    /** "2" GeTui, "3" Xiaomi, "4" Huawei; set by MainApplication from the system. */
    public static String pushPlatType = "2";
    /** The push client's device token (GeTui client id or HMS token), once it has arrived. */
    public static String pushDeviceToken = "";

    private static String folder(String name) {
        File base = MainApplication.getContext().getExternalFilesDir(null);
        if (base == null) {
            base = MainApplication.getContext().getFilesDir();
        }
        File dir = new File(base, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    public static String getAdVideoPath() {
        return folder("advideo");
    }

    public static String getCameraFileCache() {
        return folder("camera");
    }

    public static String getDownApkPath() {
        return folder("apk");
    }

    public static String getUserIconPath() {
        return folder("usericon");
    }
}
