/*
 * Robolectric tests for the record screens' pickers and small pages. Each test builds one screen
 * with the extras its caller would send, clicks its views, and reads the result code and result
 * intent back through the activity's shadow. The hospital and diagnosis tests first start the
 * server from TestEnv.server() and call syncDict, so the local database holds dictionary rows
 * before the screen reads them.
 */
package com.landatro.mobilemrb.medical;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.db.DbService;
import com.landatro.mobilemrb.common.enums.DictType;
import com.landatro.mobilemrb.common.view.TagGroup;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.common.vo.DcmGroupInfo;
import com.landatro.mobilemrb.medical.ui.ChooseHospitalActivity;
import com.landatro.mobilemrb.medical.ui.DcmGroupShowActivity;
import com.landatro.mobilemrb.medical.ui.FilterVisitResultActivity;
import com.landatro.mobilemrb.medical.ui.RecipeActivity;
import com.landatro.mobilemrb.medical.ui.DiseaseKnowledgeActivity;
import com.landatro.mobilemrb.medical.ui.FilterVisitRecordActivity;
import com.landatro.mobilemrb.utils.DictUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The records' pickers and small screens: disease filter, hospital choice, disease knowledge. */
@RunWith(RobolectricTestRunner.class)
public class MedicalPickersTest {

    /** The timeline's filter returns the checked diseases in the timeline's order. */
    @Test
    public void filterByDiseaseReturnsCheckedInListOrder() {
        // The disease list sets the timeline's order, and the one entry in filterDiseaseList
        // arrives already checked.
        Intent intent = new Intent(MainApplication.getContext(), FilterVisitRecordActivity.class);
        intent.putStringArrayListExtra("diseaseList", new ArrayList<>(Arrays.asList("高血压", "肺炎", "糖尿病")));
        intent.putStringArrayListExtra("filterDiseaseList", new ArrayList<>(Arrays.asList("糖尿病")));
        Activity activity = Robolectric.buildActivity(FilterVisitRecordActivity.class, intent).setup().get();
        TagGroup tags = (TagGroup) activity.findViewById(R.id.tg_taggroup);
        // Tag 0 is checked after the preset one, yet it comes back first: the result follows
        // diseaseList order, not click order.
        tags.getChildAt(0).performClick();
        activity.findViewById(R.id.title_btn_right).performClick();
        // 4144 is the result code this screen's caller expects; the test pins it as is.
        assertEquals(4144, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList("高血压", "糖尿病"),
                shadowOf(activity).getResultIntent().getStringArrayListExtra("filterDiseaseList"));
    }

    /** Hospitals synced from the server are listed; a search hit is returned. */
    @Test
    public void chooseHospitalFromSearch() {
        // The server must be running before the sync, or there are no hospitals to fetch.
        TestEnv.server();
        syncDict(DictType.HOSPITAL);
        ActivityController<ChooseHospitalActivity> controller = Robolectric.buildActivity(ChooseHospitalActivity.class).setup();
        Activity activity = controller.get();
        ListView all = (ListView) activity.findViewById(R.id.all_hospital_list);
        // The full list shows every synced hospital, four here.
        assertEquals(4, all.getAdapter().getCount());
        EditText search = (EditText) activity.findViewById(R.id.search_edit);
        search.requestFocus();
        search.setText("儿童");
        ListView hits = (ListView) activity.findViewById(R.id.search_list);
        assertEquals(1, hits.getAdapter().getCount());
        // A null view with position 0 is enough, because the list's click listener reads only the
        // position.
        hits.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Both number and name come from the synced entry that matched the search.
        assertEquals("400686314", shadowOf(activity).getResultIntent().getStringExtra("hospitalNo"));
        assertEquals("示例儿童医院", shadowOf(activity).getResultIntent().getStringExtra("hospitalName"));
    }

