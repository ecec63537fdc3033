// Stand-in for the GeTui (igexin) push SDK, written from this app's calls; no GeTui service runs here.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The service the GeTui client runs in. Here it runs and does nothing. */
public class PushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
