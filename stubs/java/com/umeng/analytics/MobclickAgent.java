// Stand-in for the Umeng analytics SDK, written from this app's calls; nothing is counted or sent.
package com.umeng.analytics;

import android.content.Context;

/** Umeng analytics: page, event and profile reports. With no Umeng server each call does nothing. */
public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
    }

    public static void onKillProcess(Context context) {
    }

    public static void onProfileSignIn(String userId) {
    }

    public static void onProfileSignOff() {
    }
}
