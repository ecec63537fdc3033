/*
 * Shows one physical examination record, taken from the intent extra "clinicVisitRecord", in two
 * steps. First initWidget fills the header views directly from the record. Then it asks the server
 * for the per-division summaries, using the record's hospitalNo, visitId and patientId. When the
 * answer arrives, the success callback parses its data into PhysicalSummaryInfo items and shows
 * them as one line each in a plain single-text list.
 */
package com.landatro.mobilemrb.mr.ui;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.entry.ClinicVisitRecord;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.mr.vo.PhysicalSummaryInfo;
import com.landatro.mobilemrb.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A physical examination ("clinicVisitRecord", visit type 2): hospital, date, kind of
 * examination, the member and the summary of each division from the server.
 */
public class PhysicalExaminationActivity extends BaseActivity {

    @Override
    protected int getLayoutView() {
        return R.layout.activity_physical_examination;
    }

    @Override
    public void initWidget() {
        // The record must be present in the intent, because every later step reads from it,
        // including the request parameters.
        ClinicVisitRecord record = (ClinicVisitRecord) getIntent().getSerializableExtra("clinicVisitRecord");
        TitleBarView title_bar = (TitleBarView) findViewById(R.id.title_bar);
        title_bar.setTitleText("体检报告");
        title_bar.setBtnLeft(R.drawable.nav_back);
        title_bar.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_physical_hospital)).setText(record.getHospitalName());
        ((TextView) findViewById(R.id.tv_physical_date)).setText(record.getStartDateTime() == null ? "" : DateUtils.getDate(record.getStartDateTime()));
        ((TextView) findViewById(R.id.tv_physical_type)).setText(record.getDiagnosis());
        ((TextView) findViewById(R.id.tv_physical_name)).setText(record.getRelationship());
        // Declared final so the response callback below can set its adapter once the answer
        // arrives.
        final ListView lv_summary = (ListView) findViewById(R.id.lv_physical_summary);
        // Parameter names and values are paired by position, so both arrays must keep the same
        // order.
        HttpHelper.get(UrlWrapper.getRequestUrl(UrlWrapper.PHYSICAL_SUMMARY, new String[]{"hospitalNo", "visitId", "patientId"},
                new String[]{record.getHospitalNo(), record.getVisitId(), record.getPatientId()}), new BaseEntryResponse() {
            @Override
            public void success(BaseEntry baseEntry) {
                List<String> rows = new ArrayList<>();
                List<PhysicalSummaryInfo> list = JSON.parseArray(baseEntry.getData(), PhysicalSummaryInfo.class);
                // A null parse result leaves rows empty, so the list still gets an adapter, with
                // no lines.
                for (int i = 0; list != null && i < list.size(); i++) {
                    // Each line joins the division name and its summary with a full-width colon:
                    // division "X" with summary "Y" gives "X：Y".
                    rows.add(list.get(i).getDivisionName() + "：" + list.get(i).getDivisionSummary());
                }
                lv_summary.setAdapter(new ArrayAdapter<>(PhysicalExaminationActivity.this, android.R.layout.simple_list_item_1, rows));
            }
        });
    }
}
