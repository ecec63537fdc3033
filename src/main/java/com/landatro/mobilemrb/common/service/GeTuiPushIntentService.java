/*
 * Handles callbacks from the push SDK's intent service. Each transparent message's payload is
 * parsed as JSON, and its "type" field picks a handler. Depending on the type, a handler posts an
 * EventBus event to the running app, starts an activity in a new task, or starts
 * UpdateVersionService. After dispatch, including when the payload is null, the message is
 * acknowledged to the push service with feedback code 90001. When a client id arrives, it may be
 * stored as the device token, and a fixed tag is registered.
 */
package com.landatro.mobilemrb.common.service;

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
import com.landatro.mobilemrb.home.ui.DrugRemindMsgActivity;
import com.landatro.mobilemrb.launcher.ui.MainActivity;
import com.landatro.mobilemrb.mr.ui.DiagnoseReportScanActivity;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.others.ui.HtmlActivity;
import com.landatro.mobilemrb.utils.DateUtils;
import com.landatro.mobilemrb.utils.GeTuiPushUtils;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.Tag;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.orhanobut.logger.Logger;
import com.zhuxing.frame.utils.ApkUtils;
import com.zhuxing.frame.utils.SPUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class GeTuiPushIntentService extends GTIntentService {

    @Override
    public void onReceiveServicePid(Context context, int i) {

    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        String taskid = msg.getTaskId();  //透传消息所在的任务ID
        String messageid = msg.getMessageId();  //透传消息的消息ID

        byte[] payload = msg.getPayload();  //第三方回传的消息内容

        if (payload != null) {
            // The payload bytes are decoded with the platform default charset, which is UTF-8 on
            // Android.
            String data = new String(payload);
            JSONObject jsonObject = JSON.parseObject(data);
            // Types not matched by any case below are ignored but still acknowledged.
            final String msgType = jsonObject.getString("type");//消息类型
            switch (msgType) {
                //0==推送消息
                case "0":
                // Types "0" and "5" take the same path. pushToMsgList first refreshes or launches
                // the message list, then the report_push preference is set, and finally a separate
                // what=6 event is posted. So two events can reach the app for one message.
                case "5":
                    pushToMsgList(context, msgType);
                    SPUtils.put(context, "report_push", true);
                    EventBusMessage push5 = new EventBusMessage();
                    push5.setWhat(6);
                    EventBus.getDefault().post(push5);
                    break;
                // Types "2" and "4" are not told apart after this point: pushToUrl decides between
                // update and web page only from the payload's is_web field.
                case "2":
                case "4": //检查更新或打开指定url
                    pushToUrl(context, jsonObject);
                    break;
                case "6"://用药提醒
                    pushToDrugRemind(context, jsonObject);
                    break;
                case "7"://绑卡提醒,需要判断app打开状态
                    // Only the type string is forwarded, so MainActivity can act on it if it has
                    // to be launched.
                    pushToBindCardRemind(context, msgType);
                    break;
                case "report":
                    pushToReport(context, jsonObject);
                    break;
            }
        }

        // 消息推送处理情况回通知接口
        GeTuiPushUtils.sendFeedbackMessage(context, taskid, messageid, 90001);

    }

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        //注册标签
        if ("sys_else".equals(MainApplication.systemUI)){
            // The client id becomes the device token only when MainApplication.systemUI equals
            // "sys_else"; otherwise this callback leaves the token unchanged.
            AppConfig.pushDeviceToken = clientId;
        }
        Tag allTag = new Tag();
        allTag.setName("1.3.9");
        Tag[] tagParam = new Tag[]{allTag};
        // The current time in milliseconds serves as the tag request's serial number, giving each
        // registration a distinct value.
        GeTuiPushUtils.setTag(context, tagParam, String.valueOf(System.currentTimeMillis()));
        Logger.i("个推注册CID：" + clientId);
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean b) {

    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage gtCmdMessage) {

    }

    /**
     * 透传消息
     */

    private void pushToUrl(Context context, JSONObject jsonObject) {
        // Only "0" and "1" are acted on; a missing or other is_web value does nothing.
        String is_web = jsonObject.getString("is_web");
        if ("0".equals(is_web)) {
            pushToCheckUpdate(context, jsonObject);
        } else if ("1".equals(is_web)) {
            pushToHtml(context, jsonObject);
        }
    }

    private void pushToCheckUpdate(Context context, JSONObject jsonObject) {
        String version = jsonObject.getString("version");// 获取升级的版本号
        String url = jsonObject.getString("url");
        // Any mismatch triggers a download, not only a newer version. A missing version also
        // triggers one, because equals(null) is false. UpdateVersionService later rejects an apk
        // whose package or signatures differ from the installed app.
        if (!MainApplication.APP_VERSION_NAME.equals(version)) {
            Intent updateIntent = new Intent(context, UpdateVersionService.class);
            // The service uses this string resource id to name the downloaded apk file.
            updateIntent.putExtra("titleId", R.string.app_name);
            updateIntent.putExtra("url", url);
            context.startService(updateIntent);
        }
    }

    private void pushToHtml(Context context, JSONObject jsonObject) {
        String url = jsonObject.getString("url");
        Intent intent = new Intent(context, HtmlActivity.class);
        // A new-task flag is required because this context is a service, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("urlType", 4);
        // The activity is started only when the payload carries a non-empty url.
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra("url", url);
            context.startActivity(intent);
        }
    }

    private void pushToReport(Context context, JSONObject jsonObject) {
        DocIndex docIndex = new DocIndex();
        // dataResource, existFlag and resoureceFlag must be numeric strings; otherwise parsing
        // throws inside onReceiveMessageData.
        docIndex.setDataResource(Integer.valueOf(jsonObject.getString("dataResource")));
        docIndex.setVisitId(jsonObject.getString("visitId"));
        docIndex.setDocId(jsonObject.getString("docId"));
        docIndex.setHospitalNo(jsonObject.getString("hospitalNo"));
        docIndex.setPatientId(jsonObject.getString("patientId"));
        docIndex.setExistFlag(Integer.valueOf(jsonObject.getString("existFlag")));
        // This flag is read under the key "resoureceFlag", spelled exactly as the payload must
        // send it.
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

        // The report screen takes a list under "docIndexes", so the single pushed report is
        // wrapped in a one-element list.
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

    private void pushToMultReport(Context context, JSONObject jsonObject) {
        String msgId = jsonObject.getString("msgId");
        Intent intent = new Intent(context, DiagnoseReportScanActivity.class);
        Bundle bundle = new Bundle();
        // Unlike pushToReport, only msgId is passed, with enterflag 3, so the activity must look
        // up the reports itself.
        bundle.putInt("enterflag", 3);
        bundle.putBoolean("notifyFlag", true);
        bundle.putString("msgId", msgId);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void pushToDrugRemind(Context context, JSONObject jsonObject) {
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

    private void pushToBindCardRemind(Context context, String msgType) {
        // App status 1 or 2 gets an in-process EventBus event (what 12). Status 3 launches
        // MainActivity with msgType. Any other status value does nothing.
        int appSatus = ApkUtils.getAppSatus(context, MainApplication.APP_PACKAGE);
        switch (appSatus) {
            case 1:
            case 2:
                EventBusMessage message_bindCard = new EventBusMessage();
                message_bindCard.setWhat(12);
                EventBus.getDefault().post(message_bindCard);
                break;
            case 3:
                Intent intent_8 = new Intent(context, MainActivity.class);
                Bundle bundle_8 = new Bundle();
                bundle_8.putString("msgType", msgType);
                intent_8.putExtras(bundle_8);
                intent_8.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent_8);
                break;
        }
    }

    private void pushToMsgList(Context context, String msgType) {
        // Same dispatch as pushToBindCardRemind but with event what 17: status 1 or 2 posts the
        // event, 3 launches MainActivity carrying msgType, and other values are dropped.
        int appSatus = ApkUtils.getAppSatus(context, MainApplication.APP_PACKAGE);
        switch (appSatus) {
            case 1:
            case 2:
                EventBusMessage message = new EventBusMessage();
                message.setWhat(17);
                EventBus.getDefault().post(message);
                break;
            case 3:
                Intent intent = new Intent(context, MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("msgType", msgType);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
        }
    }
}
