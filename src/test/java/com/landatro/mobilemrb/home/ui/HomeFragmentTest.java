/*
 * Robolectric tests that host HomeFragment in a bare AppCompatActivity, let it load from the local
 * test server, and check its views, the activities its clicks start and what it stores in SPUtils
 * and CacheUtils. Most tests call open first; view, text and next then read the fragment's views
 * and the host's queue of started intents. The row helper finds seed rows in the server state to
 * compare against. setUp registers the test instance on the default EventBus and tearDown
 * unregisters it, and onEvent collects the messages posted meanwhile so the device check test can
 * read what the fragment posted.
 */
package com.landatro.mobilemrb.home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.EventBusMessage;
import com.landatro.mobilemrb.common.entry.ClinicVisitRecord;
import com.landatro.mobilemrb.mr.ui.MRecordDetailsActivity;
import com.landatro.mobilemrb.mr.ui.NewMedicineActivity;
import com.landatro.mobilemrb.mr.ui.PhysicalExaminationActivity;
import com.landatro.mobilemrb.others.ui.HtmlActivity;
import com.landatro.mobilemrb.others.ui.HtmlActivity0;
import com.landatro.mobilemrb.others.ui.HtmlActivity2;
import com.landatro.mobilemrb.rn.MyReactNativeActivity;
import com.zhuxing.frame.utils.SPUtils;
import com.zhuxing.frame.view.LoopViewPager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

