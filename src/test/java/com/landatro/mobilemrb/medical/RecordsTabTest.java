/*
 * Checks the main screen's records tab under Robolectric. Each test builds MainActivity with the
 * experience_flag extra, opens the tab, and then reads two views: the disease strip
 * (diagnosis_layout) and the visit timeline list. Online tests call TestEnv.server() and
 * TestEnv.signIn() first so the tab loads from the server, while the experience test skips both.
 * Tab views load after the activity is set up, so assertions wait on TestEnv.waitUntil until the
 * expected counts appear. The refactored-tab test sets a static MainActivity field by reflection
 * and sets it back to false in finally, so the field does not stay true after that test.
 */
package com.landatro.mobilemrb.medical;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.medical.ui.ClinicRecordDetailsActivity;
import com.landatro.mobilemrb.medical.ui.FilterVisitRecordActivity;
import com.landatro.mobilemrb.medical.ui.SickVisitDetailActivity;
import com.landatro.mobilemrb.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The old main screen's records tab (MedicalRecordFragment), online and in experience mode. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTabTest {

    /**
     * Builds MainActivity with setup() (create, start, resume), clicks the records tab button and
     * returns the activity with the tab showing.
     */
    private static MainActivity openRecordsTab(boolean experience) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(MainApplication.getContext(), MainActivity.class).putExtra("experience_flag", experience)).setup().get();
        main.findViewById(R.id.medical_record).performClick();
        // Runs whatever the click posted to the main looper before the caller looks up tab views;
        // without it the tab's views may not be attached yet.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * Can return null before the tab's layout is attached, which is why every wait checks for null
     * before counting children.
     */
    private static LinearLayout diseases(MainActivity main) {
        return (LinearLayout) main.findViewById(R.id.diagnosis_layout);
    }

    private static ListView timeline(MainActivity main) {
        // The timeline is the android.R.id.list ListView inside scroll_list. Its adapter is a
        // HeaderViewListAdapter, so real row counts come from getWrappedAdapter().
        return (ListView) main.findViewById(R.id.scroll_list).findViewById(android.R.id.list);
    }

    /** The member popup the title opens, once the first member's diseases are in. */
    private static ListView memberPopup(MainActivity main) {
        // Waits for the first member's three diseases before clicking the title, so the first
        // member's load has finished before the member popup opens.
        TestEnv.waitUntil(() -> diseases(main) != null && diseases(main).getChildCount() == 3);
        main.findViewById(R.id.title_tv_center).performClick();
        // Reads the popup from the application shadow's latest popup window, so the lookup must
        // come right after the click that opened it.
        PopupWindow popup = shadowOf((android.app.Application) MainApplication.getContext()).getLatestPopupWindow();
        return (ListView) popup.getContentView().findViewById(R.id.lv_member);
    }

    /**
     * Taps with a raw ACTION_DOWN then ACTION_UP at the view's centre instead of performClick; a
     * 100 by 80 view gets both events at (50, 40).
     */
    private static void tapHexagon(View hexagon) {
        float x = hexagon.getWidth() / 2f, y = hexagon.getHeight() / 2f;
        hexagon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        hexagon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void timelineByDiseaseOpensHistoryRecordAndFilter() {
        TestEnv.server();
        TestEnv.signIn();
        final MainActivity main = openRecordsTab(false);
        // The raw adapter count includes header and footer views, so "greater than 3" passes once
        // rows exist, while the wrapped adapter below holds exactly three.
        TestEnv.waitUntil(() -> diseases(main) != null && diseases(main).getChildCount() == 3 && timeline(main).getAdapter().getCount() > 3);
        assertEquals("我", ((android.widget.TextView) main.findViewById(R.id.title_tv_center)).getText().toString());
        assertEquals("高血压", TestEnv.drawnText(diseases(main).getChildAt(0)));
        // rows: one per visit date of the three diseases (V1, V2, V4), newest first
        ListView list = timeline(main);
        assertEquals(3, ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());

        // Tapping the first hexagon starts the disease history in disease display mode;
        // getNextStartedActivity removes each intent it returns, so later calls only see newer
        // starts.
        tapHexagon(diseases(main).getChildAt(0));
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals(SickVisitDetailActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(SickVisitDetailActivity.DISPLAY_TYPE_DISEASE, history.getIntExtra("displayType", -1));

        // The row view is built fresh with a null convertView, and the loop keeps the last cell in
        // row_cells that has a click listener, i.e. a cell holding a visit.
        android.widget.ListAdapter rows = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        View newest = rows.getView(0, null, list);
        LinearLayout cells = (LinearLayout) newest.findViewById(R.id.row_cells);
        View filled = null;
        for (int i = 0; i < cells.getChildCount(); i++) if (cells.getChildAt(i).hasOnClickListeners()) filled = cells.getChildAt(i);
        filled.performClick();
        Intent record = shadowOf(main).getNextStartedActivity();
        assertEquals(ClinicRecordDetailsActivity.class.getName(), record.getComponent().getClassName());
        // The newest row's filled cell carries visit V1 as a serialized ClinicVisitRecord.
        assertEquals("V1", ((com.landatro.mobilemrb.common.entry.ClinicVisitRecord) record.getSerializableExtra("visitRecord")).getVisitId());

        // The right title button opens the filter screen with all three diseases.
        main.findViewById(R.id.title_btn_right).performClick();
        Intent filter = shadowOf(main).getNextStartedActivity();
        assertEquals(FilterVisitRecordActivity.class.getName(), filter.getComponent().getClassName());
        assertEquals(3, filter.getStringArrayListExtra("diseaseList").size());
        // Returns a filter result with code 4144 and only "感冒" chosen. The strip and the same rows
        // adapter captured earlier both drop to one entry, so the tab updates that adapter in
        // place.
        shadowOf(main).receiveResult(filter, 4144,
                new Intent().putStringArrayListExtra("filterDiseaseList", new ArrayList<>(Arrays.asList("感冒"))));
        assertEquals(1, diseases(main).getChildCount());
        assertEquals(1, rows.getCount());
    }

    /** Member switch: the member popup loads the chosen member's diseases and visits. */
    @Test
    public void memberSwitchLoadsThatMembersTimeline() {
        TestEnv.server();
        TestEnv.signIn();
        final MainActivity main = openRecordsTab(false);
        ListView members = memberPopup(main);
        // Picks the entry at position 2 with id 2, the third in the popup. The wait ends once the
        // strip shows that member's single disease.
        members.performItemClick(null, 2, 2);
        TestEnv.waitUntil(() -> diseases(main).getChildCount() == 1);
        assertTrue(((android.widget.TextView) main.findViewById(R.id.title_tv_center)).getText().length() > 0);
    }

    /** With a member hidden, the popup lists the shown members and the one picked is the one whose records load. */
    @Test
    public void aPickAfterAMemberIsHiddenLoadsThatMember() {
        // Sets isShow to 0 on member P2's row in the server state before sign-in, so the member
        // list the tab loads has that member hidden.
        TestEnv.server().state().rows("patients").stream().filter(p -> "P2".equals(p.getString("pid"))).findFirst().get().put("isShow", 0);
        TestEnv.signIn();
        final MainActivity main = openRecordsTab(false);
        ListView members = memberPopup(main);
        // Only two entries remain in the popup once P2 is hidden.
        assertEquals(2, members.getAdapter().getCount());
        members.performItemClick(null, 1, 1);
        TestEnv.waitUntil(() -> diseases(main).getChildCount() == 1);
        // Both the title and the pid stored by AttentionCache must match the entry picked at
        // position 1, so the pick has to index the shown members.
        assertEquals("儿子", ((android.widget.TextView) main.findViewById(R.id.title_tv_center)).getText().toString());
        assertEquals("P3", com.landatro.mobilemrb.common.utils.AttentionCache.getPid(main));
    }

    /** Experience mode: the demo patient's diseases and visits from the local database. */
    @Test
    public void experienceTimelineReadsTheLocalDatabase() {
        // No server or sign-in here: in experience mode the tab reads its one disease and two
        // visit rows from the local database.
        final MainActivity main = openRecordsTab(true);
        TestEnv.waitUntil(() -> diseases(main) != null && diseases(main).getChildCount() == 1);
        ListView list = timeline(main);
        assertEquals(2, ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
    }

    /** The refactored records tab (chosen by MainActivity's useRefactoredRecord): its two tabs, the member popup and the member it keeps. */
    @Test
    public void refactoredTabSwitchesTabsAndMember() throws Exception {
        TestEnv.server();
        TestEnv.signIn();
        // The field is static, so set(null, ...) writes it with no instance. It must be set before
        // openRecordsTab builds the activity for the refactored tab to appear.
        java.lang.reflect.Field flag = MainActivity.class.getDeclaredField("useRefactoredRecord");
        flag.setAccessible(true);
        flag.set(null, true);
        try {
            final MainActivity main = openRecordsTab(false);
            android.support.v4.app.FragmentManager fragments = main.getSupportFragmentManager();
            android.support.v4.app.Fragment tab = null;
            // Keeps the last MRecordFragment among the support fragments; tab stays null if there
            // is none.
            for (android.support.v4.app.Fragment f : fragments.getFragments()) if (f instanceof com.landatro.mobilemrb.medical_refactor.ui.MRecordFragment) tab = f;
            final android.support.v4.app.FragmentManager children = tab.getChildFragmentManager();
            // The content area starts with the list fragment; checking rb_medicaltype and idling
            // the looper replaces it with the type fragment.
            assertTrue(children.findFragmentById(R.id.fl_content) instanceof com.landatro.mobilemrb.medical_refactor.ui.MRecordListFragment);
            ((android.widget.RadioButton) main.findViewById(R.id.rb_medicaltype)).setChecked(true);
            ShadowLooper.idleMainLooper();
            assertTrue(children.findFragmentById(R.id.fl_content) instanceof com.landatro.mobilemrb.medical_refactor.ui.MRecordTypeFragment);

            // Picks popup position 1. The title must then match the display name of the cached
            // attention at index 1, and AttentionCache's current position becomes 1.
            main.findViewById(R.id.title_tv_center).performClick();
            PopupWindow popup = shadowOf((android.app.Application) MainApplication.getContext()).getLatestPopupWindow();
            ((ListView) popup.getContentView().findViewById(R.id.lv_member)).performItemClick(null, 1, 1);
            assertEquals(com.landatro.mobilemrb.utils.CacheUtils.getAttentions(main).get(1).getDisplayName(),
                    ((android.widget.TextView) main.findViewById(R.id.title_tv_center)).getText().toString());
            assertEquals(1, com.landatro.mobilemrb.common.utils.AttentionCache.getCurrentPosition());
            // a tab built again shows the member last chosen
            assertEquals(com.landatro.mobilemrb.utils.CacheUtils.getAttentions(main).get(1).getDisplayName(),
                    ((android.widget.TextView) openRecordsTab(false).findViewById(R.id.title_tv_center)).getText().toString());
        } finally {
            // Runs even when an assertion fails, so the flag never stays true after this test.
            flag.set(null, false);
        }
    }
}
