/*
 * Drives the messages tab of MainActivity against StandInServer and in experience mode, reading
 * rows back through the list adapter. The @Before method resets two static fields of
 * MedicalMessageFragment by reflection, and openTab then builds the host and switches to the tab.
 * rows, click and menu shift row numbers past the list's header rows, and message reads a
 * message's server row by msgId. The cases cover paging by pull gestures, filtering by member,
 * opening messages and marking them read, deleting one, clearing all, and the local welcome item
 * in experience mode.
 */
package com.landatro.mobilemrb.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.common.enums.UrlType;
import com.landatro.mobilemrb.common.view.refresh.PullToRefreshListView;
import com.landatro.mobilemrb.friend.DoctorsTabTest;
import com.landatro.mobilemrb.message.ui.MedicalMessageFragment;
import com.landatro.mobilemrb.mr.ui.DiagnoseReportScanActivity;
import com.landatro.mobilemrb.others.ui.HtmlActivity;
import com.landatro.mobilemrb.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** The old main screen's messages tab against the stand-in server, and in experience mode. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTabTest {

    /**
     * The welcome item is the first row when a server is used and the only row in experience mode.
     */
    private static final String WELCOME = "欢迎使用移睿云病历";

    private MainActivity main;

    /** The tab keeps its filter and page in statics, as the app does between visits; each case starts afresh. */
    @Before
    public void startAtFirstPageOfAll() throws Exception {
        // currentPage is set to 1 and selectedPosition to 0, the all-members entry, as the filter
        // test's return to entry 0 shows. A field name that does not exist throws and fails the
        // test.
        for (String name : new String[]{"selectedPosition", "currentPage"}) {
            Field f = MedicalMessageFragment.class.getDeclaredField(name);
            f.setAccessible(true);
            // The target is null because both fields are static.
            f.setInt(null, name.equals("currentPage") ? 1 : 0);
        }
    }

    private void openTab(boolean experience) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("experience_flag", experience);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Clicking the tab button brings up the message list, and the wait covers the time until
        // it exists.
        main.findViewById(R.id.medical_message).performClick();
        TestEnv.waitUntil(() -> main.findViewById(R.id.message_list) != null);
    }

    private ListView list() {
        // The PullToRefreshListView wraps the ListView that holds the rows, including the header
        // rows that rows, click and menu skip.
        return ((PullToRefreshListView) main.findViewById(R.id.message_list)).getRefreshableView();
    }

    /** The title of each row shown, or the content for a server message (two share a title). */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        ListView list = list();
        // Skips header and footer rows. Each row view is built fresh from the adapter, so it
        // reflects the data even for rows off screen.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String content = ((TextView) row.findViewById(R.id.tv_msg_content)).getText().toString();
            out.add(content.isEmpty() ? ((TextView) row.findViewById(R.id.tv_msg_title)).getText().toString() : content);
        }
        return out;
    }

    private void click(int row) {
        // Row numbers count data rows only, so the header count is added to get the list position.
        int position = row + list().getHeaderViewsCount();
        list().performItemClick(null, position, position);
    }

    /** Long press on a row: the menu popup it opens. */
    private View menu(int row) {
        int position = row + list().getHeaderViewsCount();
        // Calls the long-click listener directly and returns the latest popup's content, which
        // holds the read-mark and delete entries.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, position, position);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static JSONObject message(StandInServer server, String msgId) {
        for (JSONObject m : server.state().rows("messages")) {
            if (msgId.equals(m.getString("msgId"))) {
                return m;
            }
        }
        return null;
    }

    /**
     * Sends down, move, move and up within 30 ms: a small first move, then a drag from y 900 up to
     * y 50.
     */
    private static void pullUp(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 900, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 890, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    @Test
    public void listPagesOnPullUpAndStartsAgainOnPullDown() {
        StandInServer server = TestEnv.server();
        // A page size of 2 makes the first load three rows: the welcome item and two server
        // messages.
        server.state().object("settings").put("pageSize", 2);
        TestEnv.signIn();
        openTab(false);
        TestEnv.waitUntil(() -> rows().size() == 3);
        assertEquals("[" + WELCOME + ", 示例第一医院 血常规, 示例儿童医院 血常规]", rows().toString());

        // scrolled to the end, a finger drawn up loads the next page
        list().scrollListBy(2000);
        // Idling for a second lets the scroll settle before the pull gesture starts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        pullUp(main.findViewById(R.id.message_list));
        // The next page adds one row, the fourth.
        TestEnv.waitUntil(() -> rows().size() == 4);
        assertEquals("示例第一医院 胸部CT", rows().get(3));

        list().scrollListBy(-2000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Pulling down at the top reloads from the first page and replaces the list, giving three
        // rows again rather than seven.
        DoctorsTabTest.pullDown(main.findViewById(R.id.message_list));
        TestEnv.waitUntil(() -> rows().size() == 3);
    }

    @Test
    public void filterByMemberShowsThatMembersMessages() {
        TestEnv.server();
        TestEnv.signIn();
        openTab(false);
        // With the default page size, all four rows load at once.
        TestEnv.waitUntil(() -> rows().size() == 4);

        TextView title = (TextView) main.findViewById(R.id.title_tv_center);
        title.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView members = (ListView) popup.getContentView().findViewById(R.id.lv_member);
        // The popup holds four entries: the all entry at 0 and three members.
        assertEquals(4, members.getCount());
        // Entry 3 filters the list to one member, puts that member's label in the title and closes
        // the popup.
        members.performItemClick(null, 3, 3);
        TestEnv.waitUntil(() -> rows().size() == 1);
        assertEquals("[示例儿童医院 血常规]", rows().toString());
        assertEquals("儿子", title.getText().toString());
        assertFalse(popup.isShowing());

        // back to all: the list starts again at its first page, without repeating it
        title.performClick();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lv_member)).performItemClick(null, 0, 0);
        TestEnv.waitUntil(() -> rows().size() == 4);
    }

    @Test
    public void openingMessagesShowsTheReportOrThePageAndMarksThemRead() {
        StandInServer server = TestEnv.server();
        TestEnv.signIn();
        openTab(false);
        TestEnv.waitUntil(() -> rows().size() == 4);

        // Row 1 is the first server message. It opens DiagnoseReportScanActivity with the
        // message's document indexes.
        click(1);
        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(DiagnoseReportScanActivity.class.getName(), report.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<DocIndex> docs = (ArrayList<DocIndex>) report.getSerializableExtra("docIndexes");
        assertEquals("D1", docs.get(0).getDocId());
        // The read mark reaches the server after the screen is opened, so it is awaited.
        TestEnv.waitUntil(() -> message(server, "M1").getIntValue("isRead") == 1);

        // Row 0, the welcome item, opens an HtmlActivity with url type MESSAGEMODLE.
        click(0);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(HtmlActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(UrlType.MESSAGEMODLE.getCode().intValue(), page.getIntExtra("urlType", -1));
    }

    @Test
    public void markReadAndUnreadThenDeleteOne() {
        StandInServer server = TestEnv.server();
        TestEnv.signIn();
        openTab(false);
        TestEnv.waitUntil(() -> rows().size() == 4);

        View menu = menu(1);
        // The menu's label follows the message's read state, offering to mark an unread message as
        // read and a read one as unread.
        assertEquals("标记为已读", ((TextView) menu.findViewById(R.id.tv_mark)).getText().toString());
        menu.findViewById(R.id.ll_mark).performClick();
        // The server is read as soon as the popup has closed.
        TestEnv.waitUntil(() -> !shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals(1, message(server, "M1").getIntValue("isRead"));
        // The popup is opened again for the second mark, since the first one closed.
        menu = menu(1);
        assertEquals("标记为未读", ((TextView) menu.findViewById(R.id.tv_mark)).getText().toString());
        menu.findViewById(R.id.ll_mark).performClick();
        TestEnv.waitUntil(() -> message(server, "M1").getIntValue("isRead") == 0);

        // the row deleted is the one pressed, on the server and in the list
        menu(1).findViewById(R.id.tv_delete).performClick();
        // Deleting row 1 removes message M1, and the other rows keep their order.
        TestEnv.waitUntil(() -> rows().size() == 3);
        assertTrue(message(server, "M1") == null);
        assertEquals("[" + WELCOME + ", 示例儿童医院 血常规, 示例第一医院 胸部CT]", rows().toString());
    }

    @Test
    public void clearingTheListEmptiesItOnTheServer() {
        StandInServer server = TestEnv.server();
        TestEnv.signIn();
        openTab(false);
        TestEnv.waitUntil(() -> rows().size() == 4);

        // The title's right button asks for confirmation in an AlertDialog before clearing.
        main.findViewById(R.id.title_btn_right).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The no-message view shows once the list is empty.
        TestEnv.waitUntil(() -> main.findViewById(R.id.rl_no_msg).isShown());
        assertTrue(server.state().rows("messages").isEmpty());
    }

    @Test
    public void experienceModeShowsTheWelcomeAndTheLocalMembersWithoutTheServer() {
        // No TestEnv.server or signIn is set up here, since experience mode works from local data.
        openTab(true);
        TestEnv.waitUntil(() -> rows().size() == 1);
        assertEquals(WELCOME, rows().get(0));

        TextView title = (TextView) main.findViewById(R.id.title_tv_center);
        title.performClick();
        ListView members = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lv_member);
        // Three entries: the all entry and two local members.
        assertEquals(3, members.getCount());
        members.performItemClick(null, 2, 2);
        // Picking a member puts that member's name in the title.
        assertEquals("李四", title.getText().toString());

        // deleting the welcome item, before any page was loaded, leaves an empty list
        menu(0).findViewById(R.id.tv_delete).performClick();
        TestEnv.waitUntil(() -> main.findViewById(R.id.rl_no_msg).isShown());
    }
}