    /** The "create" row of a search with no hit returns the typed name with no hospital number. */
    @Test
    public void chooseHospitalCreatesTypedName() {
        // No server and no sync here, so nothing matches the typed name and position 0 of the
        // search list is the create row.
        Activity activity = Robolectric.buildActivity(ChooseHospitalActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.search_edit)).setText("社区卫生站");
        ListView hits = (ListView) activity.findViewById(R.id.search_list);
        // Row 0 is drawn once before it is tapped, as it would be on screen.
        hits.getAdapter().getView(0, null, hits);
        hits.performItemClick(null, 0, 0);
        assertEquals("社区卫生站", shadowOf(activity).getResultIntent().getStringExtra("hospitalName"));
        // The number is an empty string, not an absent extra, so getStringExtra gives "" rather
        // than null.
        assertEquals("", shadowOf(activity).getResultIntent().getStringExtra("hospitalNo"));
    }

    /** The disease's knowledge page is opened in the screen's web view. */
    @Test
    public void diseaseKnowledgeLoadsThePage() {
        Intent intent = new Intent(MainApplication.getContext(), DiseaseKnowledgeActivity.class).putExtra("disease", "高血压");
        Activity activity = Robolectric.buildActivity(DiseaseKnowledgeActivity.class, intent).setup().get();
        // The web view's shadow records the last address it was asked to load.
        String url = shadowOf((android.webkit.WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
        // Only the ending of the address is checked, and the address is passed as the message so a
        // failure prints it.
        assertTrue(url, url.endsWith("word=%E9%AB%98%E8%A1%80%E5%8E%8B"));
        // The left title button closes the screen.
        activity.findViewById(R.id.title_btn_left).performClick();
        assertTrue(activity.isFinishing());
    }

    /** The visit history's result filter (visit type, document type, hospital): the checked tags come back per group. */
    @Test
    public void filterVisitResultReturnsCheckedTagsPerGroup() {
        // Only the hospital tags come from the intent; the visit-type and document-type tags are
        // built by the screen itself.
        Intent intent = new Intent(MainApplication.getContext(), FilterVisitResultActivity.class)
                .putStringArrayListExtra("hospitalList", new ArrayList<>(Arrays.asList("示例第一医院", "示例中医院")));
        Activity activity = Robolectric.buildActivity(FilterVisitResultActivity.class, intent).setup().get();
        ((TagGroup) activity.findViewById(R.id.tg_visit_type)).getChildAt(1).performClick();
        ((TagGroup) activity.findViewById(R.id.tg_doc_type)).getChildAt(3).performClick();
        TagGroup hospitals = (TagGroup) activity.findViewById(R.id.tg_visit_hospital);
        // Trace: tag 1 on, tag 0 on, tag 1 off again, so only tag 0 remains and a second click
        // toggles a tag back off.
        hospitals.getChildAt(1).performClick();
        hospitals.getChildAt(0).performClick();
        hospitals.getChildAt(1).performClick();
        activity.findViewById(R.id.title_btn_right).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Each group returns its own list: visit-type tag 1 reads 门诊 and document-type tag 3 reads
        // 检验.
        assertEquals(Arrays.asList("门诊"), result.getStringArrayListExtra("visitTypeResult"));
        assertEquals(Arrays.asList("检验"), result.getStringArrayListExtra("docTypeResult"));
        assertEquals(Arrays.asList("示例第一医院"), result.getStringArrayListExtra("visitHospitalResult"));
    }

    /** The scan series grid returns the tapped series' index. */
    @Test
    public void scanSeriesGridReturnsTheTappedSeries() {
        // Two series, each with a thumbnail key and a count of three images.
        ArrayList<DcmGroupInfo> groups = new ArrayList<>();
        for (String id : new String[]{"SER1", "SER2"}) {
            DcmGroupInfo group = new DcmGroupInfo();
            group.setSerialId(id);
            group.setThumbnailRowkey(id + "_thumb");
            group.setCount(3);
            groups.add(group);
        }
        DocIndex docIndex = new DocIndex();
        // The record index and groupIndex 0 go in with the series list; 0 marks the series
        // currently open.
        docIndex.setHospitalNo("400686313");
        Intent intent = new Intent(MainApplication.getContext(), DcmGroupShowActivity.class)
                .putExtra("dcmGroupList", groups).putExtra("groupIndex", 0).putExtra("docIndex", docIndex);
        Activity activity = Robolectric.buildActivity(DcmGroupShowActivity.class, intent).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.dcm_group_grid);
        // One grid cell per series in dcmGroupList.
        assertEquals(2, grid.getAdapter().getCount());
        // Position 1 is tapped, so index 1 comes back even though 0 was passed in.
        grid.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("groupIndex", -1));
    }

    /** The recipe page shows the given address; its back button reports 4128. */
    @Test
    public void recipePageLoadsAndReportsBack() {
        // The address is passed in the "url" extra and must be loaded unchanged.
        String url = "http://127.0.0.1/page/recipe_report";
        Activity activity = Robolectric.buildActivity(RecipeActivity.class,
                new Intent(MainApplication.getContext(), RecipeActivity.class).putExtra("url", url)).setup().get();
        assertEquals(url, shadowOf((android.webkit.WebView) activity.findViewById(R.id.wv_h5)).getLastLoadedUrl());
        activity.findViewById(R.id.title_btn_left).performClick();
        // The back button reports 4128, not RESULT_OK or RESULT_CANCELED.
        assertEquals(4128, shadowOf(activity).getResultCode());
    }

    /**
     * Starts a dictionary sync for one type and blocks until the matching local table has rows.
     * Hospitals are checked in the partner hospital list, diseases in the disease list, and any
     * other type in the generic dictionary list by its type code. The tests in this class start
     * the server before calling it.
     */
    public static void syncDict(DictType type) {
        DictUtil.getInstance(MainApplication.getContext()).syncDict(type, 1);
        // The condition is polled by TestEnv.waitUntil, so the sync can finish off the main
        // thread.
        TestEnv.waitUntil(() -> type == DictType.HOSPITAL
                ? !DbService.getInstance(MainApplication.getContext()).getPartnerHospitalList().isEmpty()
                : type == DictType.DISEASE ? !DbService.getInstance(MainApplication.getContext()).getDiseaseList().isEmpty()
                : !DbService.getInstance(MainApplication.getContext()).getDictListByType(type.getType()).isEmpty());
        // Runs anything the sync posted to the main thread before the caller opens a screen.
        ShadowLooper.idleMainLooper();
    }

    /** The record's diagnoses come in, one is added from the disease list, one by its initials, one typed anew. */
    @Test
    public void chooseDiagnosisFromListInitialsAndTypedName() {
        // Diseases must be synced before the diagnosis screen reads its list.
        TestEnv.server();
        syncDict(DictType.DISEASE);
        Intent intent = new Intent(MainApplication.getContext(), com.landatro.mobilemrb.medical.ui.DiagnoseResultActivity.class)
                .putStringArrayListExtra("resultList", new ArrayList<>(Arrays.asList("感冒")));
        Activity activity = Robolectric.buildActivity(com.landatro.mobilemrb.medical.ui.DiagnoseResultActivity.class, intent).setup().get();
        // Lets work the screen posted during creation finish before the list is counted.
        ShadowLooper.idleMainLooper();
        ListView diseases = (ListView) activity.findViewById(R.id.lv_taggroup_public);
        // Five diseases come from the synced dictionary.
        assertEquals(5, diseases.getAdapter().getCount());
        diseases.performItemClick(null, 0, 0); // 高血压
        android.support.v7.widget.SearchView search = (android.support.v7.widget.SearchView) activity.findViewById(R.id.search_view);
        ListView hits = (ListView) activity.findViewById(R.id.sv_list);
        // The query is set without submitting; the hit list follows the text, and here the
        // initials find 糖尿病.
        search.setQuery("TNB", false);
        assertEquals("糖尿病", hits.getAdapter().getItem(0));
        hits.performItemClick(null, 0, 0);
        // No disease matches this name, so the first hit row adds the typed text itself.
        search.setQuery("痛风", false);
        hits.performItemClick(null, 0, 0);
        activity.findViewById(R.id.title_btn_right).performClick();
        // The incoming 感冒 stays first, followed by each addition in the order it was made.
        assertEquals(4151, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList("感冒", "高血压", "糖尿病", "痛风"),
                shadowOf(activity).getResultIntent().getStringArrayListExtra("resultList"));
    }
}
