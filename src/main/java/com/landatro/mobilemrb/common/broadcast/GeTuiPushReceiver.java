/*
 * Receives broadcasts from the push SDK and branches on the integer "action" extra. For
 * pass-through messages it first sends a feedback receipt, then parses the payload as JSON, opens
 * the drug-reminder screen when the type is "6", and appends the raw payload to a static buffer.
 * The other handled actions only read values such as the client id, the online state or the
 * tag-setting result code, and log some of them.
 */
package com.landatro.mobilemrb.common.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.home.ui.DrugRemindMsgActivity;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.PushReceiver;

public class GeTuiPushReceiver extends PushReceiver {

    /**
     * Process-wide buffer that collects every non-null payload received, one per line. Nothing in
     * this class clears it, so it keeps every payload since the process started.
     */
    public static StringBuilder payloadData = new StringBuilder();

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // A missing "action" key reads as 0, which matches no case and falls through to default.
        Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));

        switch (bundle.getInt("action")) {

            // Pass-through message branch. The receipt for taskid/messageid with the fixed code
            // 90001 is sent before the payload is checked, so it goes out even when the payload is
            // null.
            case 10001:
                // 获取透传（payload）数据
                byte[] payload = bundle.getByteArray("payload");
                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");

                // 判断是否代用成功 SendMessageState：成功=true 失败=false
                boolean SendMessageState = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
                System.out.println("第三方回执接口调用" + (SendMessageState ? "成功" : "失败"));

                if (payload != null) {

                    // Decoded with the platform default charset, which is UTF-8 on Android.
                    String data = new String(payload);
                    JSONObject jsonObject = JSON.parseObject(data);
                    // All four fields are read whatever the type is, and fastjson's getString
                    // yields null for an absent key.
                    String msgType = jsonObject.getString("type");
                    String drugMsgId = jsonObject.getString("drugMsgId");
                    String date = jsonObject.getString("date");
                    String time = jsonObject.getString("time");
                    // Only "6" leads to navigation. For example,
                    // {"type":"6","drugMsgId":"a1","date":"d","time":"t"} starts
                    // DrugRemindMsgActivity with drugMsgId "a1", date "d" and time "t".
                    switch (msgType) {
                        case "6": {
                            Intent intent_drug = new Intent(context, DrugRemindMsgActivity.class);
                            // NEW_TASK is required because the receiver's context is not an
                            // Activity.
                            intent_drug.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            intent_drug.putExtra("drugMsgId", drugMsgId);
                            intent_drug.putExtra("date", date);
                            intent_drug.putExtra("time", time);
                            context.startActivity(intent_drug);
                        }
                        break;
                        default:
                            break;
                    }
                    // Appended after dispatch for every non-null payload, including types that
                    // open nothing.
                    payloadData.append(data);
                    payloadData.append("\n");
                }
                break;

            case 10002:
                // 获取ClientID(CID)
                String cid = bundle.getString("clientid");
                break;

            case 10007:
                boolean online = bundle.getBoolean("onlineState");
                Log.d("GetuiSdkDemo", "online = " + online);
                break;

            case 10009:
                String sn = bundle.getString("sn");
                String code = bundle.getString("code");

                String text = "设置标签失败, 未知异常";
                // A null or non-numeric code makes Integer.valueOf throw NumberFormatException,
                // which nothing here catches. Codes not listed keep the "unknown error" default
                // text.
                switch (Integer.valueOf(code)) {
                    case 0:
                        text = "设置标签成功";
                        break;

                    case 20001:
                        text = "设置标签失败, tag数量过大, 最大不能超过200个";
                        break;

                    case 20002:
                        text = "设置标签失败, 频率过快, 两次间隔应大于1s";
                        break;

                    case 20003:
                        text = "设置标签失败, 标签重复";
                        break;

                    case 20004:
                        text = "设置标签失败, 服务未初始化成功";
                        break;

                    case 20005:
                        text = "设置标签失败, 未知异常";
                        break;

                    case 20006:
                        text = "设置标签失败, tag 为空";
                        break;

                    case 20008:
                        text = "还未登陆成功";
                        break;

                    case 20009:
                        text = "该应用已经在黑名单中,请联系售后支持!";
                        break;

                    case 20010:
                        text = "已存 tag 超过限制";
                        break;

                    default:
                        break;
                }

                // Both the raw code and its mapped text are logged, so unmapped codes can still be
                // identified.
                Log.d("GetuiSdkDemo", "settag result sn = " + sn + ", code = " + code);
                Log.d("GetuiSdkDemo", "settag result sn = " + text);
                break;

            default:
                break;
        }
    }

}
