/*
 * Opens SickVisitDetailActivity in doctor mode with a DoctorInfo built from the server's doctors
 * row, then waits for the visits the page loads for that doctor. open keeps the ActivityController
 * so a test can recreate the activity. shown, count and row read data rows, tab counters and
 * adapter-built rows. Tests change server state before open: adding a visit or shrinking pageSize
 * changes what the first page and the tab counters hold.
 */
package com.landatro.mobilemrb.doctor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.entry.ClinicVisitRecord;
import com.landatro.mobilemrb.common.view.refresh.PullToRefreshListView;
import com.landatro.mobilemrb.doctor.vo.DoctorInfo;
import com.landatro.mobilemrb.mr.ui.MRecordDetailsActivity;
import com.landatro.mobilemrb.rn.MyReactNativeActivity;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.zhuxing.frame.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * A doctor's page against the stand-in server: the member's visits with this doctor page by page,
 * the visit-type counts, the visits waiting for a vote, and opening a visit or a report type.
 */
@RunWith(RobolectricTestRunner.class)
public class SickVisitDetailActivityTest {

    private StandInServer server;
    private SickVisitDetailActivity activity;
    private ActivityController<SickVisitDetailActivity> controller;

    @Before
    public void setUp() {
        server = TestEnv.server();
        TestEnv.signIn();
    }

    private void open(String doctorId) {
        JSONObject seed = null;
        // Keeps the last matching row. Precondition: doctorId exists among the doctors rows,
        // otherwise seed stays null and the intent cannot be built.
        for (JSONObject d : server.state().rows("doctors")) {
            seed = doctorId.equals(d.getString("doctorId")) ? d : seed;
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SickVisitDetailActivity.class)
                .putExtra("displayType", SickVisitDetailActivity.DISPAY_TYPE_DOCTOR)
                .putExtra("doctor", JSON.parseObject(seed.toJSONString(), DoctorInfo.class));
        controller = Robolectric.buildActivity(SickVisitDetailActivity.class, intent).setup();
        activity = controller.get();
    }

    private ListView listView() {
        return ((PullToRefreshListView) activity.findViewById(R.id.content_list)).getRefreshableView();
    }

    private int shown() {
        ListView list = listView();
        // Counts data rows only; for example, one visit plus one header gives 2 - 1 - 0 = 1.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private String count(int tab) {
        return ((TextView) activity.findViewById(tab).findViewById(R.id.display_number)).getText().toString();
    }

    private View row(int index) {
        ListView list = listView();
        // Builds the row from the adapter with no recycled view, so its children can be inspected
        // whether or not the list has laid it out.
        return list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
    }

    /**
     * Drags the finger from 900 to 100, 800 pixels upward, to ask for the next page.
     */
    private void pullUp() {
        PullToRefreshListView view = activity.findViewById(R.id.content_list);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 900, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 500, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 500, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 500, 100, 0));
    }

    @Test
    public void visitsWithTheDoctorComePageByPageWithTheirTypeCounts() {
        // Copies through JSON text so editing the copy leaves the seed visit unchanged.
        JSONObject second = JSON.parseObject(JSON.toJSONString(server.state().rows("visits").get(0)));
        second.put("visitId", "V9");
        second.put("visitRecordId", "V9");
        // A visit type different from the seed's, so the counters split across tabs as asserted
        // below.
        second.put("visitType", "1");
        second.put("startDateTime", "2023-01-05 10:00:00");
        server.state().rows("visits").add(second);
        // One visit per page: the first page shows one row while the counters already cover both
        // visits.
        server.state().object("settings").put("pageSize", 1);
        open("DR1");
        assertEquals("王建国主任医师", ((TextView) activity.findViewById(R.id.title_tv_center)).getText().toString());
        // Polls the list and the counter together, so neither is read before it is filled.
        TestEnv.waitUntil(() -> shown() == 1 && "1".equals(count(R.id.tab2)));
        assertEquals("1", count(R.id.tab1)); // 住院
        assertEquals("0", count(R.id.tab3)); // 急诊
        pullUp();
        TestEnv.waitUntil(() -> shown() == 2);
        // The second data row after the header must be the added visit V9.
        assertEquals("V9", ((ClinicVisitRecord) listView().getAdapter().getItem(listView().getHeaderViewsCount() + 1)).getVisitId());
    }

    @Test
    public void theRebuiltPageKeepsTheDoctorAndItsVisits() {
        open("DR1");
        TestEnv.waitUntil(() -> shown() == 1);
        // recreate rebuilds the activity; with no wait afterwards, the title and the row must be
        // present in the new instance right away.
        activity = controller.recreate().get();
        assertEquals("王建国主任医师", ((TextView) activity.findViewById(R.id.title_tv_center)).getText().toString());
        assertEquals(1, shown());
    }

    @Test
    public void aVisitWaitingForAVoteOpensWithTheVoteFlag() {
        open("DR1");
        // Waits until the first row shows its vote marker, so V1 is known to be waiting for a vote
        // before the click.
        TestEnv.waitUntil(() -> shown() == 1 && row(0).findViewById(R.id.tv_vote).getVisibility() == View.VISIBLE);
        assertTrue(activity.findViewById(R.id.title_bar).getBackground() != null);
        View row = row(0);
        // Passes the built row and its adapter position past the headers.
        listView().performItemClick(row, listView().getHeaderViewsCount(), 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MRecordDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("V1", ((ClinicVisitRecord) intent.getSerializableExtra("clinicVisitRecord")).getVisitId());
        assertTrue(intent.getBooleanExtra("isVote", false));
    }

    @Test
    public void aReportTypeOfAVisitOpensTheReactNativeScanWithTheVisitsParameters() {
        open("DR1");
        // Waits until the visit's request parameters are cached and include hospitalNo, since the
        // chip click hands them on.
        TestEnv.waitUntil(() -> shown() == 1 && CacheUtils.getCurrentVisitDoctorNetParams() != null
                && CacheUtils.getCurrentVisitDoctorNetParams().contains("hospitalNo"));
        ViewGroup chips = (LinearLayout) row(0).findViewById(R.id.ll_report_types);
        chips.getChildAt(0).performClick();
        assertEquals(MyReactNativeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("reportScanDoctorTag", SPUtils.get(activity, "RNModuleEnter", ""));
        // The cached parameters, parsed as JSON, must name the clicked visit and its member.
        JSONObject params = JSON.parseObject(CacheUtils.getCurrentVisitDoctorNetParams());
        assertEquals("V1", params.getString("visitId"));
        assertEquals("P1", params.getString("pid"));
    }
}
