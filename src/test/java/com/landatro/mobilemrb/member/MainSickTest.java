/*
 * Drives MainSickActivity for member P1, which shows diagnosis tags to pick from and a list of the
 * member's diseases in the order they will be saved. One test picks a diagnosis, moves it to the
 * top through the long-press popup and checks the order stored on the server. The other removes
 * P1's server row to make a save fail, then restores the row and saves again.
 */
package com.landatro.mobilemrb.member;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.view.TagGroup;
import com.landatro.mobilemrb.member.ui.MainSickActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Editing a member's main diseases (MD): pick a diagnosis, move it to the top, save the order. */
@RunWith(RobolectricTestRunner.class)
public class MainSickTest {

    /**
     * P1's summary is fetched from the server, so TestEnv.server and signIn must run before this.
     */
    private static MainSickActivity openForP1() {
        Intent intent = new Intent(MainApplication.getContext(), MainSickActivity.class).putExtra("patient", Members.info("P1"));
        return Robolectric.buildActivity(MainSickActivity.class, intent).setup().get();
    }

    @Test
    public void aPickedDiagnosisMovedToTheTopIsSavedFirst() {
        StandInServer server = TestEnv.server();
        TestEnv.signIn();
        MainSickActivity activity = openForP1();
        TagGroup diagnoses = (TagGroup) activity.findViewById(R.id.taggroup_diagnose);
        // The diagnosis tags arrive after setup, so they are awaited before any is read.
        TestEnv.waitUntil(() -> diagnoses.getChildCount() > 0);
        ListView list = (ListView) activity.findViewById(R.id.dslv_listview);
        String picked = null;
        // Keeps the last tag other than the one P1 already has, so the pick adds a new row. picked
        // stays null if every tag is that one.
        for (String tag : diagnoses.getTags()) {
            if (!"高血压".equals(tag)) {
                picked = tag;
            }
        }
        diagnoses.getChildAt(java.util.Arrays.asList(diagnoses.getTags()).indexOf(picked)).performClick();
        // The list now holds P1's existing disease, followed by the picked one.
        assertEquals(2, list.getAdapter().getCount());

        // Long-presses row 1, the picked diagnosis, and then chooses the popup's move-to-top
        // entry.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.ll_top).performClick();
        activity.findViewById(R.id.title_btn_right).performClick();
        TestEnv.waitUntil(activity::isFinishing);

        JSONArray stored = Members.row(server, "patients", "pid", "P1").getJSONArray("diseases");
        assertEquals(picked, stored.getJSONObject(0).getString("tagName"));
        assertEquals("高血压", stored.getJSONObject(1).getString("tagName"));
    }

    /** A save the server refuses can be tried again: the second tap is sent. */
    @Test
    public void aRefusedSaveCanBeTriedAgain() {
        StandInServer server = TestEnv.server();
        TestEnv.signIn();
        MainSickActivity activity = openForP1();
        JSONObject member = Members.row(server, "patients", "pid", "P1");
        // Taking the row out makes the save fail with the toast awaited below. The same object is
        // added back afterwards, so the retry finds the member as it was.
        server.state().rows("patients").remove(member);
        activity.findViewById(R.id.title_btn_right).performClick();
        TestEnv.waitUntil(() -> "操作失败，无法获取到成员信息，请重试".equals(ShadowToast.getTextOfLatestToast()));

        server.state().rows("patients").add(member);
        // A second tap after the failure is sent again, and this time it finishes the screen.
        activity.findViewById(R.id.title_btn_right).performClick();
        TestEnv.waitUntil(activity::isFinishing);
    }
}
