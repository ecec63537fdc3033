// Stand-in for React Native, written from this app's calls; no JavaScript engine or bundle runs here.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;

/** The context of React Native views and modules. */
public class ReactContext extends ContextWrapper {

    public ReactContext(Context base) {
        super(base);
    }

    /** A JavaScript module interface; with no JavaScript running, its calls go nowhere. */
    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> moduleInterface) {
        return (T) Proxy.newProxyInstance(moduleInterface.getClassLoader(), new Class<?>[]{moduleInterface},
                (proxy, method, args) -> null);
    }
}
