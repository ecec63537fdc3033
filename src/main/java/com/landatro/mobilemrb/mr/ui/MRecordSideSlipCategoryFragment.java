/*
 * Builds one JSON query from the fragment arguments (the chosen report type or class plus the
 * category list's filter choices), posts it once, and shows the returned date groups, all
 * expanded, in an expandable list. putCodes and the year rule in initData turn filter labels into
 * server codes. The body is kept in requestJson and, after a successful load, cached through
 * CacheUtils together with the count from the arguments. A child tap flattens every group into one
 * list and opens the viewer at the matching index.
 */
package com.landatro.mobilemrb.mr.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.base.BaseFragment;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.mr.adapter.SideslipCategoryAdapter;
import com.landatro.mobilemrb.mr.vo.DocIndexGroupByDate;
import com.landatro.mobilemrb.rn.MyReactNativeActivity;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.DateUtils;
import com.zhuxing.frame.utils.SPUtils;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The right drawer of the records by category: the reports of one report type (or of one of its
 * classes) by visit date (the first page of them), under the category list's filters. A report opens the report viewer.
 */
public class MRecordSideSlipCategoryFragment extends BaseFragment {

    /**
     * Visit type labels in code order: a label's index is its code, so "住院" is sent as "1".
     */
    private static final List<String> VISIT_TYPES = Arrays.asList("门诊", "住院", "体检", "急诊");
    /**
     * Report type labels by code; the null at index 3 keeps "病理" to "体检" at codes 4 to 7, and
     * since no label text matches it, code 3 is never sent.
     */
    private static final List<String> REPORT_TYPES = Arrays.asList("其他", "检验", "检查", null, "病理", "处方", "病历", "体检");

    private TextView tv_title;
    private TextView tv_blank;
    private ExpandableListView elv_reports;
    private SideslipCategoryAdapter adapter;
    /**
     * Date groups of the last response; null until it arrives, and read by the child click to
     * rebuild the flat list.
     */
    private ArrayList<DocIndexGroupByDate> groups;
    /**
     * The request body; kept after sending so it can be cached on success.
     */
    private JSONObject requestJson;

    public static MRecordSideSlipCategoryFragment newInstance() {
        return new MRecordSideSlipCategoryFragment();
    }

