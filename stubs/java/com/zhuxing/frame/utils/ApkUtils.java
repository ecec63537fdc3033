/*
 * Stand-in replacement for the zhuxing frame library's ApkUtils (not served by any registry),
 * written from this app's calls: whether a package is installed, and whether the app is running.
 */
package com.zhuxing.frame.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.zhuxing.frame.appManager.StackManager;

import java.util.List;

public class ApkUtils {

    /** The app shows an activity in the foreground. */
    public static final int STATUS_FOREGROUND = 1;
    /** The app has live activities, none of them in the foreground. */
    public static final int STATUS_BACKGROUND = 2;
    /** The app has no live activity (or its process does not run). */
    public static final int STATUS_NOT_RUNNING = 3;

    private ApkUtils() {
    }

    /** True when the package is installed on this device. */
    public static boolean isAvilible(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** 1 = foreground, 2 = background, 3 = not running (see the STATUS_ constants). */
    public static int getAppSatus(Context context, String packageName) {
        // For this app itself the activity stack tells whether any screen is alive: the process
        // asking is always running, but it may hold no activity (a push woke it up).
        if (packageName != null && packageName.equals(context.getPackageName())
                && StackManager.getAppManager().size() == 0) {
            return STATUS_NOT_RUNNING;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName != null && process.processName.equals(packageName)) {
                    return process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            ? STATUS_FOREGROUND : STATUS_BACKGROUND;
                }
            }
        }
        return STATUS_NOT_RUNNING;
    }
}
