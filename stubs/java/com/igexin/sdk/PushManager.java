// Stand-in for the GeTui (igexin) push SDK, written from this app's calls; no GeTui service runs here.
package com.igexin.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The GeTui push client. It keeps what the app registers (the push service, the intent service
 * that gets the callbacks, the alias and the tags), but with no GeTui server nothing is sent:
 * every request that would go to the server answers that it was not sent.
 */
public class PushManager {

    /** setTag's answer when the push service is not running. */
    public static final int SERVICE_NOT_RUNNING = 20004;

    private static final PushManager INSTANCE = new PushManager();

    private Class<?> pushService;
    private Class<?> intentService;
    private String alias;
    private final List<Tag> tags = new ArrayList<>();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Class<?> pushServiceClass) {
        pushService = pushServiceClass;
    }

    public void registerPushIntentService(Context context, Class<?> intentServiceClass) {
        intentService = intentServiceClass;
    }

    /** The intent service registered for the callbacks, or null. */
    public Class<?> getPushIntentService() {
        return intentService;
    }

    public boolean bindAlias(Context context, String alias) {
        this.alias = alias;
        return false;
    }

    public boolean unBindAlias(Context context, String alias, boolean isSelf) {
        if (alias != null && alias.equals(this.alias)) {
            this.alias = null;
        }
        return false;
    }

    public int setTag(Context context, Tag[] tagList, String sn) {
        tags.clear();
        tags.addAll(Arrays.asList(tagList));
        return SERVICE_NOT_RUNNING;
    }

    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        return false;
    }
}