    @Override
    public View creatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mrecord_sideslip, container, false);
    }

    @Override
    public void initWidget(View view) {
        tv_title = (TextView) view.findViewById(R.id.tv_sideslip_title);
        tv_blank = (TextView) view.findViewById(R.id.tv_sideslip_blank);
        elv_reports = (ExpandableListView) view.findViewById(R.id.elv_sideslip);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String reportClass = args.getString("reportClass");
        // The title is the report class when one is given, otherwise the report type's name.
        tv_title.setText(TextUtils.isEmpty(reportClass) ? args.getString("reportTypeName") : reportClass);
        adapter = new SideslipCategoryAdapter(context);
        // No expand arrow is drawn, since groups stay expanded (setListener swallows group
        // clicks).
        elv_reports.setGroupIndicator(null);
        elv_reports.setAdapter(adapter);

        requestJson = new JSONObject();
        requestJson.put("userId", MainApplication.getCurrentUserId());
        requestJson.put("pid", MainApplication.getCurrentPid());
        requestJson.put("reportType", args.getString("reportType"));
        requestJson.put("reportClass", reportClass);
        // Source labels: "院方" becomes code 1, and any other label, including "" at index 0,
        // becomes 2, so this array holds only 1s and 2s.
        putCodes("dataResoures", args.getStringArrayList("filter_medicalTypes"), Arrays.asList("", "院方"), 2);
        putCodes("visitTypes", args.getStringArrayList("filter_visitTypes"), VISIT_TYPES, -1);
        putCodes("reportTypes", args.getStringArrayList("filter_reportTypes"), REPORT_TYPES, -1);
        // Years are sent as objects. "更早" goes with isCurrentYear 1 and the year five before the
        // current one; any other label goes as its own text with isCurrentYear 0. For example, a
        // year label plus "更早" give two objects, and only the second is flagged 1.
        ArrayList<String> visitDates = args.getStringArrayList("filter_visitDates");
        if (visitDates != null && visitDates.size() > 0) {
            JSONArray years = new JSONArray();
            int thisYear = Integer.valueOf(DateUtils.getYear(new Date()));
            for (String s : visitDates) {
                JSONObject year = new JSONObject();
                year.put("isCurrentYear", "更早".equals(s) ? 1 : 0);
                year.put("year", "更早".equals(s) ? String.valueOf(thisYear - 5) : s);
                years.add(year);
            }
            requestJson.put("yearCondition", years);
        }
        ArrayList<String> diseases = args.getStringArrayList("filter_diseases");
        // Diseases are sent as the chosen labels themselves, and only when at least one is chosen.
        if (diseases != null && diseases.size() > 0) {
            requestJson.put("diseases", diseases);
        }
        getReportsByServer(reportClass, args.getInt("reportClassCount"));
    }

    /**
     * Puts the codes of the chosen labels, as the category list sends them: a label's index in
     * codes (as text), or, with otherCode >= 0, that number for every label not found.
     */
    private void putCodes(String key, ArrayList<String> labels, List<String> codes, int otherCode) {
        // A null or empty choice list puts nothing, so the key is absent rather than an empty
        // array.
        if (labels != null && labels.size() > 0) {
            JSONArray array = new JSONArray();
            for (String s : labels) {
                int code = codes.indexOf(s);
                // Two modes. With otherCode set, codes are numbers, and index 0 also counts as not
                // found. Without it, indexes are sent as text and unknown labels are dropped; for
                // example, visit labels "急诊" and "x" give ["3"].
                if (otherCode >= 0) {
                    array.add(code > 0 ? code : otherCode);
                } else if (code >= 0) {
                    array.add(String.valueOf(code));
                }
            }
            requestJson.put(key, array);
        }
    }

    private void getReportsByServer(final String reportClass, final int reportClassCount) {
        StringEntity entity = new StringEntity(requestJson.toString(), Constant.URIEncoding);
        // Without a class the query goes to the report-tag endpoint, with one to the
        // by-report-type endpoint; the body is the same.
        HttpHelper.post(context, UrlWrapper.getRequestUrl(TextUtils.isEmpty(reportClass)
                        ? UrlWrapper.MR_LISTMODE_REPORTTAG : UrlWrapper.MR_SELECT_BY_REPORTTYPE, new String[0], new String[0]),
                entity, ContentType.APPLICATION_JSON.getMimeType(), new BaseEntryResponse() {
                    @Override
                    public void success(BaseEntry baseEntry) {
                        // The data's "content" array parses into date groups; a missing array
                        // gives null, which the empty flag covers.
                        groups = (ArrayList<DocIndexGroupByDate>) JSON.parseArray(JSON.parseObject(baseEntry.getData()).getString("content"), DocIndexGroupByDate.class);
                        boolean empty = groups == null || groups.isEmpty();
                        tv_blank.setVisibility(empty ? View.VISIBLE : View.GONE);
                        // A null class is passed to the adapter as an empty string.
                        adapter.setData(groups, reportClass == null ? "" : reportClass);
                        // Expands every group; the empty check also keeps the loop from touching a
                        // null groups.
                        for (int i = 0; !empty && i < groups.size(); i++) {
                            elv_reports.expandGroup(i);
                        }
                        // Cached only after a successful load: the body as text and the count
                        // taken from the arguments.
                        CacheUtils.saveCurrentVisitSlideNetParams(requestJson.toString());
                        CacheUtils.saveCurrentVisitSlideDataCount(reportClassCount);
                    }
                });
    }

    @Override
    public void setListener() {
        elv_reports.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the click, so groups cannot be collapsed.
                return true;
            }
        });
        elv_reports.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                ArrayList<DocIndex> docIndexes = new ArrayList<>();
                int position = 0;
                // Flattens all groups in order; position is the number of children before the
                // tapped group plus childPosition. With groups of 3 and 2 reports, child 1 of
                // group 1 gives 3 + 1 = 4.
                for (int g = 0; g < groups.size(); g++) {
                    if (g == groupPosition) {
                        position = docIndexes.size() + childPosition;
                    }
                    docIndexes.addAll(groups.get(g).getDocIndexeList());
                }
                openReports(docIndexes, position);
                return true;
            }
        });
    }

    /** 5.0 and later show the reports in the React Native viewer, older ones in the native one. */
    private void openReports(ArrayList<DocIndex> docIndexes, int position) {
        // On API 21 and up nothing goes into the intent: the flat list and position are cached and
        // "RNModuleEnter" is set to "reportScanSlide" before the React Native screen starts. Older
        // versions get both as extras.
        if (Build.VERSION.SDK_INT >= 21) {
            CacheUtils.saveCurrentVisitSlideRecordList(docIndexes);
            CacheUtils.saveCurrentVisitSlidePosition(position);
            SPUtils.put(MainApplication.getContext(), "RNModuleEnter", "reportScanSlide");
            startActivity(new Intent(context, MyReactNativeActivity.class));
        } else {
            Intent intent = new Intent(context, DiagnoseReportScanActivity.class);
            intent.putExtra("docIndexes", docIndexes);
            intent.putExtra("position", position);
            startActivity(intent);
        }
    }
}
