// Stand-in for the Umeng push SDK, written from this app's calls; no Umeng service runs here.
package com.umeng.message;

import android.content.Context;

/**
 * The Umeng push client. It keeps its switches and the alias it was given, but with no Umeng
 * server nothing is registered and no push arrives.
 */
public class PushAgent {

    /** The answer to an alias request. */
    public interface AliasCallback {
        void onMessage(boolean isSuccess, String message);
    }

    private static PushAgent instance;

    private boolean enabled;
    private boolean debugMode;
    private String alias;
    private String aliasType;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void enable() {
        enabled = true;
    }

    public void onAppStart() {
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /** Keeps the alias; the callback hears that it was not registered, as no push server is reachable. */
    public void addAlias(String alias, String aliasType, AliasCallback callback) {
        this.alias = alias;
        this.aliasType = aliasType;
        if (callback != null) {
            callback.onMessage(false, "Umeng push is not available here");
        }
    }
}
