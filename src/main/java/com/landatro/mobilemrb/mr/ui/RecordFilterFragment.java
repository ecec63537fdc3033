/*
 * Builds the part shared by the record filter panels: five groups of check boxes, each a
 * LinearLayout that fill rebuilds from a label list and from the labels checked in
 * filterCondition. Subclasses decide through withReportTypes whether the report-type group is
 * shown, and through cacheKey which shared preference keeps the diagnosis list. The diagnosis
 * group is drawn from that kept list at once, then redrawn from the server answer when a network
 * is present. collect reads the checked labels back into a new FilterCondition, and
 * clearFilterCondition unchecks every box. The ok button only asks MainActivity to close its
 * drawer.
 */
package com.landatro.mobilemrb.mr.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseFragment;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.launcher.ui.MainActivity;
import com.landatro.mobilemrb.mr.vo.FilterCondition;
import com.landatro.mobilemrb.utils.DateUtils;
import com.zhuxing.frame.utils.NetUtils;
import com.zhuxing.frame.utils.SPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What the two record filters of the right drawer share: check boxes for the source, visit type,
 * visit year (this year and the four before, then 更早) and the member's diagnoses (from the
 * server, kept under cacheKey() for offline use). addFilterCondition collects the checked labels
 * into a FilterCondition, which MainActivity posts when the drawer closes.
 */
abstract class RecordFilterFragment extends BaseFragment {

    /**
     * The labels themselves are what collect stores, so renaming a label changes the value placed
     * in FilterCondition.
     */
    private static final String[] MEDICAL_TYPES = {"院方", "其他"};
    private static final String[] VISIT_TYPES = {"门诊", "住院", "急诊", "体检"};
    private static final String[] REPORT_TYPES = {"检验", "检查", "病理", "处方", "病历", "体检", "其他"};

    private LinearLayout ll_medical_types;
    private LinearLayout ll_visit_types;
    private LinearLayout ll_report_types;
    private LinearLayout ll_visit_dates;
    private LinearLayout ll_diseases;
    /**
     * Holds the choices between collect calls and seeds the check state whenever boxes are
     * rebuilt. Its lists are null until collect sets them, and fill treats null as nothing
     * checked.
     */
    private FilterCondition filterCondition = new FilterCondition();

    /** Whether the report types are offered (only the category view filters by them). */
    abstract boolean withReportTypes();

    /** The preference that keeps the last diagnosis list. */
    abstract String cacheKey();

