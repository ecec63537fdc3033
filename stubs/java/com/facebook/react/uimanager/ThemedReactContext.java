// Stand-in for React Native, written from this app's calls; no JavaScript engine or bundle runs here.
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.ReactContext;

/** The context that native views of React Native are made in. */
public class ThemedReactContext extends ReactContext {

    public ThemedReactContext(Context base) {
        super(base);
    }
}
