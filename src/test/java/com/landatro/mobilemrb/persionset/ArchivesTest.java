/*
 * Robolectric tests for ArchivesActivity, which lists the user's members. start() builds the
 * activity with an experience flag and an empty "patients" list. In normal mode the test signs in
 * first and waits for three members to appear in the list. In experience mode nothing is signed in
 * and two demo members show at once. Deleting goes long press, popup tv_delete, then the
 * AlertDialog's positive button. Adding runs AddMemberActivity with the Intent the archives screen
 * started and passes its result back.
 */
package com.landatro.mobilemrb.persionset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.member.ui.BaseInfoActivity;
import com.landatro.mobilemrb.others.ui.AddMemberActivity;
import com.landatro.mobilemrb.persionset.ui.ArchivesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import standin.StandInServer;

/** "档案" of the Me tab: the members listed from the server, deleting one, the main user kept. */
@RunWith(RobolectricTestRunner.class)
public class ArchivesTest {

    private ArchivesActivity start(boolean experience) {
        Intent intent = new Intent(MainApplication.getContext(), ArchivesActivity.class)
                .putExtra("experience_flag", experience).putExtra("patients", new ArrayList<>());
        // The "patients" list passed in is empty, so the entries waited for in normal mode arrive
        // after the activity loads.
        return Robolectric.buildActivity(ArchivesActivity.class, intent).setup().get();
    }

    private static void longPress(ListView list, int position) {
        // Calls the long-click listener directly with a null view and an id equal to the position,
        // then idles the main looper so any popup or toast it posted is showing before the test
        // looks.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aMemberIsDeletedOnTheServerButNotTheMainUser() {
        StandInServer server = TestEnv.server();
        TestEnv.signIn();
        ArchivesActivity activity = start(false);
        ListView list = activity.findViewById(R.id.lv_archives);
        TestEnv.waitUntil(() -> list.getAdapter().getCount() == 3);

        // Position 0 is the main user, which is refused with a toast.
        longPress(list, 0);
        assertEquals("主用户不可删除", ShadowToast.getTextOfLatestToast());

        // The loop below expects the entry at position 2 to be P3.
        longPress(list, 2);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitUntil(() -> list.getAdapter().getCount() == 2);
        for (JSONObject p : server.state().rows("patients")) {
            assertFalse("P3".equals(p.getString("pid")));
        }
        // The server's three patients, less the one deleted.
        assertEquals(3 - 1, server.state().rows("patients").size());
    }

    @Test
    public void aMemberAddedHereOpensItsBaseInfo() {
        TestEnv.server();
        TestEnv.signIn();
        ArchivesActivity activity = start(false);
        ListView list = activity.findViewById(R.id.lv_archives);
        TestEnv.waitUntil(() -> list.getAdapter().getCount() == 3);
        activity.findViewById(R.id.title_btn_right).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        AddMemberActivity add = Robolectric.buildActivity(AddMemberActivity.class, started.intent).setup().get();
        ((EditText) add.findViewById(R.id.et_name)).setText("赵六");
        add.findViewById(R.id.title_btn_right).performClick();
        TestEnv.waitUntil(add::isFinishing);
        // Delivers the add screen's result code and Intent back to the archives screen, as
        // onActivityResult would; the list shows four members right away, with no wait.
        shadowOf(activity).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertEquals(4, list.getAdapter().getCount());

        // Position 3, the last, is the member just added.
        list.performItemClick(null, 3, 3);
        Intent baseInfo = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BaseInfoActivity.class.getName(), baseInfo.getComponent().getClassName());
        assertEquals("赵六", ((Attention) baseInfo.getSerializableExtra("attention")).getName());
    }

    @Test
    public void experienceModeListsTheDemoMembersAndDeletesNone() {
        // No server or sign-in here: experience mode shows its two demo members without waiting.
        ArchivesActivity activity = start(true);
        ListView list = activity.findViewById(R.id.lv_archives);
        assertEquals(2, list.getAdapter().getCount());
        longPress(list, 1);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_delete).performClick();
        // Delete is refused with the experience message, and the list keeps both members.
        assertEquals(activity.getString(R.string.experience_str), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getCount());
    }
}
