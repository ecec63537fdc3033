/*
 * Opens the main screen as login does, switches to the Records tab, and checks the visit list, its
 * paging, the right-hand filter drawer, the category view, the member drawer, the bind-card blanks
 * and the public-data banner against seeded data for member P1. openRecords sets main, mr and
 * controller, and the helpers read them, so every test calls it first. Drawer slides are advanced
 * by hand in waitForDrawer, since frames are not drawn on their own. tearDown ends the activity's
 * lifecycle after each test.
 */
package com.landatro.mobilemrb.mr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.entry.ClinicVisitRecord;
import com.landatro.mobilemrb.common.view.refresh.PullToRefreshListView;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.launcher.ui.MainActivity;
import com.landatro.mobilemrb.mr.ui.MRecordDetailsActivity;
import com.landatro.mobilemrb.mr.ui.MRecordFilterFragment;
import com.landatro.mobilemrb.mr.ui.MRecordFilterFragmentClass;
import com.landatro.mobilemrb.mr.ui.MRecordSideSlipCategoryFragment;
import com.landatro.mobilemrb.mr.ui.MrFragment;
import com.landatro.mobilemrb.mr.ui.PhysicalExaminationActivity;
import com.landatro.mobilemrb.mr.ui.PhysicalExaminationScanActivity;
import com.landatro.mobilemrb.rn.MyReactNativeActivity;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.zhuxing.frame.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import standin.StandInServer;

/** The Records page of the main screen: the visit list, the categories, filters and what they open. */
@RunWith(RobolectricTestRunner.class)
public class RecordsPageTest {

    private StandInServer server;
    private MainActivity main;
    private MrFragment mr;
    /**
     * Kept so tearDown can pause, stop and destroy the same activity. It stays null when
     * openRecords was not reached.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        server = TestEnv.server();
        TestEnv.signIn();
    }

    /** The screen goes, so its fragments leave the (process-wide) EventBus. */
    @After
    public void tearDown() {
        // Null when a test failed before openRecords ran.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void openRecords() {
        // Started as the login starts it.
        Intent intent = new Intent(MainApplication.getContext(), MainActivity.class).putExtra("updateAttentions", 1);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        // The records fragment, its list child and that child's view are polled for, since they
        // may not exist right after setup; visitList needs all three.
        TestEnv.waitUntil(() -> main.getMrFragment() != null && main.getMrFragment().getmRecordListFragment() != null
                && main.getMrFragment().getmRecordListFragment().getView() != null);
        mr = main.getMrFragment();
        // The rb_mr tab brings the Records page to the front.
        main.findViewById(R.id.rb_mr).performClick();
    }

    /** Lets the drawer's slide run: frames (computeScroll, as drawing calls it) while the clock moves. */
    private static void waitForDrawer(final DrawerLayout drawer, final boolean open) {
        // Gravity.END is the right-hand filter drawer.
        waitForDrawer(drawer, Gravity.END, open);
    }

