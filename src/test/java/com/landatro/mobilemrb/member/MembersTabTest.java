/*
 * Drives MainActivity's members tab, a ViewPager with one page per shown member, and checks its
 * summaries against StandInServer or the experience-mode data. host builds the activity as visible
 * and idles the main looper before the pages are read. texts flattens a summary's text views into
 * lines for string matching, and currentSummary and summaryOf find a page's summary view. A screen
 * that the tab starts for a result is built by hand from the started intent and driven. Its result
 * is then fed back through receiveResult, and the looper is idled so the tab can refresh.
 */
package com.landatro.mobilemrb.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.member.ui.AllergicHistoryActivity;
import com.landatro.mobilemrb.others.ui.AddMemberActivity;
import com.landatro.mobilemrb.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/** The old Members tab: a page per member with its summary, adding a member, experience mode. */
@RunWith(RobolectricTestRunner.class)
public class MembersTabTest {

    /**
     * visible() attaches the window so views get their sizes, which tap needs. Idling the looper
     * runs posted work before the test looks at the pages.
     */
    private static MainActivity host(boolean experience) {
        Intent intent = new Intent(MainApplication.getContext(), MainActivity.class).putExtra("experience_flag", experience);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * Walks the tree depth first. A TextView gives its text and a newline, a group gives its
     * children's texts in order, and any other view gives an empty string.
     */
    static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /**
     * Returns null while the pager has no child at the current item's index. Otherwise it returns
     * the first content_layout found in the activity.
     */
    private static View currentSummary(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.member_view_pager);
        return pager.getChildAt(pager.getCurrentItem()) == null ? null : main.findViewById(R.id.content_layout);
    }

    /**
     * Sends a down and an up event at the view's center with the same time, so the view must
     * already be laid out with a size.
     */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void eachMemberHasAPageWithItsSummary() {
        TestEnv.server();
        TestEnv.signIn();
        MainActivity main = host(false);
        ViewPager pager = main.findViewById(R.id.member_view_pager);
        // The signed-in user's three members give three pages.
        assertEquals(3, pager.getAdapter().getCount());
        // The summary arrives asynchronously, so the test waits until the expected member's name
        // is among its texts.
        TestEnv.waitUntil(() -> currentSummary(main) != null && texts(currentSummary(main)).contains("张伟"));
        String summary = texts(currentSummary(main));
        assertTrue(summary, summary.contains("100001  示例第一医院"));
        // The header line joins name, sex, an age of any digits and the weight with single spaces.
        // (?s) lets .* run across the newlines that texts inserts.
        assertTrue(summary, summary.matches("(?s).*张伟 男 \\d+岁 72KG.*") && summary.contains("心内科/王建国")); // the latest clinic visit
    }

