/*
 * Passes a non-null alias and its type to a Umeng PushAgent, then logs whether the client reported
 * success, along with its message.
 */
package com.landatro.mobilemrb.utils;

import com.orhanobut.logger.Logger;
import com.umeng.message.PushAgent;

/** Binds the signed-in user to the Umeng push client as an alias. */
public class UmengPushUtils {

    private UmengPushUtils() {
    }

    public static void addAlias(PushAgent pushAgent, String alias, String aliasType) {
        // A missing agent or alias makes the call do nothing, so nothing is logged.
        if (pushAgent == null || alias == null) {
            return;
        }
        pushAgent.addAlias(alias, aliasType, new PushAgent.AliasCallback() {
            @Override
            public void onMessage(boolean isSuccess, String message) {
                Logger.i("umeng addAlias " + isSuccess + ": " + message);
            }
        });
    }
}
