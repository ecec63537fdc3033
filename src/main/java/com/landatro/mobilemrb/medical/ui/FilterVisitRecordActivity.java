/*
 * Lets the user pick disease categories as checkable tags. The full list and any earlier selection
 * come from the intent; each category becomes a tag, and those already chosen are pre-checked.
 * Check and uncheck callbacks keep filterDiseaseList in step with the tags. The right title button
 * returns the selection in the order of diseaseList with result code 4144; the left one closes
 * without setting a result.
 */
package com.landatro.mobilemrb.medical.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.view.TagGroup;
import com.landatro.mobilemrb.common.view.TitleBarView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 就诊记录查询过滤界面
 * <p>
 * 通过各种条件过滤就诊记录（疾病类型等）
 */

public class FilterVisitRecordActivity extends BaseActivity {

    private TitleBarView titleBar;
    private ArrayList<String> diseaseList;  //查询分类列表
    private LinkedHashMap<String, Integer> diseaseIndexMap;   //查询分类索引
    private TagGroup tagGroup;  //标签列表
    private TextView blankView;     //空标签提示
    /**
     * Starts as the earlier selection from the intent and changes with each tag check or uncheck.
     */
    private ArrayList<String> filterDiseaseList;    //已选中的分类列表

    @Override
    protected int getLayoutView() {
        return R.layout.activity_filter_visitrecord;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses titleBar and tagGroup, so those views must already be bound; listeners come after,
        // so pre-checking tags here does not reach the tag listener.
        initData();
        initListeners();
    }

    @Override
    public void initWidget() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        tagGroup = (TagGroup) findViewById(R.id.tg_taggroup);
        blankView = (TextView) findViewById(R.id.tv_blank);
    }

    private void initData() {
        diseaseList = getIntent().getStringArrayListExtra("diseaseList");
        diseaseIndexMap = new LinkedHashMap<>();
        filterDiseaseList = getIntent().getStringArrayListExtra("filterDiseaseList");
        // A missing extra means nothing was selected before.
        if (filterDiseaseList == null) {
            filterDiseaseList = new ArrayList<>();
        }

        //遍历分类列表，设置显示界面及选中状态
        if (diseaseList != null && diseaseList.size() > 0) {
            for (int i = 0; i < diseaseList.size(); i++) {
                String key = diseaseList.get(i);
                // Tags are added in list order, so tag index i matches position i in diseaseList
                // and setTagViewChecked(i) targets the tag just added.
                tagGroup.addTag((CharSequence) key);
                if (filterDiseaseList != null && filterDiseaseList.contains(key)) {
                    tagGroup.setTagViewChecked(i);
                }
            }
        }


        titleBar.setTitleText("筛选");
        titleBar.setBtnLeft(R.drawable.nav_back);
        titleBar.setBtnRight(R.drawable.finish);
    }

    private void initListeners() {
        titleBar.getBtnLeft().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.getBtnRight().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                //按diseaseList中的顺序排序后返回
                if (filterDiseaseList != null && filterDiseaseList.size() > 0) {
                    ArrayList<String> filterDiseaseList_sort = sortDiseases(filterDiseaseList);
                    intent.putStringArrayListExtra("filterDiseaseList", filterDiseaseList_sort);
                }

                setResult(4144, intent);
                finish();
            }
        });

        tagGroup.setOnTagChangeListener(new TagGroup.OnTagChangeListener() {
            @Override
            public void onAppend(TagGroup tagGroup, String tag) {

            }

            @Override
            public void onDelete(TagGroup tagGroup, String tag) {

            }

            @Override
            public void onTagChecked(TagGroup tagGroup, String tag) {
                // The contains check keeps each category in the list only once.
                if (filterDiseaseList != null && !filterDiseaseList.contains(tag)) {
                    filterDiseaseList.add(tag);
                }

            }

            @Override
            public void onTagUnchecked(TagGroup tagGroup, String tag) {
                if (filterDiseaseList != null && filterDiseaseList.contains(tag)) {
                    filterDiseaseList.remove(tag);

                }

            }
        });

    }

    /**
     * Orders the selection by diseaseList and drops entries it lacks; for example, diseaseList [A,
     * B, C] and selection [C, A] give [A, C]. Returns null when either list is null.
     */
    private ArrayList<String> sortDiseases(ArrayList<String> sortDiseaseList) {
        ArrayList<String> filterDiseaseList_sort = null;
        if (sortDiseaseList != null && diseaseList != null) {
            filterDiseaseList_sort = new ArrayList<>();
            for (String name : diseaseList) {
                if (sortDiseaseList.contains(name)) {
                    filterDiseaseList_sort.add(name);
                }
            }
        }
        return filterDiseaseList_sort;
    }
}
