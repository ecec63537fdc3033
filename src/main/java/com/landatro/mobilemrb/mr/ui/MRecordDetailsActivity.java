/*
 * Shows one visit record passed in the starting intent, loads that visit's reports from the server
 * into a list, and opens the report viewer at the tapped report. initWidget fills every text field
 * from the record once and then starts the report request. The response replaces docIndexes, and
 * list rows map one to one onto it, so openReports can index it directly. Deleting asks for
 * confirmation, calls the server, and finishes with RESULT_OK only after success.
 */
package com.landatro.mobilemrb.mr.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.entry.ClinicVisitRecord;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.common.enums.VisitType;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.rn.MyReactNativeActivity;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.DateUtils;
import com.zhuxing.frame.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One visit record ("clinicVisitRecord"): where, when, what kind, department, doctor and
 * diagnosis, whether a vote waits for it ("isVote"), and its reports, which open the report
 * viewer. A record the member made himself (not from the hospital) can be deleted; the result is
 * then RESULT_OK, so the list that opened it loads again.
 */
public class MRecordDetailsActivity extends BaseActivity {

    /**
     * Read from the "clinicVisitRecord" extra in initWidget and used there right away; its ids are
     * used again later by the report and delete requests.
     */
    private ClinicVisitRecord record;
    private ListView lv_reports;
    private TextView tv_no_report;
    /**
     * Reports of this visit in the order shown; starts empty and is replaced as a whole by each
     * successful load.
     */
    private ArrayList<DocIndex> docIndexes = new ArrayList<>();

    @Override
    protected int getLayoutView() {
        return R.layout.activity_mrecord_details;
    }

    @Override
    public void initWidget() {
        record = (ClinicVisitRecord) getIntent().getSerializableExtra("clinicVisitRecord");
        TitleBarView title_bar = (TitleBarView) findViewById(R.id.title_bar);
        title_bar.setTitleText("就诊详情");
        title_bar.setBtnLeft(R.drawable.nav_back);
        title_bar.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // getRc maps the stored code to a VisitType; when it yields null the type text is left
        // empty.
        VisitType visitType = VisitType.getRc(record.getVisitType());
        setText(R.id.tv_detail_hospital, record.getHospitalName());
        setText(R.id.tv_detail_date, record.getStartDateTime() == null ? "" : DateUtils.getDate(record.getStartDateTime()));
        setText(R.id.tv_detail_type, visitType == null ? "" : visitType.getMsg());
        setText(R.id.tv_detail_dept, record.getVisitDept());
        setText(R.id.tv_detail_doctor, record.getDoctorName());
        setText(R.id.tv_detail_diagnosis, record.getDiagnosis());
        findViewById(R.id.tv_detail_vote).setVisibility(getIntent().getBooleanExtra("isVote", false) ? View.VISIBLE : View.GONE);

        View btn_delete = findViewById(R.id.btn_delete_visit);
        // Hidden only when the record's source value is 1. The null check comes first because
        // comparing a null boxed value with 1 would unbox it and throw. A null or any other value
        // keeps the button visible.
        btn_delete.setVisibility(record.getDataResoure() != null && record.getDataResoure() == 1 ? View.GONE : View.VISIBLE);
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(MRecordDetailsActivity.this).setMessage("确定删除此病历？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The request runs only after the user confirms; the cancel button
                                // just dismisses the dialog.
                                deleteByServer();
                            }
                        }).show();
            }
        });

        tv_no_report = (TextView) findViewById(R.id.tv_detail_no_report);
        lv_reports = (ListView) findViewById(R.id.lv_detail_reports);
        lv_reports.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openReports(position);
            }
        });
        // Started last, after tv_no_report and lv_reports are assigned, because the success
        // callback writes to both.
        getReportsByServer();
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    private void getReportsByServer() {
        HttpHelper.get(UrlWrapper.getRequestUrl(UrlWrapper.MR_DOC_SELECT_BY_VIST, new String[]{"hospitalNo", "visitId", "patientId"},
                new String[]{record.getHospitalNo(), record.getVisitId(), record.getPatientId()}), new BaseEntryResponse() {
            @Override
            public void success(BaseEntry baseEntry) {
                // The payload's "content" field holds the array; when it is missing, parseArray
                // gives null, which the next line turns into an empty list.
                List<DocIndex> list = JSON.parseArray(JSON.parseObject(baseEntry.getData()).getString("content"), DocIndex.class);
                docIndexes = list == null ? new ArrayList<DocIndex>() : new ArrayList<>(list);
                List<String> names = new ArrayList<>();
                for (DocIndex docIndex : docIndexes) {
                    // One label per report at the same index as in docIndexes, so the tapped row
                    // position is also the report's index; a blank name shows as "报告".
                    names.add(TextUtils.isEmpty(docIndex.getReportName()) ? "报告" : docIndex.getReportName());
                }
                lv_reports.setAdapter(new ArrayAdapter<>(MRecordDetailsActivity.this, android.R.layout.simple_list_item_1, names));
                // The "no report" text is visible exactly when the loaded list is empty.
                tv_no_report.setVisibility(docIndexes.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /** 5.0 and later show the reports in the React Native viewer, older ones in the native one. */
    private void openReports(int position) {
        // On API 21 and up nothing goes into the intent, so the list, its size, the start position
        // and the "RNModuleEnter" key ("reportScanDetail") must all be written before
        // startActivity.
        if (Build.VERSION.SDK_INT >= 21) {
            CacheUtils.saveCurrentVisitDetailRecordList(docIndexes);
            CacheUtils.saveCurrentVisitDetailDataCount(docIndexes.size());
            CacheUtils.saveCurrentVisitDetailPosition(position);
            SPUtils.put(MainApplication.getContext(), "RNModuleEnter", "reportScanDetail");
            startActivity(new Intent(this, MyReactNativeActivity.class));
        } else {
            Intent intent = new Intent(this, DiagnoseReportScanActivity.class);
            intent.putExtra("docIndexes", docIndexes);
            intent.putExtra("position", position);
            startActivity(intent);
        }
    }

    private void deleteByServer() {
        // Removes the visit with a GET request, identified by the current user's id and the
        // record's visit id.
        HttpHelper.get(UrlWrapper.getRequestUrl(UrlWrapper.DELETE_CLINIC_VISIT, new String[]{"userId", "visitId"},
                new String[]{MainApplication.getCurrentUserId(), record.getVisitId()}), new BaseEntryResponse() {
            @Override
            public void success(BaseEntry baseEntry) {
                // Set only on success; MrFragment reloads its list from page 1 when it receives
                // RESULT_OK for this screen.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }
}
