/*
 * Tests a disease's visit history screen, the disease-doctors screen and the single-visit record
 * screen against the server from TestEnv. setUp starts the server and signs in before each test,
 * and keeps the server so tests can read and change its "visits" and "docs" rows directly. Most
 * tests chain openDisease, which builds the history screen and waits for its year groups, with
 * openFirstVisit, which clicks the first visit and builds the record screen from the intent that
 * click started. Edits are checked on screen first and then, after the record screen finishes, in
 * the server rows found by visit(). Popups are read from the application's latest popup window, so
 * each lookup must follow the click that opened it.
 */
package com.landatro.mobilemrb.medical;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.db.DbService;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.enums.DictType;
import com.landatro.mobilemrb.medical.ui.ChooseHospitalActivity;
import com.landatro.mobilemrb.medical.ui.ClinicRecordDetailsActivity;
import com.landatro.mobilemrb.medical.ui.DiagnoseResultActivity;
import com.landatro.mobilemrb.medical.ui.DiseaseDoctorActivity;
import com.landatro.mobilemrb.medical.ui.SickVisitDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A disease's visit history, and viewing, editing and deleting one visit, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VisitRecordJobsTest {
    /**
     * Set fresh in setUp for each test. Tests change its state rows to shape what the screens load
     * and read them back to check saves and deletes.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestEnv.server();
        TestEnv.signIn();
    }

    /** Opens a disease's history as the records timeline does (hexagon tap) and waits for its visits. */
    private SickVisitDetailActivity openDisease(String disease) {
        // Extras: the disease name, the disease display type, experience mode off and currentPos
        // 0.
        Intent intent = new Intent(MainApplication.getContext(), SickVisitDetailActivity.class)
                .putExtra("disease", disease).putExtra("displayType", SickVisitDetailActivity.DISPLAY_TYPE_DISEASE)
                .putExtra("experience_flag", false).putExtra("currentPos", 0);
        final SickVisitDetailActivity activity = Robolectric.buildActivity(SickVisitDetailActivity.class, intent).setup().get();
        final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.content_list);
        // The history's groups arrive after setup, so the helper waits for at least one before
        // returning; getChildView on an empty adapter would fail.
        TestEnv.waitUntil(() -> list.getExpandableListAdapter().getGroupCount() > 0);
        return activity;
    }

    /** Taps the first visit of the history and starts the record screen it asks for. */
    private ClinicRecordDetailsActivity openFirstVisit(SickVisitDetailActivity history) {
        ExpandableListView list = (ExpandableListView) history.findViewById(R.id.content_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Builds child 0 of group 0 with a null convertView and clicks it; the row's click starts
        // the record screen, whose intent the shadow keeps.
        adapter.getChildView(0, 0, true, null, list).performClick();
        Intent next = shadowOf(history).getNextStartedActivity();
        assertEquals(ClinicRecordDetailsActivity.class.getName(), next.getComponent().getClassName());
        // Builds the record screen from that exact intent so it gets the same extras the history
        // screen sent.
        return Robolectric.buildActivity(ClinicRecordDetailsActivity.class, next).setup().get();
    }

    private JSONObject visit(String visitId) {
        // Scans the server's visit rows and returns the matching row object itself, or null when
        // no row has that visitId; the delete checks rely on the null.
        for (JSONObject v : server.state().rows("visits")) if (visitId.equals(v.getString("visitId"))) return v;
        return null;
    }

    private static PopupWindow latestPopup() {
        return shadowOf((android.app.Application) MainApplication.getContext().getApplicationContext()).getLatestPopupWindow();
    }

    /**
     * Casts to TextView, which also covers the EditText fields read through it.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The disease's visits grouped by year, the visit-type counts, and the doctors and knowledge buttons. */
    @Test
    public void diseaseHistoryListsVisitsAndCounts() {
        SickVisitDetailActivity history = openDisease("感冒");
        ExpandableListView list = (ExpandableListView) history.findViewById(R.id.content_list);
        // Groups are years: the first group of "感冒" is "2018", and its first child row shows
        // hospital and department together in tv_visit_hospital.
        assertEquals("2018", list.getExpandableListAdapter().getGroup(0));
        View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals("示例中医院 内科", ((TextView) row.findViewById(R.id.tv_visit_hospital)).getText().toString());
        // The visit-type counts load separately from the list, so the test waits on tab2 showing
        // "1" before reading tab1's "0".
        TestEnv.waitUntil(() -> "1".equals(((TextView) history.findViewById(R.id.tab2).findViewById(R.id.display_number)).getText().toString()));
        assertEquals("0", ((TextView) history.findViewById(R.id.tab1).findViewById(R.id.display_number)).getText().toString());

        history.findViewById(R.id.disease_visit_doctor).performClick();
        assertEquals(DiseaseDoctorActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        history.findViewById(R.id.medical_kownledge).performClick();
        // The knowledge button passes the disease name on to the next screen.
        assertEquals("感冒", shadowOf(history).getNextStartedActivity().getStringExtra("disease"));
    }

    /** A disease's doctors from the server; a doctor opens his visits of that disease. */
    @Test
    public void diseaseDoctorsOpenTheDoctorsVisits() {
        Intent intent = new Intent(MainApplication.getContext(), DiseaseDoctorActivity.class).putExtra("disease", "高血压");
        Activity activity = Robolectric.buildActivity(DiseaseDoctorActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.doctor_visit_list);
        // The doctors list fills after setup; "高血压" has exactly one doctor.
        TestEnv.waitUntil(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The item click sends the doctor as a serialized DoctorInfo with id DR1.
        assertEquals("DR1", ((com.landatro.mobilemrb.doctor.vo.DoctorInfo) next.getSerializableExtra("doctor")).getDoctorId());

        // Builds the history screen from the doctor intent, so it lists that doctor's visits (one
        // year group) with the doctor's own title.
        SickVisitDetailActivity doctorVisits = Robolectric.buildActivity(SickVisitDetailActivity.class, next).setup().get();
        final ExpandableListView visits = (ExpandableListView) doctorVisits.findViewById(R.id.content_list);
        TestEnv.waitUntil(() -> visits.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals("王建国主任医师的诊断记录", text(doctorVisits, R.id.title_tv_center));
    }

    /** Jobs 18 and 12 in experience mode: the demo visits and documents of the local database, read-only. */
    @Test
    public void experienceHistoryReadsTheLocalDatabase() {
        // Takes the first patient from the local DbService and passes it as the "patient" extra
        // with experience on; the screen reads no server data here, although setUp still started
        // one.
        Patient patient = DbService.getInstance(MainApplication.getContext()).getAllPatients().get(0);
        Intent intent = new Intent(MainApplication.getContext(), SickVisitDetailActivity.class)
                .putExtra("disease", "高血压").putExtra("displayType", SickVisitDetailActivity.DISPLAY_TYPE_DISEASE)
                .putExtra("experience_flag", true).putExtra("patient", patient);
        SickVisitDetailActivity history = Robolectric.buildActivity(SickVisitDetailActivity.class, intent).setup().get();
        final ExpandableListView list = (ExpandableListView) history.findViewById(R.id.content_list);
        TestEnv.waitUntil(() -> list.getExpandableListAdapter().getGroupCount() > 0);
        // Adds up the children of the first two groups so the check holds whether the two demo
        // visits fall in one year or two; with a single group only getChildrenCount(0) is counted.
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0) + (list.getExpandableListAdapter().getGroupCount() > 1
                ? list.getExpandableListAdapter().getChildrenCount(1) : 0));
        ClinicRecordDetailsActivity record = openFirstVisit(history);
        final android.widget.GridView docs = (android.widget.GridView) record.findViewById(R.id.hospital_doc_grid);
        // The documents grid gets its adapter after the screen is set up, so both adapter presence
        // and the single document are waited for.
        TestEnv.waitUntil(() -> docs.getAdapter() != null && docs.getAdapter().getCount() == 1);
        // In experience mode the delete button is hidden.
        assertEquals(View.GONE, record.findViewById(R.id.delete_clinic).getVisibility());
    }

    /** A self-entered visit edited with every picker and saved; the server holds the new values. */
    @Test
    public void editVisitWithPickersAndSave() {
        // Fills the department dictionary before the record screen opens, so the department popup
        // below has parent and child entries to pick.
        MedicalPickersTest.syncDict(DictType.DEPT);
        // The first visit of "感冒" is V4 on the server, checked after the save.
        ClinicRecordDetailsActivity record = openFirstVisit(openDisease("感冒"));
        assertEquals("赵医生", text(record, R.id.et_visit_doctor));
        assertEquals("2018-06-01", text(record, R.id.et_in_hospital_date));

        record.findViewById(R.id.et_in_hospital_date).performClick();
        PopupWindow datePopup = latestPopup();
        ((DatePicker) datePopup.getContentView().findViewById(R.id.date_picker)).updateDate(2018, 5, 3);
        datePopup.getContentView().findViewById(R.id.btn_date_ok).performClick();

        record.findViewById(R.id.et_visit_dept).performClick();
        View depts = latestPopup().getContentView();
        ListView tops = (ListView) depts.findViewById(R.id.lv_dept_parent);
        // Picks the first top-level department, then child position 1; the server later holds
        // "呼吸内科" with code "0102".
        tops.performItemClick(null, 0, 0);
        ((ListView) depts.findViewById(R.id.lv_dept_child)).performItemClick(null, 1, 1);

        record.findViewById(R.id.et_doctor_level).performClick();
        ((ListView) latestPopup().getContentView()).performItemClick(null, 1, 1);

        record.findViewById(R.id.et_visit_hospital).performClick();
        // Tapping the hospital field starts the hospital chooser, and its RESULT_OK reply carries
        // hospitalNo and hospitalName extras.
        Intent pick = shadowOf(record).getNextStartedActivity();
        assertEquals(ChooseHospitalActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(record).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("hospitalNo", "400686314").putExtra("hospitalName", "示例儿童医院"));

        record.findViewById(R.id.rl_diagonse_result).performClick();
        Intent diagnose = shadowOf(record).getNextStartedActivity();
        // The diagnosis screen receives the visit's current list; the reply with code 4151 adds a
        // second entry, saved joined by a comma as "感冒,咳嗽".
        assertEquals(Arrays.asList("感冒"), diagnose.getStringArrayListExtra("resultList"));
        shadowOf(record).receiveResult(diagnose, 4151,
                new Intent().putStringArrayListExtra("resultList", new ArrayList<>(Arrays.asList("感冒", "咳嗽"))));

        ((EditText) record.findViewById(R.id.et_visit_doctor)).setText("孙医生");
        // Saving sends the edit to the server and finishes the screen with result code 8193; the
        // test waits for finishing before reading the server rows.
        record.findViewById(R.id.title_btn_right).performClick();
        TestEnv.waitUntil(record::isFinishing);
        assertEquals(8193, shadowOf(record).getResultCode());
        JSONObject v4 = visit("V4");
        assertEquals("孙医生", v4.getString("doctorName"));
        assertEquals("副主任医师", v4.getString("eduationTitle"));
        assertEquals("呼吸内科", v4.getString("visitDept"));
        assertEquals("0102", v4.getString("visitDeptCode"));
        assertEquals("示例儿童医院", v4.getString("hospitalName"));
        assertEquals("感冒,咳嗽", v4.getString("diagnosis"));
        // Checks only the prefix, since startDateTime may carry a time after the date.
        assertTrue(v4.getString("startDateTime").startsWith("2018-06-03"));
    }

    /** Deleting a self-entered visit after the confirmation; the server no longer holds it. */
    @Test
    public void deleteVisitAfterConfirm() {
        ClinicRecordDetailsActivity record = openFirstVisit(openDisease("感冒"));
        record.findViewById(R.id.delete_clinic).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitUntil(record::isFinishing);
        // A successful delete finishes with result code 8194, and the V4 row is gone from the
        // server.
        assertEquals(8194, shadowOf(record).getResultCode());
        assertNull(visit("V4"));
    }

    /** The record screen's own checks, a wrong input each; the server's "no such record" on delete; hospital records are read-only. */
    @Test
    public void recordChecksRefuseWrongInput() {
        ClinicRecordDetailsActivity record = openFirstVisit(openDisease("感冒"));
        TextView date = (TextView) record.findViewById(R.id.et_in_hospital_date);
        TextView diagnosis = (TextView) record.findViewById(R.id.diagnosis_edit_txt);
        EditText doctor = (EditText) record.findViewById(R.id.et_visit_doctor);
        View save = record.findViewById(R.id.title_btn_right);

        // Each check restores the previous field to a valid value before breaking the next one, so
        // exactly one rule fails per save and its toast is the latest.
        date.setText("");
        save.performClick();
        assertEquals(record.getString(R.string.tip_must_input_empty), ShadowToast.getTextOfLatestToast());
        date.setText("2018-06-01");
        diagnosis.setText("");
        save.performClick();
        assertEquals(record.getString(R.string.diagnosis_input_empty), ShadowToast.getTextOfLatestToast());
        diagnosis.setText("感冒");
        // A name holding Latin letters, a dot and a digit is refused by the doctor-name check.
        doctor.setText("Dr.9");
        save.performClick();
        assertEquals(record.getString(R.string.tip_doctor_name_error), ShadowToast.getTextOfLatestToast());
        doctor.setText("赵医生");
        // A date with month 13 and day 45 is refused by the date-format check.
        date.setText("2018年13月45日");
        save.performClick();
        assertEquals(record.getString(R.string.tip_visit_date_error), ShadowToast.getTextOfLatestToast());
        ((android.widget.RadioButton) record.findViewById(R.id.rb_in_hospital)).setChecked(true);
        date.setText("2018-06-05");
        ((TextView) record.findViewById(R.id.et_outhospital_date)).setText("2018-06-01");
        save.performClick();
        assertEquals(record.getString(R.string.tip_date_error), ShadowToast.getTextOfLatestToast());
        // None of the refused saves reached the server: V4 still has its old doctor name.
        assertEquals("赵医生", visit("V4").getString("doctorName"));

        // Removes V4 from the server while the screen still shows it; the confirmed delete then
        // shows the server's "未找到此记录" message and the screen still finishes.
        server.state().rows("visits").remove(visit("V4"));
        record.findViewById(R.id.delete_clinic).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitUntil(record::isFinishing);
        assertEquals("未找到此记录", ShadowToast.getTextOfLatestToast());

        // The first visit of "肺炎" is a hospital record: delete and save are hidden and the doctor
        // field is disabled.
        ClinicRecordDetailsActivity hospital = openFirstVisit(openDisease("肺炎"));
        assertEquals(View.GONE, hospital.findViewById(R.id.delete_clinic).getVisibility());
        assertEquals(View.GONE, hospital.findViewById(R.id.title_btn_right).getVisibility());
        assertFalse(hospital.findViewById(R.id.et_visit_doctor).isEnabled());
    }

    /** A hospital visit that also holds a self-entered document shows the hospital's documents. */
    @Test
    public void aHospitalVisitWithASelfEnteredDocumentOpens() {
        // Copies doc D4 (clone keeps D4 itself unchanged) under docId D9 with dataResource 2 and
        // adds it, so the hospital visit also holds a self-entered document.
        JSONObject self = (JSONObject) server.state().rows("docs").stream().filter(d -> "D4".equals(d.getString("docId"))).findFirst().get().clone();
        self.put("docId", "D9");
        self.put("dataResource", 2);
        server.state().rows("docs").add(self);
        ClinicRecordDetailsActivity hospital = openFirstVisit(openDisease("肺炎"));
        // Documents load after setup, so the test waits for the hospital section to show; the
        // self-entered section stays hidden.
        TestEnv.waitUntil(() -> hospital.findViewById(R.id.hospital_doc_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, hospital.findViewById(R.id.self_doc_layout).getVisibility());
    }

    /** A self-entered visit's photo deleted and an album photo added are sent with the save. */
    @Test
    public void editVisitDeletesAndAddsItsPhotos() throws Exception {
        ClinicRecordDetailsActivity record = openFirstVisit(openDisease("感冒"));
        final android.widget.GridView self = (android.widget.GridView) record.findViewById(R.id.self_doc_grid);
        // Waits for the self-entered grid's two entries; after the first is deleted, position 0 is
        // the add cell.
        TestEnv.waitUntil(() -> self.getAdapter() != null && self.getAdapter().getCount() == 2);
        self.getAdapter().getView(0, null, self).findViewById(R.id.ib_doc_delete).performClick();
        // Writes a real 8 by 8 PNG into the cache directory so the screen has a readable file for
        // the album result.
        java.io.File photo = new java.io.File(record.getCacheDir(), "visit.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Grants storage permission on the application shadow before the add cell is tapped, so
        // any permission check on that path sees it granted.
        shadowOf((android.app.Application) MainApplication.getContext()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        self.getAdapter().getView(0, null, self).performClick(); // the add cell
        latestPopup().getContentView().findViewById(R.id.tv_photo).performClick();
        // The album is started for result, so its intent comes from
        // getNextStartedActivityForResult; the reply with code 4102 lists the photo path under
        // "photos".
        Intent album = shadowOf(record).getNextStartedActivityForResult().intent;
        shadowOf(record).receiveResult(album, 4102, new Intent().putStringArrayListExtra("photos", new ArrayList<>(Arrays.asList(photo.getPath()))));
        // Still two entries: the deletion dropped one and the album photo added one.
        assertEquals(2, self.getAdapter().getCount());
        record.findViewById(R.id.title_btn_right).performClick();
        TestEnv.waitUntil(record::isFinishing);
        List<String> docs = new ArrayList<>();
        for (JSONObject d : server.state().rows("docs")) if ("V4".equals(d.getString("visitId"))) docs.add(d.getString("docId"));
        // After the save V4 has one document on the server, and D7, the one deleted, is gone.
        assertEquals(1, docs.size());
        assertFalse(docs.contains("D7"));
    }
}
