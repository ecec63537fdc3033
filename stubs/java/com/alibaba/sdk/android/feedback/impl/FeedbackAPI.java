// Stand-in for the Alibaba feedback SDK, written from this app's calls; no feedback service runs here.
package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * The feedback service's entry. It keeps the app key and the extra info it is given; opening the
 * feedback screen tells the user that the service is not available, since it cannot be had here.
 */
public class FeedbackAPI {

    private static Application application;
    private static String appKey;
    private static JSONObject appExtInfo;

    public static void init(Application app, String key) {
        application = app;
        appKey = key;
    }

    public static void setAppExtInfo(JSONObject info) {
        appExtInfo = info;
    }

    public static void openFeedbackActivity() {
        if (application != null) {
            Toast.makeText(application, "Feedback service is not available here", Toast.LENGTH_SHORT).show();
        }
    }
}
