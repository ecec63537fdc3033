/*
 * Builds a pager of report fragments from a list of DocIndex, taken from the intent or fetched
 * from a server depending on enterflag. Every path ends in showReports, which replaces docIndexes,
 * creates one fragment per report with its DocIndex as argument, and sets up the pager and title.
 * showTitle then keeps the title, page count and right-hand button in step, on first show and on
 * each page change; the button opens DcmImageShowActivity for the report on screen.
 */
package com.landatro.mobilemrb.mr.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.entry.ClinicVisitRecord;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.mr.adapter.ViewPagerWithStateFragmentAdpter;
import com.landatro.mobilemrb.mr.dcmScan.DcmImageShowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The report viewer: one page per report, swiped through. A report with a stored document is
 * shown as its page images (DocumentShowFragment), one without as the hospital's HTML report
 * (DocumentWebPageFragmentForString); a report with scan images offers them ("影像").
 * Opened with "docIndexes" (and "position"), with enterflag 2 and a visit's clinicVisitRecord and
 * reportType (the reports of that type of the visit), or with enterflag 3 and a message's msgId.
 */
public class DiagnoseReportScanActivity extends BaseActivity {

    private TitleBarView title_bar;
    private ViewPager vp_reports;
    /**
     * The reports in page order; its indexes match the pager's, which showTitle and the right-text
     * listener rely on.
     */
    private ArrayList<DocIndex> docIndexes;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_diagnose_report_scan;
    }

    @Override
    public void initWidget() {
        title_bar = (TitleBarView) findViewById(R.id.title_bar);
        vp_reports = (ViewPager) findViewById(R.id.vp_reports);
        title_bar.setBtnLeft(R.drawable.nav_back);
        title_bar.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title_bar.setTextRightOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DiagnoseReportScanActivity.this, DcmImageShowActivity.class);
                // Passes the report of the page on screen; the button is visible only when that
                // report has a non-empty getImageAccNo, as set in showTitle.
                intent.putExtra("docIndex", docIndexes.get(vp_reports.getCurrentItem()));
                startActivity(intent);
            }
        });
        // Each swipe rewrites the title and button for the new page.
        vp_reports.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle(position);
            }
        });

        Bundle extras = getIntent().getExtras();
        // 0, or any value other than 2 and 3, reads the list straight from the extras.
        int enterflag = extras.getInt("enterflag", 0);
        if (enterflag == 2) {
            ClinicVisitRecord record = (ClinicVisitRecord) extras.getSerializable("clinicVisitRecord");
            // The visit's hospital number, visit id and patient id plus the chosen reportType form
            // the query; this answer is paged.
            getDocIndexesByServer(UrlWrapper.getRequestUrl(UrlWrapper.MR_DOC_SELECT_BY_VIST,
                    new String[]{"hospitalNo", "visitId", "patientId", "reportType"},
                    new String[]{record.getHospitalNo(), record.getVisitId(), record.getPatientId(), extras.getString("reportType")}), true);
        } else if (enterflag == 3) {
            // The message answer is a plain array, so paged is false.
            getDocIndexesByServer(UrlWrapper.getRequestUrl(UrlWrapper.MESSAGE_GET_MULT_REPORT,
                    new String[]{"msgId"}, new String[]{extras.getString("msgId")}), false);
        } else {
            showReports((ArrayList<DocIndex>) extras.getSerializable("docIndexes"), extras.getInt("position", 0));
        }
    }

    /** The reports a server answers: an array, or with paged a page whose content they are. */
    private void getDocIndexesByServer(String url, final boolean paged) {
        HttpHelper.get(url, new BaseEntryResponse() {
            @Override
            public void success(BaseEntry baseEntry) {
                // Example: a paged answer {content: [...]} yields its content array; an unpaged
                // answer is parsed as the array itself.
                String data = paged ? JSON.parseObject(baseEntry.getData()).getString("content") : baseEntry.getData();
                List<DocIndex> list = JSON.parseArray(data, DocIndex.class);
                // A null parse becomes an empty list, so showReports still runs and shows the
                // no-report title; the result is copied into an ArrayList because showReports
                // takes that type.
                showReports(list == null ? new ArrayList<DocIndex>() : new ArrayList<>(list), 0);
            }
        });
    }

    private void showReports(ArrayList<DocIndex> docIndexes, int position) {
        this.docIndexes = docIndexes == null ? new ArrayList<DocIndex>() : docIndexes;
        ArrayList<Fragment> fragments = new ArrayList<>();
        for (DocIndex docIndex : this.docIndexes) {
            // An empty document row key picks the HTML fragment; any other value picks the image
            // fragment.
            Fragment fragment = TextUtils.isEmpty(docIndex.getDocRowkey())
                    ? new DocumentWebPageFragmentForString() : new DocumentShowFragment();
            Bundle args = new Bundle();
            args.putSerializable("docIndex", docIndex);
            fragment.setArguments(args);
            fragments.add(fragment);
        }
        // The page count is fragments.size(), so pages and docIndexes stay aligned.
        vp_reports.setAdapter(new ViewPagerWithStateFragmentAdpter(getSupportFragmentManager(), fragments, fragments.size(), new Handler()));
        // With no reports, setCurrentItem and showTitle are skipped, since showTitle would index
        // an empty list.
        if (this.docIndexes.isEmpty()) {
            title_bar.setTitleText("暂无报告");
            return;
        }
        // false jumps without animation; showTitle is called directly because selecting the page
        // already shown, such as 0, may not trigger onPageSelected.
        vp_reports.setCurrentItem(position, false);
        showTitle(position);
    }

    private void showTitle(int position) {
        DocIndex docIndex = docIndexes.get(position);
        // A report without a name falls back to a fixed label.
        String name = TextUtils.isEmpty(docIndex.getReportName()) ? "报告" : docIndex.getReportName();
        // Example: the second of three reports named X shows X（2/3）; a single report shows its
        // name alone.
        title_bar.setTitleText(docIndexes.size() > 1 ? name + "（" + (position + 1) + "/" + docIndexes.size() + "）" : name);
        // Text and visibility both follow getImageAccNo, so the right button appears only for
        // reports that have one.
        title_bar.setRightText(TextUtils.isEmpty(docIndex.getImageAccNo()) ? "" : "影像");
        title_bar.getRightText().setVisibility(TextUtils.isEmpty(docIndex.getImageAccNo()) ? View.GONE : View.VISIBLE);
    }
}
