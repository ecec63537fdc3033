/*
 * Handles the push SDK receiver callbacks. It stores the device token in AppConfig, logs
 * pass-through messages and connection state, and on a notification open or button click cancels
 * the shown notification and routes by the message "type". The click payload "pushMsg" is a JSON
 * array whose first element's "params" value is parsed again as JSON to get the type and its
 * fields. The bind-card and message-list routes ask ApkUtils.getAppSatus for the app's state, then
 * either post an EventBus message or launch MainActivity carrying msgType. The other routes start
 * an activity or the update service directly with FLAG_ACTIVITY_NEW_TASK.
 */
package com.landatro.mobilemrb.common.broadcast;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.AppConfig;
import com.landatro.mobilemrb.common.EventBusMessage;
import com.landatro.mobilemrb.common.service.UpdateVersionService;
import com.landatro.mobilemrb.home.ui.DrugRemindMsgActivity;
import com.landatro.mobilemrb.launcher.ui.MainActivity;
import com.landatro.mobilemrb.mr.ui.DiagnoseReportScanActivity;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.others.ui.HtmlActivity;
import com.landatro.mobilemrb.utils.DateUtils;
import com.huawei.hms.support.api.push.PushReceiver;
import com.orhanobut.logger.Logger;
import com.zhuxing.frame.utils.ApkUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class HMSPushReceiver extends PushReceiver {
    /**
     * proxy-token接收成功后，返回proxy-token
     */
    @Override
    public void onToken(Context context, String token, Bundle extras) {
        // belongId is used only in the log text.
        String belongId = extras.getString("belongId");
        String content = "get token and belongId successful, token = " + token + ",belongId = " + belongId;
        // Kept in the shared static AppConfig.pushDeviceToken, so later readers see the most
        // recent token delivered.
        AppConfig.pushDeviceToken = token;
        Logger.i("华为移动服务 onToken ：  " + content);
    }


    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            // CP可以自己解析消息内容，然后做相应的处理
            String content = "Receive a Push pass-by message： " + new String(msg, "UTF-8");
            Logger.i("华为移动服务：  " + content);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns false whatever the message content is.
        return false;
    }

    /**
     * 自定义行为时，可以根据在Portal上自定义的key-value进行相应操作
     *
     * @param context
     * @param event   自定义行为常量
     * @param extras  回传信息
     */
    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        String eventStr = event.name();
        String extrasStr = extras.toString();

        // 判断是否为通知栏消息被点击事件。
        if (PushReceiver.Event.NOTIFICATION_OPENED.equals(event) || PushReceiver.Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            // 0 is the default when the key is absent, so only a real notification id is
            // cancelled.
            int notifyId = extras.getInt("pushNotifyId", 0);
            if (0 != notifyId) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }
            // CP可以自己解析消息内容，然后做相应的处理
            String content = "receive extented notification message: " + extras.getString("pushMsg");
            String pushData = extras.getString("pushMsg");
            // Example: pushMsg = [{"params":"{\"type\":\"6\",\"drugMsgId\":\"a1\"}"}]. Element 0's
            // "params" is read as text and parsed a second time into the object that carries
            // "type".
            String jsonString = ((JSONObject) JSON.parseArray(pushData).get(0)).getString("params");
            JSONObject jsonObject = JSON.parseObject(jsonString);
            String msgType = jsonObject.getString("type");
            // "0" and "5" share the message-list route, and "2" and "4" share pushToUrl, which
            // branches again on is_web. Any other type only reaches the log line.
            switch (msgType) {
                //点击系统消息
                case "0":
                case "5":
                    pushToMsgList(context, msgType);
                    break;
                //检测最新版本、通知网页
                case "2":
                case "4":
                    pushToUrl(context, jsonObject);
                    break;
                //推送用药提醒
                case "6":
                    pushToDrugRemind(context, jsonObject);
                    break;
                //推送绑卡提醒
                case "7":
                    pushToBindCardRemind(context, msgType);
                    break;
                //查看报告
                case "report":
                    pushToReport(context, jsonObject);
                    break;
                default:
                    break;

            }
            Logger.i("华为移动服务：  " + content);
        }
        // The superclass handler runs for every event, after the custom click handling.
        super.onEvent(context, event, extras);
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        try {
            String content = "The current push status： " + (pushState ? "Connected" : "Disconnected");
            Logger.i("华为移动服务： " + content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 跳转页面处理
     *
     * @param context
     * @param jsonObject
     */
    private void pushToUrl(Context context, JSONObject jsonObject) {
        // is_web "0" leads to the update check and "1" to the web page. Any other or missing value
        // does nothing.
        String is_web = jsonObject.getString("is_web");
        if ("0".equals(is_web)) {
            pushToCheckUpdate(context, jsonObject);
        } else if ("1".equals(is_web)) {
            pushToHtml(context, jsonObject);
        }
    }

    /**
     * 跳转检查更新
     *
     * @param context
     * @param jsonObject
     */
    private void pushToCheckUpdate(Context context, JSONObject jsonObject) {
        String version = jsonObject.getString("version");
        String url = jsonObject.getString("url");
        // This is a plain string inequality, not a version ordering. Pushing "2.0" to an app whose
        // version name is "2.1" also starts the update service.
        if (!MainApplication.APP_VERSION_NAME.equals(version)) {
            Intent updateIntent = new Intent(context, UpdateVersionService.class);
            // Passes the string resource id as an int, not the resolved text.
            updateIntent.putExtra("titleId", R.string.app_name);
            updateIntent.putExtra("url", url);
            context.startService(updateIntent);
        }
    }

    /**
     * 跳转网页
     *
     * @param context
     * @param jsonObject
     */
    private void pushToHtml(Context context, JSONObject jsonObject) {
        String url = jsonObject.getString("url");
        Intent intent = new Intent(context, HtmlActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("urlType", 4);
        // The activity starts only for a non-empty url. Otherwise the prepared intent is simply
        // dropped.
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra("url", url);
            context.startActivity(intent);
        }
    }


    /**
     * 跳转到报告单
     *
     * @param context
     * @param jsonObject
     */
    private void pushToReport(Context context, JSONObject jsonObject) {
        // Builds one DocIndex from flat JSON fields. dataResource, existFlag and the key spelled
        // "resoureceFlag" are parsed as integers, so a missing or non-numeric value throws
        // NumberFormatException. Note the key spellings "resoureceFlag" and "docRowKey".
        DocIndex docIndex = new DocIndex();
        docIndex.setDataResource(Integer.valueOf(jsonObject.getString("dataResource")));
        docIndex.setVisitId(jsonObject.getString("visitId"));
        docIndex.setDocId(jsonObject.getString("docId"));
        docIndex.setHospitalNo(jsonObject.getString("hospitalNo"));
        docIndex.setPatientId(jsonObject.getString("patientId"));
        docIndex.setExistFlag(Integer.valueOf(jsonObject.getString("existFlag")));
        docIndex.setResourceFlag(Integer.parseInt(jsonObject.getString("resoureceFlag")));
        docIndex.setReportName(jsonObject.getString("reportName"));
        docIndex.setReportType(jsonObject.getString("reportType"));
        docIndex.setReportNo(jsonObject.getString("reportNo"));
        docIndex.setReportClass(jsonObject.getString("reportClass"));
        docIndex.setReportDateTime(DateUtils.getDate(jsonObject.getString("reportDateTime")));
        docIndex.setDocRowkey(jsonObject.getString("docRowKey"));
        docIndex.setExistFlag(Integer.parseInt(jsonObject.getString("existFlag")));
        docIndex.setFileType(jsonObject.getString("fileType"));
        docIndex.setImageAccNo(jsonObject.getString("imageAccNo"));
        // The single report is wrapped in an ArrayList under "docIndexes". The list is put with
        // putSerializable, so DocIndex must be Serializable for the bundle to be written.
        ArrayList<DocIndex> docIndexes = new ArrayList<>();
        docIndexes.add(docIndex);
        Intent intent = new Intent(context, DiagnoseReportScanActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("docIndexes", docIndexes);
        bundle.putBoolean("notifyFlag", true);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 跳转到多份报告单
     *
     * @param context
     * @param jsonObject
     */
    private void pushToMultReport(Context context, JSONObject jsonObject) {
        String msgId = jsonObject.getString("msgId");
        Intent intent = new Intent(context, DiagnoseReportScanActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("enterflag", 3);
        bundle.putBoolean("notifyFlag", true);
        bundle.putString("msgId", msgId);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * 处理用药提醒推送
     *
     * @param context
     * @param jsonObject
     */
    private void pushToDrugRemind(Context context, JSONObject jsonObject) {
        // Passes the same three extras, under the same names, as the drug-reminder path in
        // GeTuiPushReceiver.
        String drugMsgId = jsonObject.getString("drugMsgId");
        String date = jsonObject.getString("date");
        String time = jsonObject.getString("time");
        Intent intent_drug = new Intent(context, DrugRemindMsgActivity.class);
        intent_drug.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent_drug.putExtra("drugMsgId", drugMsgId);
        intent_drug.putExtra("date", date);
        intent_drug.putExtra("time", time);
        context.startActivity(intent_drug);
    }

    /**
     * 跳转到绑卡页面
     *
     * @param context
     */
    private void pushToBindCardRemind(Context context, String msgType) {
        // Status 1 and status 2 both post an EventBus message with what 12. Status 3 launches
        // MainActivity carrying msgType, and any other status does nothing.
        int appSatus = ApkUtils.getAppSatus(context, MainApplication.APP_PACKAGE);
        switch (appSatus) {
            case 1:
                EventBusMessage eventBusMessage1 = new EventBusMessage();
                // 12: 绑卡提醒事件
                eventBusMessage1.setWhat(12);
                EventBus.getDefault().post(eventBusMessage1);
                break;
            case 2:
                EventBusMessage eventBusMessage2 = new EventBusMessage();
                eventBusMessage2.setWhat(12);
                EventBus.getDefault().post(eventBusMessage2);
                break;
            case 3:
                Intent intent_3 = new Intent(context, MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("msgType", msgType);
                intent_3.putExtras(bundle);
                // setFlags replaces any existing flags with NEW_TASK alone.
                intent_3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent_3);
                break;
            default:
                break;
        }
    }


    /**
     * 跳转到消息列表
     *
     * @param context
     */
    private void pushToMsgList(Context context, String msgType) {
        // Only status 3 acts here. For any other status, tapping the notification opens nothing
        // from this receiver.
        int appSatus = ApkUtils.getAppSatus(context, MainApplication.APP_PACKAGE);
        switch (appSatus) {
            case 3:
                Intent intent = new Intent(context, MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("msgType", msgType);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            default:
                break;
        }
    }

}