    @Test
    public void aMemberAddedFromTheTabGetsItsPageSelected() {
        StandInServer server = TestEnv.server();
        TestEnv.signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(MainApplication.getContext(), MainActivity.class).putExtra("experience_flag", false)).setup().visible();
        MainActivity main = controller.get();
        ShadowLooper.idleMainLooper();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.pager_tab_stip)).getChildAt(0);
        // The add control is the first child of the tab strip's last tab.
        View add = ((ViewGroup) tabs.getChildAt(tabs.getChildCount() - 1)).getChildAt(0);
        tap(add);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AddMemberActivity.class.getName(), started.intent.getComponent().getClassName());
        // The host is paused and stopped while the add screen runs, and it is restarted only after
        // the result is delivered.
        controller.pause().stop();

        AddMemberActivity a = Robolectric.buildActivity(AddMemberActivity.class, started.intent).setup().get();
        ((EditText) a.findViewById(R.id.et_name)).setText("赵六");
        a.findViewById(R.id.title_btn_right).performClick();
        TestEnv.waitUntil(a::isFinishing);
        assertTrue(Members.row(server, "patients", "name", "赵六") != null);
        // Hands the add screen's result code and intent back to the host before the host resumes.
        shadowOf(main).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        controller.restart().start().resume();
        ShadowLooper.idleMainLooper();

        ViewPager pager = main.findViewById(R.id.member_view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        // The new member's page, at index 3, becomes the current one.
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void experienceModeShowsTheDemoMembersWithTheirCard() {
        MainActivity main = host(true);
        ViewPager pager = main.findViewById(R.id.member_view_pager);
        // Experience mode shows two demo members, with no server or sign-in set up.
        assertEquals(2, pager.getAdapter().getCount());
        String summary = texts(currentSummary(main));
        assertTrue(summary, summary.contains("张三") && summary.contains("H001-1001  示范第一医院"));
    }

    /**
     * Searches only the pager's current child views, not every adapter page, so the member's page
     * must already be created. The first summary containing the name is returned.
     */
    private static View summaryOf(MainActivity main, String name) {
        ViewGroup pager = main.findViewById(R.id.member_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View summary = pager.getChildAt(i).findViewById(R.id.content_layout);
            if (summary != null && texts(summary).contains(name)) {
                return summary;
            }
        }
        return null;
    }

    /** Title-right → the display settings: toggles the row, submits and hands the result back. */
    private static void displaySettings(MainActivity main, int row) {
        // The row index counts the four item rows first, so member switches start at row 4.
        main.findViewById(R.id.title_btn_right).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(com.landatro.mobilemrb.member.ui.DisplaySettingActivity.class.getName(), started.intent.getComponent().getClassName());
        com.landatro.mobilemrb.member.ui.DisplaySettingActivity settings =
                Robolectric.buildActivity(com.landatro.mobilemrb.member.ui.DisplaySettingActivity.class, started.intent).setup().get();
        android.widget.ListView list = settings.findViewById(R.id.content_display_list);
        list.getAdapter().getView(row, null, list).findViewById(R.id.switch_btn).performClick();
        settings.findViewById(R.id.title_btn_right).performClick();
        TestEnv.waitUntil(settings::isFinishing);
        // The result is handed back only after the settings screen finishes, and idling then lets
        // the tab rebuild its pages.
        shadowOf(main).receiveResult(started.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * A section of the summary opens its screen for that member, and what it saves lands on that
     * member and shows on its summary, also on a later page once a member before it is hidden.
     */
    @Test
    public void anAllergyAddedFromTheSummaryShowsOnIt() {
        StandInServer server = TestEnv.server();
        TestEnv.signIn();
        MainActivity main = host(false);
        TestEnv.waitUntil(() -> summaryOf(main, "张伟") != null);
        // Row 4 + 1 is the second member's switch, and hiding that member leaves two pages.
        displaySettings(main, 4 + 1); // 李娜
        ViewPager pager = main.findViewById(R.id.member_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.pager_tab_stip)).getChildAt(0)).getChildAt(1).performClick(); // 张小明
        // The third member now sits on the second page. Its summary must already show its existing
        // allergy before the allergy section is opened.
        TestEnv.waitUntil(() -> summaryOf(main, "张小明") != null && texts(summaryOf(main, "张小明")).contains("花粉"));
        // Each summary section carries its item code as a view tag, EH for allergies.
        summaryOf(main, "张小明").findViewWithTag("EH").performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Builds the allergy screen from the intent the tab started, so it edits the member shown
        // on that page.
        AllergicHistoryActivity allergy = Robolectric.buildActivity(AllergicHistoryActivity.class, started.intent).setup().get();
        ((android.support.v7.widget.SearchView) allergy.findViewById(R.id.search_view)).setQuery("尘螨", false);
        ((android.widget.ListView) allergy.findViewById(R.id.sv_list)).performItemClick(null, 0, 0);
        allergy.findViewById(R.id.title_btn_right).performClick();
        TestEnv.waitUntil(allergy::isFinishing);
        shadowOf(main).receiveResult(started.intent, shadowOf(allergy).getResultCode(), shadowOf(allergy).getResultIntent());
        ShadowLooper.idleMainLooper();
        // The check runs right after idling, so the summary must update from the result alone,
        // without further waits.
        assertTrue(texts(summaryOf(main, "张小明")), texts(summaryOf(main, "张小明")).contains("尘螨"));
        // The new allergy is also on P3's server row, which shows the save went to the member
        // whose page was open.
        assertTrue(Members.row(server, "patients", "pid", "P3").getJSONArray("allergic").toString().contains("尘螨"));
    }

    /** Hiding an item in the display settings (title-right button) takes it off the member's summary. */
    @Test
    public void anItemHiddenInTheDisplaySettingsLeavesTheSummary() {
        TestEnv.server();
        TestEnv.signIn();
        MainActivity main = host(false);
        // LD is present before hiding, so its absence afterwards comes from the setting. The wait
        // for EH makes sure the summary has been rebuilt before LD is checked.
        TestEnv.waitUntil(() -> currentSummary(main) != null && currentSummary(main).findViewWithTag("LD") != null);
        displaySettings(main, 3); // 最近用药
        TestEnv.waitUntil(() -> currentSummary(main) != null && currentSummary(main).findViewWithTag("EH") != null);
        assertTrue(currentSummary(main).findViewWithTag("LD") == null);
    }
}
