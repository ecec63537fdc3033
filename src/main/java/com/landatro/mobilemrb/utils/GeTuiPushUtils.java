/*
 * Thin wrappers over the push SDK's PushManager singleton for starting the service, binding and
 * unbinding an alias, sending message feedback and setting tags. Every method acts only when
 * MainApplication.systemUI equals "sys_else", and for any other value each call does nothing.
 * initialize registers the app's push service class and the intent service class with the SDK.
 */
package com.landatro.mobilemrb.utils;

import android.content.Context;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.common.service.GeTuiPushIntentService;
import com.landatro.mobilemrb.common.service.GeTuiPushService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.orhanobut.logger.Logger;
import com.zhuxing.frame.utils.encrypt.DeviceUtiles;

/**
 * 个推工具类
 */

public class GeTuiPushUtils {

    public static void initialize(Context appContext) {
        if ("sys_else".equals(MainApplication.systemUI)) {
            PushManager.getInstance().initialize(appContext, GeTuiPushService.class);
            PushManager.getInstance().registerPushIntentService(appContext, GeTuiPushIntentService.class);
        }
    }

    public static void bindAlias(Context appContext, String alias) {
        if ("sys_else".equals(MainApplication.systemUI)) {
            PushManager.getInstance().bindAlias(appContext, alias);
            // The log line is written as soon as the call is made, and the SDK's result is not
            // read here.
            Logger.i("个推别名设置成功：" + alias);
        }
    }

    public static void unBindAlias(Context appContext, String alias, boolean isSelf) {
        if ("sys_else".equals(MainApplication.systemUI)) {
            PushManager.getInstance().unBindAlias(appContext, alias, isSelf);
            Logger.i("个推别名解绑成功：" + alias);
        }
    }

    public static void sendFeedbackMessage(Context appContext, String taskId, String messageId, int actionId) {
        DeviceUtiles.getDeviceBrand();
        if ("sys_else".equals(MainApplication.systemUI)) {
            PushManager.getInstance().sendFeedbackMessage(appContext, taskId, messageId, actionId);
        }
    }

    public static void setTag(Context appContext, Tag[] tagList, String sn) {
        if ("sys_else".equals(MainApplication.systemUI)) {
            PushManager.getInstance().setTag(appContext, tagList, sn);
            // The log reads tagList[0], so the array needs at least one entry.
            Logger.i("个推标签设置成功：" + "tag = " + tagList[0].getName() + " sn=" + sn);
        }
    }
}
