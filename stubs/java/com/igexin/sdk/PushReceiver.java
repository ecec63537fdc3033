// Stand-in for the GeTui (igexin) push SDK, written from this app's calls; no GeTui service runs here.
package com.igexin.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The receiver of GeTui broadcasts; the app overrides onReceive. No GeTui service sends any here. */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