    /**
     * Each poll advances the main looper by 16 ms, about one frame, and calls computeScroll to
     * move the drawer's scroller one step. Polling stops when the drawer at this gravity reaches
     * the wanted open state.
     */
    private static void waitForDrawer(final DrawerLayout drawer, final int gravity, final boolean open) {
        TestEnv.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
            return drawer.isDrawerOpen(gravity) == open;
        });
    }

    /**
     * Returns the inner ListView that holds the header, the visit rows and the footer.
     */
    private ListView visitList() {
        return ((PullToRefreshListView) mr.getmRecordListFragment().getView().findViewById(R.id.lv_pulltorefreshlistview)).getRefreshableView();
    }

    /**
     * Positions passed to row and rowView skip header views, so 0 is the first visit. With one
     * header, row(list, 1) reads adapter item 2.
     */
    private ClinicVisitRecord row(ListView list, int position) {
        return (ClinicVisitRecord) list.getAdapter().getItem(position + list.getHeaderViewsCount());
    }

    private View rowView(ListView list, int position) {
        int at = position + list.getHeaderViewsCount();
        // A fresh view from the adapter lets a row be inspected without laying out the list. A
        // null convertView means no recycled view is reused.
        return list.getAdapter().getView(at, null, list);
    }

    private void waitForRows(final ListView list, final int rows) {
        // Counts only data rows: adapter count minus headers and footers. With one header and one
        // footer, 6 adapter items mean 4 visits.
        TestEnv.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount()
                - list.getFooterViewsCount() == rows);
    }

    @Test
    public void theMembersVisitsAreListedNewestFirstWithTheirReportsAndPendingVote() {
        openRecords();
        ListView list = visitList();
        // Four seeded visits are listed newest first. V3 is on top, then V1, which awaits a vote
        // and shows three report-type chips, then a row without the vote label.
        waitForRows(list, 4);
        assertEquals("V3", row(list, 0).getVisitId());
        View v1 = rowView(list, 1);
        assertEquals("V1", row(list, 1).getVisitId());
        assertEquals(View.VISIBLE, v1.findViewById(R.id.tv_vote).getVisibility());
        assertEquals(3, ((LinearLayout) v1.findViewById(R.id.ll_report_types)).getChildCount());
        assertEquals(View.GONE, rowView(list, 2).findViewById(R.id.tv_vote).getVisibility());
    }

    /** Drags the visit list down (from the start) or up (from the end) far enough to refresh. */
    private void pull(boolean fromEnd) {
        // Measures and lays out the view at a fixed 1080x1800 so the gesture coordinates fall
        // inside it.
        PullToRefreshListView view = (PullToRefreshListView) mr.getmRecordListFragment().getView().findViewById(R.id.lv_pulltorefreshlistview);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1800);
        long t = SystemClock.uptimeMillis();
        // Starting at y=900, the drag goes up to y=100 to load more at the end, or down to y=1700
        // to refresh from the start. A midway MOVE splits the pull into two steps.
        float y0 = 900, y1 = fromEnd ? 100 : 1700;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 500, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 500, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 500, y1, 0));
    }

    @Test
    public void pullingUpAppendsTheNextPageAndPullingDownStartsAgain() {
        JSONObject v1 = RecordTestData.row(server, "visits", "visitId", "V1");
        // Nine copies of V1, with new ids and start days 1 to 9, bring the total to 13 visits. The
        // first page is expected to hold 10, so pulling up must add the last 3, the final one
        // being V4. clone gives each copy its own map, so changing visitId leaves V1 as it was.
        for (int i = 0; i < 9; i++) {
            JSONObject copy = (JSONObject) v1.clone();
            copy.put("visitId", "VX" + i);
            copy.put("startDateTime", "2019-01-0" + (i + 1) + " 08:00:00");
            server.state().rows("visits").add(copy);
        }
        openRecords();
        ListView list = visitList();
        waitForRows(list, 10);
        pull(true);
        waitForRows(list, 13);
        assertEquals("V4", row(list, 12).getVisitId());
        // Pulling down reloads from the first page, so the list falls back to 10 rows.
        pull(false);
        waitForRows(list, 10);
    }

    @Test
    public void theTitleNamesTheMemberAndOpensTheMembersDrawer() {
        openRecords();
        waitForRows(visitList(), 4);
        // The title's navigation text is expected to show the current member's name. Clicking it
        // opens the member drawer on the START side.
        TestEnv.waitUntil(() -> "张伟".equals(mr.getTitleBar_navigation().getText().toString()));
        mr.getTitleBar_navigation().performClick();
        waitForDrawer(main.getDrawerLayout(), Gravity.START, true);
    }

    @Test
    public void aVisitOpensItsDetailsAndAnExaminationItsOwnScreen() {
        openRecords();
        ListView list = visitList();
        waitForRows(list, 4);
        // performItemClick takes the adapter position, so the header count is added back. V1 opens
        // details with isVote true, while V3 on top opens the examination screen.
        list.performItemClick(rowView(list, 1), 1 + list.getHeaderViewsCount(), 0);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(MRecordDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("V1", ((ClinicVisitRecord) details.getSerializableExtra("clinicVisitRecord")).getVisitId());
        assertTrue(details.getBooleanExtra("isVote", false));

        list.performItemClick(rowView(list, 0), list.getHeaderViewsCount(), 0);
        assertEquals(PhysicalExaminationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aReportTypeOfAVisitOpensTheReportScreens() {
        openRecords();
        ListView list = visitList();
        waitForRows(list, 4);
        LinearLayout chips = (LinearLayout) rowView(list, 1).findViewById(R.id.ll_report_types);
        // V1's first report chip opens the React Native report screen. It leaves the entry name in
        // RNModuleEnter and the visit's query as JSON in CacheUtils. V3's chip opens the scanned
        // examination pages instead.
        chips.getChildAt(0).performClick();
        assertEquals(MyReactNativeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("reportScanTag", SPUtils.get(MainApplication.getContext(), "RNModuleEnter", ""));
        assertEquals("V1", com.alibaba.fastjson.JSON.parseObject(CacheUtils.getCurrentVisitTagNetParams()).getString("visitId"));

        ((LinearLayout) rowView(list, 0).findViewById(R.id.ll_report_types)).getChildAt(0).performClick();
        assertEquals(PhysicalExaminationScanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theListFilterSentWhenTheDrawerClosesLeavesTheMatchingVisits() {
        openRecords();
        ListView list = visitList();
        waitForRows(list, 4);
        // Checking the inpatient choice and closing the drawer sends the filter, after which only
        // V2 is expected to remain.
        filterBy(R.id.ll_filter_visit_types, "住院");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.right_layer) instanceof MRecordFilterFragment);
        waitForRows(list, 1);
        assertEquals("V2", row(list, 0).getVisitId());
    }

    @Test
    public void earlierThanTheLastFiveYearsKeepsOnlyTheOldVisits() {
        openRecords();
        ListView list = visitList();
        waitForRows(list, 4);
        filterBy(R.id.ll_filter_visit_dates, "更早");
        // A visit counts as old when its start year is at most the current year minus 5. Counting
        // the server rows of member P1 lets the expected number follow the calendar, and V4, the
        // oldest, should come last.
        int before = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 5;
        int old = 0;
        for (JSONObject v : server.state().rows("visits")) {
            if ("P1".equals(v.getString("pid")) && Integer.parseInt(v.getString("startDateTime").substring(0, 4)) <= before) {
                old++;
            }
        }
        waitForRows(list, old);
        assertEquals("V4", row(list, old - 1).getVisitId());
    }

    /** Opens the filter of the view shown, checks one choice and closes the drawer. */
    private void filterBy(int group, String label) {
        // Which fragment fills right_layer when the filter button opens the right drawer depends
        // on the view shown: the list filter or the category filter.
        mr.getTitleBar_filter().performClick();
        DrawerLayout drawer = main.getDrawerLayout();
        waitForDrawer(drawer, true);
        Fragment filter = main.getSupportFragmentManager().findFragmentById(R.id.right_layer);
        LinearLayout boxes = (LinearLayout) filter.getView().findViewById(group);
        // Choices are CheckBoxes matched by their visible text. The drawer is closed right after
        // checking one, because closing is what sends the filter. If no choice matches, the test
        // fails.
        for (int i = 0; i < boxes.getChildCount(); i++) {
            CheckBox box = (CheckBox) boxes.getChildAt(i);
            if (label.equals(box.getText().toString())) {
                box.setChecked(true);
                drawer.closeDrawers();
                waitForDrawer(drawer, false);
                return;
            }
        }
        throw new AssertionError("no filter choice " + label);
    }

    private ExpandableListView categories() {
        // Clicks the Records tab and the category toggle on every call, so it works again after
        // other tabs or screens. It returns the inner list of the category fragment's
        // pull-to-refresh view.
        main.findViewById(R.id.rb_mr).performClick();
        mr.getView().findViewById(R.id.rb_mr_category).performClick();
        TestEnv.waitUntil(() -> mr.getmRecordCategoryFragment().getView() != null);
        return (ExpandableListView) ((com.landatro.mobilemrb.common.view.refresh.PullToRefreshExpandableListView)
                mr.getmRecordCategoryFragment().getView().findViewById(R.id.ptr_expandableListview)).getRefreshableView();
    }

    @Test
    public void theCategoriesFilteredByReportTypeOpenTheirReportsInTheSideList() {
        openRecords();
        final ExpandableListView groups = categories();
        // Six category groups are expected before filtering, and one after keeping only the "检查"
        // report type.
        TestEnv.waitUntil(() -> groups.getExpandableListAdapter() != null && groups.getExpandableListAdapter().getGroupCount() == 6);

        filterBy(R.id.ll_filter_report_types, "检查");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.right_layer) instanceof MRecordFilterFragmentClass);
        TestEnv.waitUntil(() -> groups.getExpandableListAdapter().getGroupCount() == 1);

        // Packs the first child of group 0 and converts it to the flat list position that
        // performItemClick and getView take.
        int child = groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        groups.performItemClick(groups.getAdapter().getView(child, null, groups), child, 0);
        // A report click swaps right_layer to the side-slip fragment, whose title is expected to
        // read XDT for this item.
        TestEnv.waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.right_layer) instanceof MRecordSideSlipCategoryFragment);
        Fragment side = main.getSupportFragmentManager().findFragmentById(R.id.right_layer);
        final ExpandableListView reports = (ExpandableListView) side.getView().findViewById(R.id.elv_sideslip);
        TestEnv.waitUntil(() -> reports.getExpandableListAdapter() != null && reports.getExpandableListAdapter().getGroupCount() > 0);
        assertEquals("XDT", ((TextView) side.getView().findViewById(R.id.tv_sideslip_title)).getText().toString());
    }

    @Test
    public void switchingToAMemberWithoutRecordsOrCardsAsksToBindACard() {
        openRecords();
        waitForRows(visitList(), 4);
        ListView members = (ListView) main.findViewById(R.id.lv_member);
        TestEnv.waitUntil(() -> members.getAdapter() != null && members.getAdapter().getCount() > 2);
        // The loop checks every item, since the member list is not only Attention rows. P2 is the
        // member with no records or cards.
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            Object item = members.getAdapter().getItem(i);
            if (item instanceof Attention && "P2".equals(((Attention) item).getPid())) {
                members.performItemClick(null, i, i);
            }
        }
        final View noCard = mr.getmRecordListFragment().getView().findViewById(R.id.ll_blank_noCard);
        TestEnv.waitUntil(() -> noCard.getVisibility() == View.VISIBLE);
        // With no card, the filter button is expected to stop taking clicks.
        assertTrue(!mr.getTitleBar_filter().isClickable());
        noCard.findViewById(R.id.btn_bindCard).performClick();
        Intent bind = shadowOf(main).getNextStartedActivity();
        assertEquals(MyReactNativeActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals("bindCard", SPUtils.get(MainApplication.getContext(), "RNModuleEnter", ""));

        categories();
        final View noCardCategories = mr.getmRecordCategoryFragment().getView().findViewById(R.id.ll_blank_noCard);
        TestEnv.waitUntil(() -> noCardCategories.getVisibility() == View.VISIBLE);
        // RNModuleEnter is cleared first, so the next check proves that the category view's button
        // set it again.
        SPUtils.put(MainApplication.getContext(), "RNModuleEnter", "");
        noCardCategories.findViewById(R.id.btn_bindCard).performClick();
        assertEquals(MyReactNativeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("bindCard", SPUtils.get(MainApplication.getContext(), "RNModuleEnter", ""));
    }

    @Test
    public void thePublicDataBannerOpensTheHospitalChoiceOnce() {
        // Storing a hospital-choice URL makes the banner appear. Its button opens a page with
        // urlType 14 and that URL, hides the banner, and stores publicDataType as false so the
        // banner stays hidden.
        SPUtils.put(MainApplication.getContext(), Constant.PUBLIC_DATA_CHOOSE_HOSPITAL, "http://127.0.0.1/page/public_data");
        openRecords();
        waitForRows(visitList(), 4);
        View banner = mr.getmRecordListFragment().getView().findViewById(R.id.ll_publicDataType);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.findViewById(R.id.bt_publicDataType).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(14, page.getIntExtra("urlType", 0));
        assertEquals("http://127.0.0.1/page/public_data", page.getStringExtra("url"));
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(false, SPUtils.get(MainApplication.getContext(), "publicDataType", true));
    }
}
