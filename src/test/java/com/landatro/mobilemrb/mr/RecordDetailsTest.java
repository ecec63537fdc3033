/*
 * Opens the details screen of a seeded visit, with the vote flag set as a caller would set it. It
 * checks three things: which controls show, what a report click leaves in the shared preferences
 * and CacheUtils for the React Native screen, and that deleting removes the row from the server's
 * "visits" table. setUp keeps the server because open reads the visit from it and the delete test
 * checks its state afterwards.
 */
package com.landatro.mobilemrb.mr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.mr.ui.MRecordDetailsActivity;
import com.landatro.mobilemrb.rn.MyReactNativeActivity;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.zhuxing.frame.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** A visit record: its details and reports, opening a report, deleting one's own record. */
@RunWith(RobolectricTestRunner.class)
public class RecordDetailsTest {

    private StandInServer server;

    @Before
    public void setUp() {
        server = TestEnv.server();
        TestEnv.signIn();
    }

    /**
     * With isVote true the vote label shows and the delete button is hidden. With false and the
     * member's own record V4, the vote label is hidden and delete can be used.
     */
    private MRecordDetailsActivity open(String visitId, boolean isVote) {
        Intent intent = new Intent(MainApplication.getContext(), MRecordDetailsActivity.class)
                .putExtra("clinicVisitRecord", RecordTestData.visit(server, visitId)).putExtra("isVote", isVote);
        return Robolectric.buildActivity(MRecordDetailsActivity.class, intent).setup().get();
    }

    @Test
    public void aHospitalVisitShowsItsReportsAndOpensOneInTheViewer() {
        MRecordDetailsActivity activity = open("V1", true);
        final ListView reports = (ListView) activity.findViewById(R.id.lv_detail_reports);
        TestEnv.waitUntil(() -> reports.getAdapter() != null && reports.getAdapter().getCount() == 3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_detail_vote).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_delete_visit).getVisibility());

        // A null view still reaches the item listener. Position 2 is the third report.
        reports.performItemClick(null, 2, 2);
        assertEquals(MyReactNativeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The React Native screen learns what to open from the RNModuleEnter preference and
        // CacheUtils, not from the intent, so those values are what the test checks.
        assertEquals("reportScanDetail", SPUtils.get(MainApplication.getContext(), "RNModuleEnter", ""));
        // The clicked position and the serialized report list are cached, and the list text is
        // expected to name the seeded report.
        assertEquals(2, CacheUtils.getCurrentVisitDetailPosition());
        assertTrue(CacheUtils.getCurrentVisitDetailRecordList().contains("心脏彩超"));
    }

    @Test
    public void anOwnRecordIsDeletedOnTheServerAndTheListIsToldSo() {
        MRecordDetailsActivity activity = open("V4", false);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_detail_vote).getVisibility());
        activity.findViewById(R.id.btn_delete_visit).performClick();
        // The click shows the confirmation dialog at once, so the dialog is taken without waiting.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitUntil(activity::isFinishing);
        // RESULT_OK tells the calling list that a record went away. The loop then checks that the
        // row left the server's table, not just the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        for (JSONObject v : server.state().rows("visits")) {
            assertNotEquals("V4", v.getString("visitId"));
        }
    }
}