/**
 * The home page's jobs against the stand-in server: the member card and its states, adverts,
 * services, notice, service modules, the screens it opens, the photo upload and the device check.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private StandInServer server;
    private AppCompatActivity host;
    private HomeFragment home;
    /**
     * The posting thread can differ from the test thread that reads this list; a copy-on-write
     * list keeps those reads consistent.
     */
    private final List<EventBusMessage> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        server = TestEnv.server();
        TestEnv.signIn();
        // Registration finds onEvent through its @Subscribe annotation; unregistering in tearDown
        // keeps the default bus from delivering to this instance during later tests.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(EventBusMessage message) {
        // Messages are kept in arrival order; the device check test clears the list before acting
        // and then reads index 0.
        events.add(message);
    }

    /** Shows the home page for the current member and waits for its member card. */
    private void open(String pid) {
        // The pid is set before the fragment is created, so the fragment finds it already set when
        // it loads.
        MainApplication.setCurrentPid(pid);
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host = controller.get();
        home = HomeFragment.newInstance();
        // commitNow attaches the fragment synchronously, so home.getView() is non-null as soon as
        // this returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        // All three must be ready because tests read the member card, the module grid and the
        // service list right after open returns.
        TestEnv.waitUntil(() -> text(R.id.tv_memberName).length() > 0
                && ((RecyclerView) view(R.id.rv_module)).getAdapter() != null
                && ((ListView) view(R.id.lv_service)).getAdapter() != null);
    }

    private View view(int id) {
        return home.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls give intents in
     * the order they were started, and null when none are left.
     */
    private Intent next() {
        return shadowOf(host).getNextStartedActivity();
    }

    /**
     * The first row whose value matches wins; if none matches the test fails with the list, key
     * and value in the message.
     */
    private JSONObject row(String list, String key, String value) {
        for (JSONObject o : server.state().rows(list)) {
            if (value.equals(o.getString(key))) {
                return o;
            }
        }
        throw new AssertionError(list + " has no " + key + "=" + value);
    }

    /** Lays the module grid out and clicks the module of that code (found by its label). */
    private void clickModule(String serviceCode) {
        RecyclerView rv = (RecyclerView) view(R.id.rv_module);
        // A RecyclerView binds no child views until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null. A width of exactly 1080 and a height of
        // up to 2000 give room for every module.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        // The item view shows the module's label rather than its code, so the label is taken from
        // the "items" row for that code and compared with each item's tv_des.
        String des = row("items", "serviceCode", serviceCode).getString("des");
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View item = rv.findViewHolderForAdapterPosition(i).itemView;
            if (des.equals(((TextView) item.findViewById(R.id.tv_des)).getText().toString())) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no module " + serviceCode);
    }

    @Test
    public void memberCardShowsTheMembersCardsAndLastRecords() {
        open("P1");
        assertEquals(row("patients", "pid", "P1").getString("name"), text(R.id.tv_memberName));
        // Counts the "cards" rows whose pid is P1; the card count view must show that number as
        // text.
        int cards = 0;
        for (JSONObject c : server.state().rows("cards")) {
            cards += "P1".equals(c.getString("pid")) ? 1 : 0;
        }
        assertEquals(String.valueOf(cards), text(R.id.tv_cardCount));
        JSONObject v1 = row("visits", "visitId", "V1");
        assertEquals(View.VISIBLE, view(R.id.rl_lastVisit).getVisibility());
        assertEquals(v1.getString("startDateTime"), text(R.id.tv_lastVisit_date));
        assertEquals(v1.getString("diagnosis"), text(R.id.tv_lastVisit_title));
        // The last visit line is hospital and department joined by "|", while the last physical
        // line takes visit V3 and joins hospital and diagnosis with "-".
        assertEquals(v1.getString("hospitalName") + "|" + v1.getString("visitDept"), text(R.id.tv_lastVisit_des));
        JSONObject v3 = row("visits", "visitId", "V3");
        assertEquals(v3.getString("hospitalName") + "-" + v3.getString("diagnosis"), text(R.id.tv_lastPhysical_des));
        assertEquals(View.GONE, view(R.id.fl_bindCard_blank).getVisibility());
        assertEquals("P1", MainApplication.getCurrentPid());
        // Besides the views, opening the home page leaves the member's last visit in CacheUtils.
        assertEquals(v1.getString("diagnosis"), com.landatro.mobilemrb.utils.CacheUtils.getCurrentPatient().getLastClinicVisit().getDiagnosis());
    }

    @Test
    public void memberWithoutCardsGetsTheBindCardBlankThatOpensBindCard() {
        open("P2");
        assertEquals("0", text(R.id.tv_cardCount));
        assertEquals(View.VISIBLE, view(R.id.fl_bindCard_blank).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rl_bindCard_blank).getVisibility());
        assertEquals(View.GONE, view(R.id.rl_lastVisit).getVisibility());
        view(R.id.btn_bindCard).performClick();
        Intent intent = next();
        assertEquals(MyReactNativeActivity.class.getName(), intent.getComponent().getClassName());
        // Bind card starts the React Native screen and records which module it enters by writing
        // "bindCard" under the SPUtils key RNModuleEnter.
        assertEquals("bindCard", SPUtils.get(host, "RNModuleEnter", ""));
    }

    @Test
    public void boundMemberWithNoRecordsYetWaitsAndRefreshes() {
        // P2 gets a card with status 1 before the page opens, so the count reads 1, and the
        // waiting blank is shown instead of the bind card blank.
        JSONObject card = new JSONObject();
        card.put("cardId", "C9");
        card.put("pid", "P2");
        card.put("hospitalNo", "400686313");
        card.put("hospitalName", "示例第一医院");
        card.put("status", 1);
        server.state().rows("cards").add(card);
        open("P2");
        assertEquals("1", text(R.id.tv_cardCount));
        assertEquals(View.VISIBLE, view(R.id.rl_bindCard_blank_waiting).getVisibility());
        assertEquals(View.GONE, view(R.id.rl_bindCard_blank).getVisibility());
    }

    @Test
    public void advertsNoticeAndServicesComeFromTheServerAndOpenTheirPages() {
        open("P1");
        LoopViewPager pager = (LoopViewPager) view(R.id.loopViewPager);
        // Adverts arrive after the member card, so the test waits until the pager holds exactly as
        // many pages as there are "adverts" rows.
        TestEnv.waitUntil(() -> pager.getAdapter().getCount() == server.state().rows("adverts").size());
        pager.getChildAt(0).performClick();
        Intent ad = next();
        assertEquals(HtmlActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals(10, ad.getIntExtra("urlType", 0));
        // Only the ending is compared: the url extra is the first advert's targetUrl with
        // something placed in front of it.
        assertTrue(ad.getStringExtra("url").endsWith(server.state().rows("adverts").get(0).getString("targetUrl")));

        JSONObject notice = server.state().rows("notices").get(0);
        assertEquals(notice.getString("noticeTitle"), text(R.id.tv_notice));
        view(R.id.tv_notice).performClick();
        // The notice opens a page whose urlType extra is 13, and tapping iv_notice hides the whole
        // notice row.
        assertEquals(13, next().getIntExtra("urlType", 0));
        view(R.id.iv_notice).performClick();
        assertEquals(View.GONE, view(R.id.rl_notice).getVisibility());

        ListView services = (ListView) view(R.id.lv_service);
        assertEquals(2, services.getAdapter().getCount()); // P1 holds a card of 400686313, not of 400686314
        // A null view is enough to fire the list's item listener for position 0; the service
        // page's title extra must be SV1's serviceName.
        services.performItemClick(null, 0, 0);
        Intent service = next();
        assertEquals(9, service.getIntExtra("urlType", 0));
        assertEquals(row("services", "serviceId", "SV1").getString("serviceName"), service.getStringExtra("home_service_title"));
    }

    @Test
    public void thePlaceholderAdvertOpensItsPageBeforeTheServersAdvertsArrive() {
        // The fragment is attached without open and without waiting for the server, so the pager
        // still holds its single built-in page; the measure and layout give it the child view that
        // is clicked.
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        home = HomeFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        LoopViewPager pager = (LoopViewPager) view(R.id.loopViewPager);
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 400);
        assertEquals(1, pager.getAdapter().getCount());
        pager.getChildAt(0).performClick();
        Intent ad = next();
        assertEquals(HtmlActivity.class.getName(), ad.getComponent().getClassName());
        // The built-in page opens this fixed url, whatever the server sends later.
        assertEquals("http://www.test.example/", ad.getStringExtra("url"));
    }

    @Test
    public void serviceModulesOpenBindCardDrugReminderAndHealthRecord() {
        open("P1");
        RecyclerView grid = (RecyclerView) view(R.id.rv_module);
        int shown = 0;
        for (JSONObject item : server.state().rows("items")) {
            // Only items with an empty minVersion are counted, and the grid must show exactly that
            // many.
            shown += item.getString("minVersion").isEmpty() ? 1 : 0;
        }
        assertEquals(shown, grid.getAdapter().getItemCount());
        // five modules: three in the first row, the last two half the row each
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup();
        assertEquals(5, shown);
        // Spans of 2, 2, 2 then 3, 3 fill two rows of six: 3 × 2 = 6 and 2 × 3 = 6.
        assertEquals(2, spans.getSpanSize(0));
        assertEquals(3, spans.getSpanSize(3));
        assertEquals(3, spans.getSpanSize(4));
        // Each click is followed straight away by next() and an RNModuleEnter check, because each
        // click queues its own intent and overwrites the stored module name.
        clickModule("000005");
        Intent page = next();
        assertEquals(HtmlActivity0.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").endsWith("/page/instruction"));
        clickModule("000001");
        assertEquals(MyReactNativeActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("bindCard", SPUtils.get(host, "RNModuleEnter", ""));
        clickModule("000004");
        assertEquals(MyReactNativeActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("drugRemind", SPUtils.get(host, "RNModuleEnter", ""));
        clickModule("000003");
        Intent record = next();
        assertEquals(HtmlActivity2.class.getName(), record.getComponent().getClassName());
        assertEquals(12, record.getIntExtra("urlType", 0));
        // The health record url must carry a parameter query argument, either first or after
        // another one.
        assertTrue(record.getStringExtra("url").matches(".*[?&]parameter=.*"));
    }

    @Test
    public void messageBadgeIsClearedWhenTheMessageListOpens() {
        // With report_push set to true before opening, the title bar shows the new-message icon;
        // the click swaps the icon back, stores false and opens the message list.
        SPUtils.put(MainApplication.getContext(), "report_push", true);
        open("P1");
        ImageButton msg = (ImageButton) view(R.id.titleBar_msg);
        assertEquals(R.drawable.vector_menu_message_new_24, shadowOf(msg.getDrawable()).getCreatedFromResId());
        msg.performClick();
        assertEquals(R.drawable.vectort_menu_message_24, shadowOf(msg.getDrawable()).getCreatedFromResId());
        assertFalse((Boolean) SPUtils.get(host, "report_push", true));
        assertEquals(MyReactNativeActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("messageList", SPUtils.get(host, "RNModuleEnter", ""));
    }

    @Test
    public void lastVisitDrugsPhysicalAndArchivesOpenTheirScreens() {
        open("P1");
        view(R.id.rl_lastVisit).performClick();
        Intent visit = next();
        assertEquals(MRecordDetailsActivity.class.getName(), visit.getComponent().getClassName());
        assertEquals("V1", ((ClinicVisitRecord) visit.getSerializableExtra("clinicVisitRecord")).getVisitId());
        view(R.id.rl_lastPhysical).performClick();
        Intent physical = next();
        assertEquals(PhysicalExaminationActivity.class.getName(), physical.getComponent().getClassName());
        assertEquals("V3", ((ClinicVisitRecord) physical.getSerializableExtra("clinicVisitRecord")).getVisitId());
        view(R.id.rl_health_archives).performClick();
        assertEquals(HealthArchivesActivity.class.getName(), next().getComponent().getClassName());
        // The two drug entries of the last visit are joined with a semicolon.
        assertEquals("硝苯地平控释片 30mg 每日一次;阿司匹林肠溶片 100mg 每日一次", text(R.id.tv_lastDrug_des));
        view(R.id.rl_lastDrug).performClick();
        assertEquals(MyReactNativeActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("reportScanRecentDrug", SPUtils.get(host, "RNModuleEnter", ""));
        // Opening recent drugs leaves one recent drug entry in CacheUtils for the current visit.
        assertEquals(1, com.landatro.mobilemrb.utils.CacheUtils.getCurrentVisitRecentDrugDataCount());
    }

    @Test
    public void newRecordPhotosAreUploadedToTheVisit() throws Exception {
        open("P1");
        clickModule("000002");
        Intent intent = next();
        assertEquals(NewMedicineActivity.class.getName(), intent.getComponent().getClassName());

        // One photo is a real 40 × 60 PNG; the other holds only three bytes, so it cannot be
        // decoded. Two paths are picked, and at the end the visit lists a single report.
        File photo = new File(host.getCacheDir(), "page1.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File unreadable = new File(host.getCacheDir(), "page2.jpg");
        java.nio.file.Files.write(unreadable.toPath(), new byte[]{1, 2, 3});
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device: it decodes to null
        NewMedicineActivity form = Robolectric.buildActivity(NewMedicineActivity.class, intent).setup().get();
        ((TextView) form.findViewById(R.id.et_hospitalName)).setText("自填医院");
        ((TextView) form.findViewById(R.id.et_diagnosis)).setText("扭伤");
        ArrayList<String> photos = new ArrayList<>();
        photos.add(photo.getAbsolutePath());
        photos.add(unreadable.getAbsolutePath());
        // Storage permission is granted before the add-photo tap; the popup's photo entry then
        // starts the album for a result, which is answered with both paths under the "photos"
        // extra.
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        form.findViewById(R.id.btn_addPhoto).performClick();
        shadowOf(form.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_photo).performClick();
        Intent album = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("photos", photos));
        form.findViewById(R.id.btn_save).performClick();
        // Saving posts the form and finishes asynchronously; the result intent names the new
        // visit, whose row has the diagnosis typed in.
        TestEnv.waitUntil(form::isFinishing);
        Intent result = shadowOf(form).getResultIntent();
        String visitId = result.getStringExtra("visitId");
        assertEquals("扭伤", row("visits", "visitId", visitId).getString("diagnosis"));

        // Handing the form's result to the host delivers it to the home page, which uploads the
        // photos for that visit; the test waits for a "docs" row with its visitId.
        shadowOf(host).receiveResult(intent, Activity.RESULT_OK, result);
        TestEnv.waitUntil(() -> server.state().rows("docs").stream().anyMatch(d -> visitId.equals(d.getString("visitId"))));
        JSONObject doc = server.state().rows("docs").stream().filter(d -> visitId.equals(d.getString("visitId"))).findFirst().get();
        // The uploaded doc is stored with fileType "2" and the report name shown.
        assertEquals("2", doc.getString("fileType"));
        assertEquals("未分类", doc.getString("reportName"));

        // The new (self-entered) visit, opened from the records list, lists its photo.
        ClinicVisitRecord visit = com.alibaba.fastjson.JSON.parseObject(row("visits", "visitId", visitId).toJSONString(), ClinicVisitRecord.class);
        // The visit row goes through a fastjson round trip into a ClinicVisitRecord, because the
        // details screen reads it from a Serializable extra.
        MRecordDetailsActivity details = Robolectric.buildActivity(MRecordDetailsActivity.class,
                new Intent(host, MRecordDetailsActivity.class).putExtra("clinicVisitRecord", visit)).setup().get();
        ListView reports = (ListView) details.findViewById(R.id.lv_detail_reports);
        // The count must reach exactly 1: only the photo that decodes becomes a report.
        TestEnv.waitUntil(() -> reports.getAdapter() != null && reports.getAdapter().getCount() == 1);
    }

    @Test
    public void deviceCheckOnResumePostsTheForcedLogoutWhenTheTicketMovedToAnotherDevice() {
        open("P1");
        String ticket = (String) SPUtils.get(host, "ticket", "");
        // The session ticket is marked replaced on the server, and the events are cleared so that
        // only what this onResume causes is counted.
        server.state().tickets.get(ticket).put("replaced", true);
        events.clear();
        home.onResume();
        TestEnv.waitUntil(() -> !events.isEmpty());
        // The first message posted after resuming must carry what 15.
        assertEquals(15, events.get(0).getWhat());
    }
}
