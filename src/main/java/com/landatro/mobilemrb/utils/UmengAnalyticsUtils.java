package com.landatro.mobilemrb.utils;

import android.app.Activity;
import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/** The app's Umeng analytics calls (pages, events, sign-in), handed to the SDK. */
public class UmengAnalyticsUtils {

    private UmengAnalyticsUtils() {
    }

    public static void onResume(Activity activity) {
        MobclickAgent.onResume(activity);
    }

    public static void onPause(Activity activity) {
        MobclickAgent.onPause(activity);
    }

    /** Page counts ride on onResume/onPause here: the SDK stand-in has no page calls. */
    public static void onPageStart(String pageName) {
    }

    public static void onPageEnd(String pageName) {
    }

    public static void onEvent(Context context, String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }

    public static void onKillProcess(Context context) {
        MobclickAgent.onKillProcess(context);
    }

    public static void onProfileSignIn(String userId) {
        MobclickAgent.onProfileSignIn(userId);
    }

    public static void onProfileSignOff() {
        MobclickAgent.onProfileSignOff();
    }
}
