/*
 * Exercises DoctorFragment hosted in a bare AppCompatActivity, using the signed-in session and
 * StandInServer from TestEnv, whose state tests edit before opening the page. shown() counts only
 * data rows by subtracting header and footer views. doctorIds derives the expected doctors from
 * the server's visits rows, so expectations follow the seed data rather than fixed numbers. pull
 * fakes a drag with touch events, and each test waits on shown() before comparing with doctorIds
 * or checking toasts and started activities.
 */
package com.landatro.mobilemrb.doctor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.view.refresh.PullToRefreshListView;
import com.landatro.mobilemrb.doctor.vo.DoctorInfo;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.rn.MyReactNativeActivity;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.zhuxing.frame.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import standin.StandInServer;

/**
 * The doctors page against the stand-in server: the member's doctors with paging and pull-down,
 * the offline cache, the empty states, and opening a doctor.
 */
@RunWith(RobolectricTestRunner.class)
public class DoctorFragmentTest {

    private StandInServer server;
    private AppCompatActivity host;
    private DoctorFragment doctors;

    @Before
    public void setUp() {
        server = TestEnv.server();
        TestEnv.signIn();
    }

    private void open(String pid) {
        // The pid is set before the fragment is created, so the page loads that member.
        MainApplication.setCurrentPid(pid);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        doctors = DoctorFragment.newInstance();
        // commitNow attaches the fragment synchronously, so getView is non-null as soon as open
        // returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, doctors).commitNow();
    }

    private PullToRefreshListView list() {
        return doctors.getView().findViewById(R.id.doctor_visit_list);
    }

    private int shown() {
        ListView listView = list().getRefreshableView();
        // Without an adapter the list counts as empty. For example, two doctors with one header
        // and no footer give 3 - 1 - 0 = 2.
        return listView.getAdapter() == null ? 0 : listView.getCount() - listView.getHeaderViewsCount() - listView.getFooterViewsCount();
    }

    /** The ids of the doctors the member visited, in the server's order. */
    private ArrayList<String> doctorIds(String pid) {
        // LinkedHashSet keeps first-seen order and drops repeats, so several visits with one
        // doctor count once. Visits with a null or empty doctorId are skipped.
        Set<String> ids = new LinkedHashSet<>();
        for (JSONObject v : server.state().rows("visits")) {
            if (pid.equals(v.getString("pid")) && v.getString("doctorId") != null && !v.getString("doctorId").isEmpty()) {
                ids.add(v.getString("doctorId"));
            }
        }
        return new ArrayList<>(ids);
    }

    /** Drags the list down (from the start) or up (from the end) far enough to refresh. */
    private void pull(boolean fromEnd) {
        PullToRefreshListView view = list();
        // Measures and lays out at 1080x1800 first, because a view that was never laid out has no
        // size to drag across.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1800);
        long t = SystemClock.uptimeMillis();
        // Starting at 900 and ending at 100 moves the finger 800 pixels up, a pull from the end.
        // Ending at 1700 moves it 800 pixels down, a pull from the start.
        float y0 = 900, y1 = fromEnd ? 100 : 1700;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 500, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 500, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 500, y1, 0));
    }

    @Test
    public void listsTheMembersDoctorsPageByPageAndPullDownStartsAgain() {
        // With one doctor per page, the first load shows one row and a pull from the end adds the
        // next.
        server.state().object("settings").put("pageSize", 1);
        open("P1");
        TestEnv.waitUntil(() -> shown() == 1);
        pull(true);
        TestEnv.waitUntil(() -> shown() == 2);
        // The two pages together must hold every doctor P1 visited.
        assertEquals(doctorIds("P1").size(), shown());
        pull(false);
        // A pull from the start reloads from the first page, dropping back to one row.
        TestEnv.waitUntil(() -> shown() == 1);
    }

    @Test
    public void offlineTheCachedDoctorsAreShownAndPagingIsRefused() {
        open("P1");
        // Also waits for the cache to hold the same doctors, because the offline reopen below has
        // only the cache to read.
        TestEnv.waitUntil(() -> shown() == doctorIds("P1").size()
                && CacheUtils.getCurrentDoctorWrapper().getContent().size() == doctorIds("P1").size());
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connection check report no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Reopening builds a new host and fragment; the rows must be there immediately, with no
        // wait for a request.
        open("P1");
        assertEquals(doctorIds("P1").size(), shown());
        pull(true);
        assertEquals(host.getString(R.string.tip_no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void memberWithoutDoctorsSeesTheBindCardBlank() {
        ArrayList<Attention> attentions = CacheUtils.getAttentions(MainApplication.getContext());
        for (Attention a : attentions) {
            // Leaves P2 as the only shown member.
            a.setShowFlag("P2".equals(a.getPid()) ? 1 : 0);
        }
        CacheUtils.saveAttentions(MainApplication.getContext(), attentions);
        open("P2");
        View blank = doctors.getView().findViewById(R.id.fl_blank);
        TestEnv.waitUntil(() -> blank.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(View.VISIBLE, doctors.getView().findViewById(R.id.ll_blank_noCard).getVisibility());
        doctors.getView().findViewById(R.id.btn_bindCard).performClick();
        assertEquals(MyReactNativeActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // The bind-card button stores which React Native module to enter under RNModuleEnter
        // before starting the activity.
        assertEquals("bindCard", SPUtils.get(host, "RNModuleEnter", ""));
    }

    @Test
    public void tappingADoctorOpensItsPage() {
        open("P1");
        TestEnv.waitUntil(() -> shown() == 2);
        ListView listView = list().getRefreshableView();
        // Position is header count plus one, the second data row, which the extra is checked
        // against as doctorIds("P1").get(1).
        listView.performItemClick(null, listView.getHeaderViewsCount() + 1, 0);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(SickVisitDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SickVisitDetailActivity.DISPAY_TYPE_DOCTOR, intent.getIntExtra("displayType", 0));
        assertEquals(doctorIds("P1").get(1), ((DoctorInfo) intent.getSerializableExtra("doctor")).getDoctorId());
        assertTrue(intent.getExtras().containsKey("doctor"));
    }
}
