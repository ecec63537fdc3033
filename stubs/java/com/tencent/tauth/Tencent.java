// Stand-in for the QQ (Tencent open) SDK, written from this app's calls; nothing is shared to QQ here.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/** The QQ client. QQ cannot be reached from here: a share answers with an error and sends nothing. */
public class Tencent {

    /** The error code of a request that QQ never got. */
    public static final int ERROR_NOT_AVAILABLE = -1;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        if (listener != null) {
            listener.onError(new UiError(ERROR_NOT_AVAILABLE, "QQ is not available here",
                    "app " + appId + " shared nothing"));
        }
    }
}
