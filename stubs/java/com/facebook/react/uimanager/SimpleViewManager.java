// Stand-in for React Native, written from this app's calls; no JavaScript engine or bundle runs here.
package com.facebook.react.uimanager;

import android.view.View;

/** Makes a native view for React Native under a name; its @ReactProp setters set its properties. */
public abstract class SimpleViewManager<T extends View> {

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);
}
