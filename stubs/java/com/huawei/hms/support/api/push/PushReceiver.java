// Stand-in for the HMS (Huawei Mobile Services) SDK, written from this app's calls; no HMS Core runs here.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives HMS push broadcasts and hands them to the callbacks. No push service sends any here;
 * a test or the program can send one of the actions below, with the extras named beside it.
 */
public class PushReceiver extends BroadcastReceiver {

    /** Extra "token" (String). */
    public static final String ACTION_TOKEN = "com.huawei.hms.standin.TOKEN";
    /** Extra "msg" (byte[]). */
    public static final String ACTION_PUSH_MSG = "com.huawei.hms.standin.PUSH_MSG";
    /** Extra "event" (an {@link Event} name), the other extras go to onEvent. */
    public static final String ACTION_EVENT = "com.huawei.hms.standin.EVENT";
    /** Extra "pushState" (boolean). */
    public static final String ACTION_PUSH_STATE = "com.huawei.hms.standin.PUSH_STATE";

    public enum Event {
        NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        String action = intent.getAction();
        if (ACTION_TOKEN.equals(action)) {
            onToken(context, extras.getString("token"), extras);
        } else if (ACTION_PUSH_MSG.equals(action)) {
            onPushMsg(context, extras.getByteArray("msg"), extras);
        } else if (ACTION_EVENT.equals(action)) {
            onEvent(context, Event.valueOf(extras.getString("event")), extras);
        } else if (ACTION_PUSH_STATE.equals(action)) {
            onPushState(context, extras.getBoolean("pushState"));
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public void onPushState(Context context, boolean pushState) {
    }
}
