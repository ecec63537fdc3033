/*
 * Pages through the scanned images of the physical examination record passed in the extra
 * "clinicVisitRecord". initWidget first attaches a PhysicalScanAdapter to a ViewPager. It then
 * requests the image list using the record's hospitalNo, visitId and patientId. The answer is a
 * list of wrappers whose image lists are joined into one list for the adapter. The field count is
 * shared between that callback and the page listener, which shows the current position in the
 * title.
 */
package com.landatro.mobilemrb.mr.ui;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.entry.ClinicVisitRecord;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.mr.adapter.PhysicalScanAdapter;
import com.landatro.mobilemrb.mr.vo.PhysicalImageInfo;
import com.landatro.mobilemrb.mr.vo.PhysicalImageInfoWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The scanned pages of a physical examination report ("clinicVisitRecord"), swiped through.
 */
public class PhysicalExaminationScanActivity extends BaseActivity {

    /**
     * Kept as a field because the page listener and the response callback both retitle it after
     * initWidget returns.
     */
    private TitleBarView title_bar;
    /**
     * Holds the number of images in the last answer and stays 0 until that answer is handled. It
     * is the divisor shown in the page title.
     */
    private int count;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_physical_scan;
    }

    @Override
    public void initWidget() {
        ClinicVisitRecord record = (ClinicVisitRecord) getIntent().getSerializableExtra("clinicVisitRecord");
        title_bar = (TitleBarView) findViewById(R.id.title_bar);
        title_bar.setTitleText("体检报告");
        title_bar.setBtnLeft(R.drawable.nav_back);
        title_bar.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final ViewPager vp_scan = (ViewPager) findViewById(R.id.vp_physical_scan);
        final PhysicalScanAdapter adapter = new PhysicalScanAdapter(this);
        vp_scan.setAdapter(adapter);
        // position is zero-based, so the second page (position 1) of 5 images shows "（2/5）".
        vp_scan.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                title_bar.setTitleText("体检报告（" + (position + 1) + "/" + count + "）");
            }
        });
        HttpHelper.get(UrlWrapper.getRequestUrl(UrlWrapper.PHYSICAL_DOCROWKEY, new String[]{"hospitalNo", "visitId", "patientId"},
                new String[]{record.getHospitalNo(), record.getVisitId(), record.getPatientId()}), new BaseEntryResponse() {
            @Override
            public void success(BaseEntry baseEntry) {
                List<PhysicalImageInfoWrapper> reports = JSON.parseArray(baseEntry.getData(), PhysicalImageInfoWrapper.class);
                List<PhysicalImageInfo> images = new ArrayList<>();
                // hospitalNo and resourceFlag end up as the values of the last wrapper in the
                // list. Images from all wrappers are handed to the adapter with that one pair.
                String hospitalNo = null;
                String resourceFlag = null;
                for (int i = 0; reports != null && i < reports.size(); i++) {
                    hospitalNo = reports.get(i).getHospitalNo();
                    resourceFlag = reports.get(i).getResourceFlag();
                    // A wrapper without a docrowkey list adds no images, but it still sets
                    // hospitalNo and resourceFlag in the loop above.
                    if (reports.get(i).getDocrowkeyList() != null) {
                        images.addAll(reports.get(i).getDocrowkeyList());
                    }
                }
                // Set before the adapter gets its data, so later page changes show the new total.
                count = images.size();
                adapter.setData(hospitalNo, resourceFlag, images);
                // The title for page one is set here directly. When the joined list is empty, the
                // title says there is no report instead of showing a count.
                title_bar.setTitleText(count > 0 ? "体检报告（1/" + count + "）" : "暂无体检报告");
            }
        });
    }
}
