/*
 * Holds app-wide static state that other code reads without a Context. onCreate fills the context,
 * package and version fields, creates the stored device id once, starts tracking the front
 * activity and picks a push service by manufacturer. The signed-in user is cached in currentUser
 * and mirrored as JSON in SharedPreferences, so getCurrentUser still works after the process
 * restarts. The current member's pid and name are stored separately, fall back to the cached
 * member list when empty, and are cleared by saveUser whenever the user changes. The getters
 * backed by SharedPreferences need onCreate to have set context first.
 */
package com.landatro.mobilemrb;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.common.AppConfig;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.home.vo.User;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.GeTuiPushUtils;
import com.landatro.mobilemrb.utils.HMSUtils;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.umeng.message.PushAgent;
import com.zhuxing.frame.utils.SPUtils;

import java.util.List;
import java.util.UUID;

/**
 * The application: the app-wide context, the signed-in user and the current member, the version,
 * and what starts with the app (the log adapter, the device id "appToken" and the push client of
 * this phone's system).
 */
public class MainApplication extends Application {

    /**
     * Set in onCreate and null before that; the static getters below pass it to SPUtils and
     * CacheUtils.
     */
    public static Context context;
    public static String APP_VERSION_NAME = "";
    public static String APP_PACKAGE = "";
    /** Old screens: the version code (compared with the server's) and the version name. */
    public static String versionCode = "";
    public static String versionName = "";
    /** The activity last in front, until it is destroyed. */
    public static Activity currentActivity;
    /** "sys_miui", "sys_emui" or "sys_else": picks the push service. */
    public static String systemUI = "sys_else";

    /**
     * SharedPreferences keys for the saved user JSON and for the current member's pid and name.
     */
    private static final String SP_USER = "user";
    private static final String SP_CURRENT_PID = "currentPid";
    private static final String SP_CURRENT_MEMBER_NAME = "currentMemberName";

    /**
     * In-memory copy of the saved user, loaded lazily from SP_USER by getCurrentUser.
     */
    private static User currentUser;
    private static PushAgent mPushAgent;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Added before the try block so that its Logger.e call has an adapter to print through.
        Logger.addLogAdapter(new AndroidLogAdapter());
        APP_PACKAGE = getPackageName();
        // If the package info lookup throws, the version fields keep their empty-string defaults.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(APP_PACKAGE, 0);
            APP_VERSION_NAME = info.versionName;
            versionName = info.versionName;
            versionCode = String.valueOf(info.versionCode);
        } catch (Exception e) {
            Logger.e("no package info: " + e.getMessage());
        }
        // the device id sent as deviceCode/deviceId, made once
        if (TextUtils.isEmpty((String) SPUtils.get(this, "appToken", ""))) {
            // A random UUID without dashes, 32 hex characters; an existing non-empty value is
            // never replaced.
            SPUtils.put(this, "appToken", UUID.randomUUID().toString().replace("-", ""));
        }
        registerActivityLifecycleCallbacks(new FrontActivityTracker());
        initPush();
    }

    private void initPush() {
        // Lower-cased and null-guarded so that "Xiaomi" or "HUAWEI" match the substrings below;
        // every other maker falls through to GeTui.
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        if (maker.contains("xiaomi")) {
            systemUI = "sys_miui";
            AppConfig.pushPlatType = "3";
        } else if (maker.contains("huawei") || maker.contains("honor")) {
            systemUI = "sys_emui";
            AppConfig.pushPlatType = "4";
            HMSUtils.getInstance().initHMSClient(this);
            HMSUtils.getInstance().connect();
        } else {
            systemUI = "sys_else";
            AppConfig.pushPlatType = "2";
            GeTuiPushUtils.initialize(this);
        }
        // Fetched in every branch, so getmPushAgent normally returns this instance instead of
        // creating one.
        mPushAgent = PushAgent.getInstance(this);
    }

    public static Context getContext() {
        return context;
    }

    public static Context getAppContext() {
        return context;
    }

    public static PushAgent getmPushAgent() {
        // Created on demand if onCreate has not stored one yet.
        if (mPushAgent == null) {
            mPushAgent = PushAgent.getInstance(context);
        }
        return mPushAgent;
    }

    /** Keeps the user (login, register, ticket check); another user than before has no current member yet. */
    public static void saveUser(User user) {
        // Read before currentUser is overwritten, and it may load the previous user from
        // SharedPreferences. Example: with stored user id "a", saving id "a" keeps the chosen
        // member, while saving "b" or null clears it.
        User before = getCurrentUser();
        if (user == null || before == null || !TextUtils.equals(before.getUserId(), user.getUserId())) {
            setCurrentPid("");
            setCurrentMemberName("");
        }
        currentUser = user;
        // Null is saved as an empty string, which getCurrentUser treats as no user.
        SPUtils.put(context, SP_USER, user == null ? "" : JSON.toJSONString(user));
    }

    public static User getCurrentUser() {
        // Parses SharedPreferences only while the cache is empty; after saveUser(null) the stored
        // empty string leaves it null.
        if (currentUser == null) {
            String userStr = (String) SPUtils.get(context, SP_USER, "");
            if (!TextUtils.isEmpty(userStr)) {
                currentUser = JSON.parseObject(userStr, User.class);
            }
        }
        return currentUser;
    }

    public static String getCurrentUserId() {
        User user = getCurrentUser();
        return user == null ? "" : user.getUserId();
    }

    /**
     * Old screens' names for the same user. (Their getUser()/getUserId() cannot be static here: the
     * framework's ContextWrapper has instance methods of those names; callers use
     * getCurrentUser()/getCurrentUserId().)
     */
    public static void setCurrentUser(User user) {
        saveUser(user);
    }

    public static void setUser(User user) {
        saveUser(user);
    }

    /** The member whose records are shown: the one chosen last, else the member list's shown one. */
    public static String getCurrentPid() {
        // A stored non-empty pid wins; only an empty one falls back to the member list.
        String pid = (String) SPUtils.get(context, SP_CURRENT_PID, "");
        if (TextUtils.isEmpty(pid)) {
            Attention attention = shownAttention();
            pid = attention == null ? "" : attention.getPid();
        }
        return pid;
    }

    public static void setCurrentPid(String pid) {
        SPUtils.put(context, SP_CURRENT_PID, pid == null ? "" : pid);
    }

    public static String getCurrentMemberName() {
        // Falls back on its own, separately from getCurrentPid, but uses the same member choice.
        String name = (String) SPUtils.get(context, SP_CURRENT_MEMBER_NAME, "");
        if (TextUtils.isEmpty(name)) {
            Attention attention = shownAttention();
            name = attention == null ? "" : attention.getName();
        }
        return name;
    }

    public static void setCurrentMemberName(String name) {
        SPUtils.put(context, SP_CURRENT_MEMBER_NAME, name == null ? "" : name);
    }

    private static Attention shownAttention() {
        // Returns the first member with showFlag 1, else the first in the list. Example: flags [0,
        // 1, 1] pick the second member, [0, 0] picks the first, and an empty or missing list gives
        // null.
        List<Attention> attentions = CacheUtils.getAttentions(context);
        if (attentions == null || attentions.isEmpty()) {
            return null;
        }
        for (Attention attention : attentions) {
            if (attention.getShowFlag() == 1) {
                return attention;
            }
        }
        return attentions.get(0);
    }

    private static class FrontActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Clears only when the destroyed activity is still the front one, so finishing a
            // background screen keeps the newer reference.
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }
    }
}
