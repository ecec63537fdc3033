/*
 * Exercises the doctors tab of MainActivity, which shows one child fragment per shown member in a
 * ViewPager switched through a ScrollIndicatorView strip. The static helpers are shared across
 * tests. openTab starts the activity and clicks the tab, and page finds a member's fragment view
 * from the Patient or Attention in its arguments. texts gathers visible TextViews with one id in
 * tree order, clickRow clicks a data row past the headers, and pullDown fakes a drag. The
 * signed-in tests use the TestEnv server; the experience-mode tests call neither server nor signIn
 * and expect demo-p1 data.
 */
package com.landatro.mobilemrb.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.doctor.vo.DoctorInfo;
import com.landatro.mobilemrb.friend.ui.MedicalFriendFragment;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.medical.ui.SickVisitDetailActivity;
import com.landatro.mobilemrb.ui.MainActivity;
import com.landatro.viewpagerindicator.indicator.ScrollIndicatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The old main screen's doctors tab: one page of doctors per member, switched by the hexagons. */
@RunWith(RobolectricTestRunner.class)
public class DoctorsTabTest {

    /** The old main screen, started as the login starts it, with its doctors tab clicked. */
    static MainActivity openTab(boolean experience) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // experience_flag selects experience mode, as the login passes it.
        intent.putExtra("experience_flag", experience);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        main.findViewById(R.id.medical_friend).performClick();
        // The pager exists only once the tab's fragment has built its view, so openTab waits for
        // it.
        TestEnv.waitUntil(() -> main.findViewById(R.id.doctor_visit_pager) != null);
        return main;
    }

    /** The page (a member's doctor list) whose argument names the pid. */
    static View page(MainActivity main, String pid) {
        MedicalFriendFragment tab = (MedicalFriendFragment) main.getSupportFragmentManager().findFragmentByTag("circle");
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            // A page's arguments hold either a Patient under "patient" or an Attention under
            // "attention"; both give the pid.
            Object who = f.getArguments().get(f.getArguments().containsKey("patient") ? "patient" : "attention");
            String p = who instanceof Patient ? ((Patient) who).getPid() : ((Attention) who).getPid();
            // Pages whose view is not built yet are skipped, so page returns null until the pager
            // creates that member's page.
            if (pid.equals(p) && f.getView() != null) {
                return f.getView();
            }
        }
        // null also when no page matches; texts treats a null view as an empty list.
        return null;
    }

    static List<String> texts(View v, int id) {
        List<String> out = new ArrayList<>();
        if (v == null) {
            return out;
        }
        // Only shown views count, and the walk is depth-first pre-order, so names come out in list
        // order.
        if (v.getId() == id && v instanceof TextView && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i), id));
            }
        }
        return out;
    }

    static void clickRow(View page, int row) {
        // The ListView is taken as the first child of the pull-to-refresh container.
        ListView list = (ListView) ((ViewGroup) page.findViewById(R.id.doctor_visit_list)).getChildAt(0);
        int position = row + list.getHeaderViewsCount();
        // Adds the header count to the row index and passes a freshly built row view, using the
        // position as the id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** A finger drawn down the view far enough to release a refresh. */
    public static void pullDown(View v) {
        long t = SystemClock.uptimeMillis();
        // A small first move, 50 to 60, then a long one to 900: 850 pixels below the start.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 60, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 900, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 900, 0));
    }

    @Test
    public void eachMemberPageListsTheDoctorsSeenAndOpensAVisitHistory() {
        TestEnv.server();
        TestEnv.signIn();
        MainActivity main = openTab(false);
        TestEnv.waitUntil(() -> texts(page(main, "P1"), R.id.tv_doctor_name).size() == 2);
        assertEquals("[王建国, 陈静]", texts(page(main, "P1"), R.id.tv_doctor_name).toString());

        // the third hexagon turns the pager to the third member's doctors
        ViewGroup tabs = (ViewGroup) ((ScrollIndicatorView) main.findViewById(R.id.pager_tab_stip)).getChildAt(0);
        // Clicking the third indicator child is expected to turn the pager to index 2.
        tabs.getChildAt(2).performClick();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.doctor_visit_pager)).getCurrentItem());
        TestEnv.waitUntil(() -> texts(page(main, "P3"), R.id.tv_doctor_name).contains("刘洋"));
        // P2's page, once built, must show its no-visit-record view.
        TestEnv.waitUntil(() -> page(main, "P2") != null && page(main, "P2").findViewById(R.id.no_visit_record).isShown());

        tabs.getChildAt(0).performClick();
        // Back on the first member, row index 1 is the second doctor, expected to be DR2.
        clickRow(page(main, "P1"), 1);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SickVisitDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SickVisitDetailActivity.DISPLAY_TYPE_DOCTOR, next.getIntExtra("displayType", -1));
        assertEquals("DR2", ((DoctorInfo) next.getSerializableExtra("doctor")).getDoctorId());
        SickVisitDetailActivity visits = Robolectric.buildActivity(SickVisitDetailActivity.class, next).setup().get();
        ExpandableListView history = (ExpandableListView) visits.findViewById(R.id.content_list);
        // Waits until the history adapter has at least one group before reading it.
        TestEnv.waitUntil(() -> history.getExpandableListAdapter() != null && history.getExpandableListAdapter().getGroupCount() > 0);
        assertEquals(1, history.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("陈静副主任医师的诊断记录", ((TextView) visits.findViewById(R.id.title_tv_center)).getText().toString());
    }

    @Test
    public void pullingDownReloadsTheMembersDoctors() {
        StandInServer server = TestEnv.server();
        TestEnv.signIn();
        MainActivity main = openTab(false);
        TestEnv.waitUntil(() -> texts(page(main, "P1"), R.id.tv_doctor_name).size() == 2);

        // Copies visit V5, re-keyed as V9 and moved to P1, so after the reload P1's list should
        // include the doctor seen on V5.
        JSONObject visit = new JSONObject(server.state().rows("visits").stream()
                .filter(v -> "V5".equals(v.getString("visitId"))).findFirst().get());
        visit.put("visitId", "V9");
        visit.put("pid", "P1");
        server.state().rows("visits").add(visit);
        pullDown(page(main, "P1").findViewById(R.id.doctor_visit_list));
        TestEnv.waitUntil(() -> texts(page(main, "P1"), R.id.tv_doctor_name).contains("刘洋"));
    }

    /** With a member hidden, the tab shows the shown members and opens on the one chosen on the members tab. */
    @Test
    public void aHiddenMemberIsLeftOutAndTheChosenOneIsShown() {
        // isShow 0 is set before signIn, so the session leaves P2 out and only two tabs remain.
        TestEnv.server().state().rows("patients").stream().filter(p -> "P2".equals(p.getString("pid"))).findFirst().get().put("isShow", 0);
        TestEnv.signIn();
        // The saved position is written before the activity opens, so the pager starts on it; with
        // P2 hidden, index 1 is P3.
        com.landatro.mobilemrb.common.utils.AttentionCache.saveCurrentPosition(RuntimeEnvironment.getApplication(), 1); // 儿子
        MainActivity main = openTab(false);
        ViewGroup tabs = (ViewGroup) ((ScrollIndicatorView) main.findViewById(R.id.pager_tab_stip)).getChildAt(0);
        assertEquals(2, tabs.getChildCount());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.doctor_visit_pager)).getCurrentItem());
        TestEnv.waitUntil(() -> texts(page(main, "P3"), R.id.tv_doctor_name).contains("刘洋"));
    }

    @Test
    public void experienceModeListsTheLocalDoctorsAndOpensTheClickedOne() {
        MainActivity main = openTab(true);
        TestEnv.waitUntil(() -> texts(page(main, "demo-p1"), R.id.tv_doctor_name).size() == 1);
        assertEquals("[王医生]", texts(page(main, "demo-p1"), R.id.tv_doctor_name).toString());
        assertEquals("[就诊2次]", texts(page(main, "demo-p1"), R.id.tv_doctor_note).toString());

        // the header row of the list is not a doctor: the first row opens the first doctor
        clickRow(page(main, "demo-p1"), 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("demo-d1", ((DoctorInfo) next.getSerializableExtra("doctor")).getDoctorId());
        assertEquals("demo-p1", ((Patient) next.getSerializableExtra("patient")).getPid());
        // The experience flag is passed on to the visit page.
        assertTrue(next.getBooleanExtra("experience_flag", false));
        SickVisitDetailActivity visits = Robolectric.buildActivity(SickVisitDetailActivity.class, next).setup().get();
        ExpandableListView history = (ExpandableListView) visits.findViewById(R.id.content_list);
        TestEnv.waitUntil(() -> history.getExpandableListAdapter() != null && history.getExpandableListAdapter().getGroupCount() > 0);
        assertEquals(2, history.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void experienceModeKeepsTheChosenMemberWhenTheTabIsShownAgain() {
        MainActivity main = openTab(true);
        ViewGroup tabs = (ViewGroup) ((ScrollIndicatorView) main.findViewById(R.id.pager_tab_stip)).getChildAt(0);
        // drawnText reads the label the tab draws, since the tab is not a TextView lookup.
        assertEquals("妈妈", TestEnv.drawnText(tabs.getChildAt(1)));
        tabs.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.doctor_visit_pager)).getCurrentItem());

        // Switches to another tab and back, idling the looper after each click so the fragment
        // changes run; the pager must come back at index 1.
        main.findViewById(R.id.medical_message).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.medical_friend).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.doctor_visit_pager)).getCurrentItem());
    }
}
