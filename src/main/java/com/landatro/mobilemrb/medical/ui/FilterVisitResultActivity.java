/*
 * Filter screen with three tag groups: visit type, document type and hospital. The first two get
 * fixed labels, and hospital tags come from the intent's hospitalList. A single
 * VisitResultTagListener serves all three groups and tells them apart by the string stored as each
 * group's view tag, updating the matching result list. The right title button returns all three
 * lists with RESULT_OK; the left one closes without a result.
 */
package com.landatro.mobilemrb.medical.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.view.TagGroup;
import com.landatro.mobilemrb.common.view.TitleBarView;

import java.util.ArrayList;

/**
 * 就诊结果查询过滤界面
 * <p>
 * 通过各种条件过滤就诊记录（就诊类型、文档类型、就诊医院）
 */

public class FilterVisitResultActivity extends BaseActivity implements View.OnClickListener {

    private TitleBarView titleBar;
    private TagGroup visitTypeGroup;
    private TagGroup docTypeGroup;
    private TagGroup visitHospitalGroup;
    private TextView tvBlankVisitType;
    private TextView tvBlankDocType;
    private TextView tvBlankVisitHospital;
    /**
     * Each result list starts empty and holds checked labels in the order they were checked, with
     * no duplicates.
     */
    private ArrayList<String> visitHospitalResult = new ArrayList<>();
    private ArrayList<String> docTypeResult = new ArrayList<>();
    private ArrayList<String> visitTypeResult = new ArrayList<>();
    private ArrayList<String> hospitalList;
    private VisitResultTagListener tagListener;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_filter_visitresult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initData();
        initListeners();
    }

    @Override
    public void initWidget() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        tvBlankVisitType = (TextView) findViewById(R.id.tv_blank_visit_type);
        tvBlankDocType = (TextView) findViewById(R.id.tv_blank_doc_type);
        tvBlankVisitHospital = (TextView) findViewById(R.id.tv_blank_visit_hospital);

        visitTypeGroup = (TagGroup) findViewById(R.id.tg_visit_type);
        docTypeGroup = (TagGroup) findViewById(R.id.tg_doc_type);
        visitHospitalGroup = (TagGroup) findViewById(R.id.tg_visit_hospital);
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        // When this extra is absent, no hospital tags are added.
        hospitalList = bundle.getStringArrayList("hospitalList");

        initTitleBar();
        initTagGroups();
    }


    private void initListeners() {
        titleBar.getBtnLeft().setOnClickListener(this);
        titleBar.getBtnRight().setOnClickListener(this);

        // One listener instance is shared by all three groups.
        if (tagListener == null) {
            tagListener = new VisitResultTagListener();
        }
        //设置标签
        visitTypeGroup.setTag("tg_visit_type");
        docTypeGroup.setTag("tg_doc_type");
        visitHospitalGroup.setTag("tg_visit_hospital");

        visitTypeGroup.setOnTagChangeListener(tagListener);
        docTypeGroup.setOnTagChangeListener(tagListener);
        visitHospitalGroup.setOnTagChangeListener(tagListener);
    }

    @Override
    public void onClick(View v) {
        // Only the two title bar buttons are registered with this listener.
        switch (v.getId()) {
            case R.id.title_btn_left:
                finish();

                break;

            case R.id.title_btn_right:
                Intent intent = new Intent();
                // All three lists are always returned, even when empty.
                intent.putStringArrayListExtra("visitTypeResult", visitTypeResult);
                intent.putStringArrayListExtra("docTypeResult", docTypeResult);
                intent.putStringArrayListExtra("visitHospitalResult", visitHospitalResult);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
    }

    private void initTagGroups() {
        //设置标签组


        visitTypeGroup.addTag((CharSequence) "住院");
        // Labels are fixed here, so checked values come straight from these strings.
        visitTypeGroup.addTag((CharSequence) "门诊");
        visitTypeGroup.addTag((CharSequence) "急诊");

        docTypeGroup.addTag((CharSequence) "处方");
        docTypeGroup.addTag((CharSequence) "检查");
        docTypeGroup.addTag((CharSequence) "病历");
        docTypeGroup.addTag((CharSequence) "检验");
        docTypeGroup.addTag((CharSequence) "病理");




        // Hospitals are added in the order given by the intent.
        if (hospitalList != null && hospitalList.size() > 0) {
            for (String s : hospitalList)
                visitHospitalGroup.addTag((CharSequence) s);
        }
    }

    /**
     * Routes each check or uncheck to the result list of the group that raised it.
     */
    class VisitResultTagListener implements TagGroup.OnTagChangeListener {
        @Override
        public void onAppend(TagGroup tagGroup, String tag) {

        }

        @Override
        public void onDelete(TagGroup tagGroup, String tag) {

        }

        @Override
        public void onTagChecked(TagGroup tagGroup, String tag) {
            // The group's view tag, set in initListeners, selects the list to update.
            String tagString = (String) tagGroup.getTag();
            switch (tagString) {
                case "tg_visit_type":
                    if (!visitTypeResult.contains(tag))
                        visitTypeResult.add(tag);
                    break;
                case "tg_doc_type":
                    if (!docTypeResult.contains(tag))
                        docTypeResult.add(tag);
                    break;
                case "tg_visit_hospital":
                    if (!visitHospitalResult.contains(tag))
                        visitHospitalResult.add(tag);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onTagUnchecked(TagGroup tagGroup, String tag)

        {
            String tagString = (String) tagGroup.getTag();
            switch (tagString) {
                case "tg_visit_type":
                    // The tag is a String, so remove deletes by value rather than by index.
                    if (visitTypeResult.contains(tag)) {
                        visitTypeResult.remove(tag);
                    }
                    break;
                case "tg_doc_type":
                    if (docTypeResult.contains(tag)) {
                        docTypeResult.remove(tag);
                    }
                    break;
                case "tg_visit_hospital":
                    if (visitHospitalResult.contains(tag)) {
                        visitHospitalResult.remove(tag);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called from initData before the tag groups are filled.
     */
    private void initTitleBar() {
        titleBar.setTitleText("筛选");
        titleBar.setBtnLeft(R.drawable.nav_back);
        titleBar.setBtnRight(R.drawable.finish);
    }
}
