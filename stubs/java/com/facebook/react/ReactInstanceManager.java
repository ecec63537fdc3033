// Stand-in for React Native, written from this app's calls; no JavaScript engine or bundle runs here.
package com.facebook.react;

import android.app.Activity;

/** Would own the JavaScript engine of a screen; here there is none to start or to release. */
public class ReactInstanceManager {

    public void onHostDestroy(Activity activity) {
    }
}
