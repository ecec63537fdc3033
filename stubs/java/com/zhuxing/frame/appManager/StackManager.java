/*
 * Stand-in replacement for the zhuxing frame library's StackManager (not served by any
 * registry), written from this app's calls: the stack of the app's live activities.
 */
package com.zhuxing.frame.appManager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class StackManager {

    private static StackManager instance;

    private final Stack<Activity> activityStack = new Stack<>();

    private StackManager() {
    }

    public static synchronized StackManager getAppManager() {
        if (instance == null) {
            instance = new StackManager();
        }
        return instance;
    }

    /** Pushes the activity (once) on top of the stack. */
    public void addActivity(Activity activity) {
        activityStack.remove(activity);
        activityStack.add(activity);
    }

    /** The top activity, or null when none is alive. */
    public Activity currentActivity() {
        return activityStack.isEmpty() ? null : activityStack.lastElement();
    }

    /** The number of live activities on the stack. */
    public int size() {
        return activityStack.size();
    }

    /**
     * Removes the activity from the stack and finishes it, unless it is finishing or destroyed
     * already (so onDestroy may call this to take an activity off the stack).
     */
    public void finishActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        activityStack.remove(activity);
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.finish();
        }
    }

    /** Finishes every activity of the class. */
    public void finishActivity(Class<?> cls) {
        for (Activity activity : new ArrayList<>(activityStack)) {
            if (activity.getClass().equals(cls)) {
                finishActivity(activity);
            }
        }
    }

    /** Finishes every activity whose class name is not the one given. */
    public void finishAllActivityExcept(String className) {
        List<Activity> finished = new ArrayList<>();
        for (Iterator<Activity> it = activityStack.iterator(); it.hasNext(); ) {
            Activity activity = it.next();
            if (!activity.getClass().getName().equals(className)) {
                it.remove();
                finished.add(activity);
            }
        }
        for (Activity activity : finished) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                activity.finish();
            }
        }
    }
}
