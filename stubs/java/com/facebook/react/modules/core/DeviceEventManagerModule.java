// Stand-in for React Native, written from this app's calls; no JavaScript engine or bundle runs here.
package com.facebook.react.modules.core;

import javax.annotation.Nullable;

public class DeviceEventManagerModule {

    /** Sends device events to JavaScript. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, @Nullable Object data);
    }
}