    @Override
    public View creatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mrecord_filter, container, false);
    }

    @Override
    public void initWidget(View view) {
        ll_medical_types = (LinearLayout) view.findViewById(R.id.ll_filter_medical_types);
        ll_visit_types = (LinearLayout) view.findViewById(R.id.ll_filter_visit_types);
        ll_report_types = (LinearLayout) view.findViewById(R.id.ll_filter_report_types);
        ll_visit_dates = (LinearLayout) view.findViewById(R.id.ll_filter_visit_dates);
        ll_diseases = (LinearLayout) view.findViewById(R.id.ll_filter_diseases);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Each group is rebuilt from the condition last collected, so choices survive when the
        // fragment's view is created again.
        fill(ll_medical_types, java.util.Arrays.asList(MEDICAL_TYPES), filterCondition.getMedicalTypes());
        fill(ll_visit_types, java.util.Arrays.asList(VISIT_TYPES), filterCondition.getVisitTypes());
        // The report-type boxes are filled even when their section is hidden; collect then ignores
        // them.
        view(R.id.ll_filter_report_section).setVisibility(withReportTypes() ? View.VISIBLE : View.GONE);
        fill(ll_report_types, java.util.Arrays.asList(REPORT_TYPES), filterCondition.getReportType());
        List<String> years = new ArrayList<>();
        // With the current year Y, the labels are Y, Y-1, Y-2, Y-3, Y-4 and then 更早, six boxes in
        // all.
        int year = Integer.valueOf(DateUtils.getYear(new Date()));
        for (int i = 0; i < 5; i++) {
            years.add(String.valueOf(year - i));
        }
        years.add("更早");
        fill(ll_visit_dates, years, filterCondition.getVisitDates());
        // Shows the kept diagnosis list and may start a request; see getDiseaseListByServer.
        getDiseaseListByServer();
    }

    private View view(int id) {
        // Looks the id up in rootView, so this works only once the fragment's view exists.
        return rootView.findViewById(id);
    }

    @Override
    public void setListener() {
        view(R.id.btn_filter_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only unchecks the boxes and empties the condition; the drawer stays open.
                clearFilterCondition();
            }
        });
        view(R.id.btn_filter_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No collect call is made here. Reading the boxes is left to whoever handles the
                // drawer closing.
                MainActivity.closeDrawerLayout();
            }
        });
    }

    /**
     * Replaces every box in the layout. A label is checked only when the checked list is non-null
     * and contains it by equals, and a label listed twice gives two boxes.
     */
    private void fill(LinearLayout layout, List<String> labels, List<String> checked) {
        if (layout == null) {
            return;
        }
        // Removing the old boxes first keeps repeated calls, such as the cached list followed by
        // the server list, from stacking boxes.
        layout.removeAllViews();
        for (String label : labels) {
            CheckBox box = new CheckBox(context);
            box.setText(label);
            box.setChecked(checked != null && checked.contains(label));
            layout.addView(box);
        }
    }

    /**
     * Casts every child to CheckBox, which holds because fill adds nothing else. A null layout
     * yields an empty list.
     */
    private static ArrayList<String> checked(LinearLayout layout) {
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; layout != null && i < layout.getChildCount(); i++) {
            CheckBox box = (CheckBox) layout.getChildAt(i);
            if (box.isChecked()) {
                labels.add(box.getText().toString());
            }
        }
        return labels;
    }

    /** Takes the checked boxes into the filter condition (kept while no view exists). */
    void collect() {
        // Without a view there are no boxes to read, so the condition collected earlier is kept
        // unchanged.
        if (rootView == null) {
            return;
        }
        // A fresh object is built instead of editing the old one, so a condition already returned
        // by getFilterCondition is not altered afterwards.
        filterCondition = new FilterCondition();
        filterCondition.setMedicalTypes(checked(ll_medical_types));
        filterCondition.setVisitTypes(checked(ll_visit_types));
        // When the report section is not offered, the report list is set empty rather than read
        // from the hidden boxes.
        filterCondition.setReportType(withReportTypes() ? checked(ll_report_types) : new ArrayList<String>());
        filterCondition.setVisitDates(checked(ll_visit_dates));
        filterCondition.setDiseases(checked(ll_diseases));
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    /** Unchecks everything: the next condition is empty. */
    public void clearFilterCondition() {
        // The new condition has null lists until the next collect, which fill reads as nothing
        // checked.
        filterCondition = new FilterCondition();
        for (LinearLayout layout : new LinearLayout[]{ll_medical_types, ll_visit_types, ll_report_types, ll_visit_dates, ll_diseases}) {
            for (int i = 0; layout != null && i < layout.getChildCount(); i++) {
                ((CheckBox) layout.getChildAt(i)).setChecked(false);
            }
        }
    }

    /** The current member's diagnoses; offline (or before the answer) the last list kept. */
    public void getDiseaseListByServer() {
        // Needs the fragment to have a context; without one, neither the cached list nor the
        // server list is shown.
        if (context == null) {
            return;
        }
        // Shows the kept list, or "[]" when none is stored, at once. The group is therefore filled
        // while offline or while waiting for the answer.
        showDiseases((String) SPUtils.get(context, cacheKey(), "[]"));
        // An empty network type is treated as offline; the kept list then stays on screen and no
        // request is sent.
        if (TextUtils.isEmpty(NetUtils.GetNetworkType(context))) {
            return;
        }
        HttpHelper.get(UrlWrapper.getRequestUrl(UrlWrapper.DIAGNOSE_SORTLIST, new String[]{"userId", "pid"},
                new String[]{MainApplication.getCurrentUserId(), MainApplication.getCurrentPid()}), new BaseEntryResponse() {
            @Override
            public void success(BaseEntry baseEntry) {
                // An empty answer is stored as "[]", so the kept value always parses as a JSON
                // array on the next call.
                String data = TextUtils.isEmpty(baseEntry.getData()) ? "[]" : baseEntry.getData();
                // Uses the application context, so storing does not depend on the fragment still
                // being attached when the answer comes.
                SPUtils.put(MainApplication.getContext(), cacheKey(), data);
                showDiseases(data);
            }
        });
    }

    private void showDiseases(String json) {
        // Skips drawing when the widgets have not been bound yet.
        if (ll_diseases != null) {
            // Check marks come from the last collected condition. A diagnosis stays checked after
            // the redraw only if the new list still contains the same label.
            fill(ll_diseases, JSON.parseArray(json, String.class), filterCondition.getDiseases());
        }
    }
}
