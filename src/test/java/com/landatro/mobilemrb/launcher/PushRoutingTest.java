/*
 * Checks that push payloads reach the right screen or service, under Robolectric. Each test feeds
 * a JSON payload into GeTuiPushIntentService.onReceiveMessageData, HMSPushReceiver.onReceive or
 * GeTuiPushReceiver.onReceive. It then pops the next Intent that the shadow Application recorded
 * and checks the target class and extras. Every call in a test shares the one Application queue,
 * so each payload must be followed by exactly one pop, in the same order. The last test instead
 * sends a connectivity broadcast to the receiver that NetworkStateService registers, then waits
 * for the page URLs to be synced from the local test server.
 */
package com.landatro.mobilemrb.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.landatro.mobilemrb.common.broadcast.GeTuiPushReceiver;
import com.landatro.mobilemrb.common.broadcast.HMSPushReceiver;
import com.landatro.mobilemrb.common.service.GeTuiPushIntentService;
import com.landatro.mobilemrb.common.service.UpdateVersionService;
import com.landatro.mobilemrb.home.ui.DrugRemindMsgActivity;
import com.landatro.mobilemrb.launcher.ui.MainActivity;
import com.landatro.mobilemrb.others.ui.HtmlActivity;
import com.huawei.hms.support.api.push.PushReceiver;
import com.igexin.sdk.message.GTTransmitMessage;
import com.zhuxing.frame.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/** Push payloads routed by their type: GeTui's intent service and receiver, and HMS's receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest {

    /**
     * The single Application whose shadow queues every started activity and service, so intents
     * from earlier calls in the same test stay queued until they are popped.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private void geTui(String json) {
        // A new service is built and created for each payload, so its onCreate runs before
        // onReceiveMessageData. The task and message ids passed here are not asserted on.
        GeTuiPushIntentService s = Robolectric.buildService(GeTuiPushIntentService.class).create().get();
        s.onReceiveMessageData(app, new GTTransmitMessage("t1", "m1", json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void geTuiRoutesEachPayloadType() {
        // Type 2 with is_web 1 is expected to open HtmlActivity with urlType 4 and the payload's
        // url. The default of 0 in getIntExtra makes a missing extra fail the check.
        geTui("{\"type\":\"2\",\"is_web\":\"1\",\"url\":\"http://127.0.0.1/p\"}");
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(HtmlActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(4, web.getIntExtra("urlType", 0));
        assertEquals("http://127.0.0.1/p", web.getStringExtra("url"));

        geTui("{\"type\":\"6\",\"drugMsgId\":\"D1\",\"date\":\"2024-01-02\",\"time\":\"08:00\"}");
        Intent drug = shadowOf(app).getNextStartedActivity();
        assertEquals(DrugRemindMsgActivity.class.getName(), drug.getComponent().getClassName());
        assertEquals("D1", drug.getStringExtra("drugMsgId"));

        // Type 4 starts UpdateVersionService rather than an activity, so its intent is read from
        // the started-service queue. The activity queue is not touched here.
        geTui("{\"type\":\"4\",\"is_web\":\"0\",\"version\":\"9.9.9\",\"url\":\"http://127.0.0.1/a.apk\"}");
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(UpdateVersionService.class.getName(), update.getComponent().getClassName());
        assertEquals("http://127.0.0.1/a.apk", update.getStringExtra("url"));

        // The report payload is parsed into a DocIndex. Its resourceFlag reads back as Integer 2
        // from the string "2" under the key spelled resoureceFlag, as the assertion below shows.
        geTui("{\"type\":\"report\",\"dataResource\":\"1\",\"visitId\":\"V1\",\"docId\":\"DOC7\",\"hospitalNo\":\"H1\","
                + "\"patientId\":\"P1\",\"existFlag\":\"1\",\"resoureceFlag\":\"2\",\"reportName\":\"血常规\",\"reportType\":\"1\","
                + "\"reportNo\":\"R7\",\"reportClass\":\"检验\",\"reportDateTime\":\"2024-01-02 10:00:00\",\"docRowKey\":\"K7\","
                + "\"fileType\":\"jpg\",\"imageAccNo\":\"\"}");
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(com.landatro.mobilemrb.mr.ui.DiagnoseReportScanActivity.class.getName(), report.getComponent().getClassName());
        // docIndexes is a Serializable ArrayList, and the payload yields its first entry.
        com.landatro.mobilemrb.common.entry.DocIndex doc =
                ((java.util.ArrayList<com.landatro.mobilemrb.common.entry.DocIndex>) report.getSerializableExtra("docIndexes")).get(0);
        assertEquals("DOC7", doc.getDocId());
        assertEquals(Integer.valueOf(2), doc.getResourceFlag());

        // The app not running (no screen on the stack left by earlier tests): the message list opens in MainActivity.
        com.zhuxing.frame.appManager.StackManager.getAppManager().finishAllActivityExcept("");
        // Type 5 opens MainActivity with msgType "5" and stores report_push as true.
        geTui("{\"type\":\"5\"}");
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("5", main.getStringExtra("msgType"));
        // The default of false means only a value the routing actually wrote can pass.
        assertTrue((Boolean) SPUtils.get(app, "report_push", false));
    }

    @Test
    public void hmsNotificationAndOldGeTuiReceiverRouteTheirPayloads() {
        // The HMS message is a JSON array whose first element holds the payload as an escaped JSON
        // string under params. The receiver acts on it because the event extra is
        // NOTIFICATION_OPENED.
        Intent opened = new Intent(PushReceiver.ACTION_EVENT).putExtra("event", PushReceiver.Event.NOTIFICATION_OPENED.name())
                .putExtra("pushMsg", "[{\"params\":\"{\\\"type\\\":\\\"2\\\",\\\"is_web\\\":\\\"1\\\",\\\"url\\\":\\\"http://127.0.0.1/h\\\"}\"}]");
        new HMSPushReceiver().onReceive(app, opened);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(HtmlActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1/h", web.getStringExtra("url"));

        Bundle b = new Bundle();
        b.putInt("action", 10001);
        // This receiver takes the payload as UTF-8 bytes from the extras, together with action
        // 10001. A type 6 payload routes to DrugRemindMsgActivity just as it does through the
        // intent service.
        b.putByteArray("payload", "{\"type\":\"6\",\"drugMsgId\":\"D2\",\"date\":\"d\",\"time\":\"t\"}".getBytes(StandardCharsets.UTF_8));
        new GeTuiPushReceiver().onReceive(app, new Intent().putExtras(b));
        Intent drug = shadowOf(app).getNextStartedActivity();
        assertEquals(DrugRemindMsgActivity.class.getName(), drug.getComponent().getClassName());
        assertEquals("D2", drug.getStringExtra("drugMsgId"));
    }

    @Test
    public void backOnlineTheNetworkReceiverSyncsThePages() {
        // Starts the local server first, so the sync requests the receiver makes have something to
        // answer them.
        com.landatro.mobilemrb.TestEnv.server();
        // The service MainActivity starts registers the receiver; a connectivity broadcast reaches it.
        Robolectric.buildService(com.landatro.mobilemrb.common.service.NetworkStateService.class).create();
        // CONNECTIVITY_ACTION reaches the receiver that the service's onCreate registered.
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        // The sync runs asynchronously, so the test polls until SYNC_H5 turns true.
        com.landatro.mobilemrb.TestEnv.waitUntil(() -> (Boolean) SPUtils.get(app, com.landatro.mobilemrb.common.Constant.SYNC_H5, false));
        // A non-empty LAW_CLAUSE shows that the synced page URLs were stored, not only the flag.
        assertTrue(!((String) SPUtils.get(app, com.landatro.mobilemrb.common.Constant.LAW_CLAUSE, "")).isEmpty());
    }
}
