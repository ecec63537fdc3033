// Stand-in for the Umeng push SDK, written from this app's calls; no Umeng service runs here.
package com.umeng.message;

import android.content.Context;

/** The device's Umeng registration id: empty, since no Umeng server registers this device. */
public class UmengRegistrar {

    public static String getRegistrationId(Context context) {
        return "";
    }
}
