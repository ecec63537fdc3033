/*
 * Lets the user build a list of diagnosis names and hand it back to the screen that opened this
 * one. The starting list comes from the "resultList" extra and is copied into selectedTags and the
 * TagGroup. A background task reads the disease records from the local database to fill the
 * common-disease list and the parallel name and short-input lists that search scans. Tags are
 * added by tapping a common disease, a search hit, or the create row shown when a query matches
 * nothing, and deleting a tag removes it from selectedTags. The right title button returns
 * selectedTags with result code 4151, and the left one closes without result data.
 */
package com.landatro.mobilemrb.medical.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.db.DbService;
import com.landatro.mobilemrb.common.entry.Disease;
import com.landatro.mobilemrb.common.view.LoadingDialog;
import com.landatro.mobilemrb.common.view.TagGroup;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.member.adapter.SearchResultAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择诊断结果窗口，使用TagGroup显示已选诊断，并可通过SearchView搜索或创建诊断结果
 */
public class DiagnoseResultActivity extends BaseActivity implements View.OnClickListener{
    private TitleBarView titleBar;
    private TagGroup tagGroup;
    private TextView privateAllergyLabel, publicAllergyLabel, blankAllergyLabel;
    private ListView publicListView;
    private SearchResultAdapter resultAdapter;
    private LinearLayout contentLayout;
    private ListView searchListView;
    private ScrollView rootScrollView;
    private LoadingDialog loadingDialog;
    private SearchView searchView;
    /**
     * Disease names in database order, filled by DiseaseLoadTask; index i lines up with tagInputs
     * and diseases, and the search listener matches typed text against each name as a substring.
     */
    private ArrayList<String> tagNames = new ArrayList();
    /**
     * Short input string of each disease at the same index as tagNames; a query matching one is
     * mapped back to a name through the disease at that index.
     */
    private ArrayList<String> tagInputs = new ArrayList();// 简拼数据集合
    /**
     * Assigned on the worker thread by DiseaseLoadTask and null until that task has run.
     */
    private ArrayList<Disease> diseases;

    /**
     * Diagnoses currently chosen, kept in step with the TagGroup by addTag, the delete callback
     * and the search click, and returned to the caller as the result.
     */
    private ArrayList<String> selectedTags = new ArrayList<>();
    private ArrayList<String> searchResults;
    /**
     * Text of the synthetic row shown when a query has no hits; the search click compares the
     * tapped text with it to recognise that row, while createInput holds the raw query it would
     * create.
     */
    private String createTip;
    private String createInput;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_diagnose_result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData reads titleBar and the labels, so the view fields set in initWidget must
        // already be assigned; it also creates resultAdapter and starts the database load before
        // the listeners are bound.
        initData();
        initSearch();
        bindListeners();
    }

    @Override
    public void initWidget() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        tagGroup = (TagGroup) findViewById(R.id.allergic_taggroup_private);
        privateAllergyLabel = (TextView) findViewById(R.id.tv_allergy_private);
        publicAllergyLabel = (TextView) findViewById(R.id.tv_allergy_public);
        blankAllergyLabel = (TextView) findViewById(R.id.tv_blank_allergy);
        searchView = (SearchView) findViewById(R.id.search_view);

        searchListView = (ListView) findViewById(R.id.sv_list);
        publicListView = (ListView) findViewById(R.id.lv_taggroup_public);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        rootScrollView = (ScrollView) findViewById(R.id.sl_root_view);
    }

    private void initData() {
        ArrayList<String> resultList = getIntent().getStringArrayListExtra("resultList");
        titleBar.setTitleText("诊断结果");
        titleBar.setBtnLeft(R.drawable.nav_back);
        titleBar.setBtnRight(R.drawable.finish);
        blankAllergyLabel.setText("暂无诊断");
        privateAllergyLabel.setText("已选诊断");
        publicAllergyLabel.setText("高发疾病库");
        publicListView.setVisibility(View.VISIBLE);
        // With no incoming list the empty label shows and the group is hidden; otherwise each
        // entry is copied as it is into selectedTags and shown as a tag.
        if(resultList == null || resultList.size() == 0){
            blankAllergyLabel.setVisibility(View.VISIBLE);
            tagGroup.setVisibility(View.GONE);
        }else{
            blankAllergyLabel.setVisibility(View.GONE);
            selectedTags.addAll(resultList);
            for(String tag: selectedTags){
                tagGroup.addTag(tag);
            }
        }
        // The common-disease list starts empty and is filled in onPostExecute once the database
        // read finishes.
        resultAdapter = new SearchResultAdapter(context);
        publicListView.setAdapter(resultAdapter);
        new DiseaseLoadTask().execute();
    }

    /**
     * Reads the full disease list off the UI thread, then on the UI thread copies names and inputs
     * into tagNames and tagInputs and shows the names in the common list; the loading dialog is
     * created once and reused on later runs.
     */
    private class DiseaseLoadTask extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (loadingDialog == null) {
                loadingDialog = LoadingDialog.create(context, "");
            }
            loadingDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            // doInBackground always returns true; the lists are cleared first so another run
            // replaces their contents instead of appending to them.
            if (result) {
                //初始化数据时应该滤重，否者造成了recyclerView中显示数据成了倍增
                tagNames.clear();
                tagInputs.clear();
                for (int i = 0; i < diseases.size(); i++) {
                    String tagName = diseases.get(i).getDiseaseName();
                    String tagInput = diseases.get(i).getDiseaseInput();
                    tagNames.add(tagName);
                    tagInputs.add(tagInput);
                }
                resultAdapter.setData(tagNames);
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // The shared diseases field is written here on the worker thread and read later on the
            // UI thread by onPostExecute and the search listener.
            diseases = (ArrayList<Disease>) DbService.getInstance(context).getDiseaseList();
            return true;
        }
    }

    private void bindListeners() {
        titleBar.getBtnLeft().setOnClickListener(this);
        titleBar.getBtnRight().setOnClickListener(this);
        publicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // resultAdapter was given tagNames, so the item at the tapped position is a
                // disease name.
                String clickItem = (String) resultAdapter.getItem(position);
                addTag(clickItem);
            }
        });

        tagGroup.setOnTagChangeListener(new TagGroup.OnTagChangeListener() {
            @Override
            public void onAppend(TagGroup tagGroup, String tag) {

            }
            @Override
            public void onDelete(TagGroup tagGroup, String tag) {
                // When the last tag is removed the group is hidden and the empty label shown
                // again, the reverse of what addTag does for the first tag.
                selectedTags.remove(tag);
                if(selectedTags.size() == 0){
                    // Qualified with the outer class because the callback parameter of the same
                    // name shadows the field.
                    DiagnoseResultActivity.this.tagGroup.setVisibility(View.GONE);
                    blankAllergyLabel.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onTagChecked(TagGroup tagGroup, String tag) {

            }

            @Override
            public void onTagUnchecked(TagGroup tagGroup, String tag) {

            }
        });
    }

    /**
     * Adds a name only if it is not chosen yet; a size of 1 afterwards means the list was empty
     * before, so the group is shown and the empty label hidden.
     */
    private void addTag(String clickItem) {
        if(!selectedTags.contains(clickItem)){
            selectedTags.add(clickItem);
            tagGroup.addTag(clickItem);
            if(selectedTags.size() == 1){
                blankAllergyLabel.setVisibility(View.GONE);
                tagGroup.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_btn_left:
                // The keyboard is hidden before finishing in both branches.
                ToastUtils.hideSoftInputForced(searchView);
                finish();
                break;
            case R.id.title_btn_right:
                ToastUtils.hideSoftInputForced(searchView);
                Intent intent = new Intent();
                // Uses the same "resultList" key this screen reads on start, so the caller can
                // pass the list back in to reopen with the same selection.
                intent.putStringArrayListExtra("resultList", selectedTags);
                setResult(4151, intent);
                finish();
                break;
        }
    }

    /**
     * 初始化搜索效果
     */
    private void initSearch(){
        // A separate adapter for search hits, captured by both listeners below.
        final SearchResultAdapter searchListAdapter = new SearchResultAdapter(context);
        searchListView.setAdapter(searchListAdapter);

        setupSearchView(searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to SearchView; results are rebuilt on every
                // text change instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // A non-empty query swaps the main content for the search list; clearing the query
                // restores the main content.
                if(!TextUtils.isEmpty(newText)){
                    searchListView.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.INVISIBLE);
                    rootScrollView.setVisibility(View.INVISIBLE);

                    searchResults = new ArrayList<>();
                    searchResults.clear();
                    // Name match: a query of "炎" keeps every disease name containing that
                    // character.
                    for (String tagName : tagNames) {//按汉字搜索
                        if (tagName.contains(newText)) {
                            searchResults.add(tagName);
                        }
                    }
                    // Input match: for example "gm" matches any disease whose input contains "gm",
                    // and the name is taken from that disease through getNameByInput and added
                    // only when not null.
                    for (int i = 0; i < tagInputs.size(); i++) {//按简拼搜索
                        String tagInput = tagInputs.get(i);
                        if (tagInput.contains(newText)) {
                            Disease disease = diseases.get(i);
                            String tagName = disease.getNameByInput(tagInput);
                            if(tagName != null){
                                searchResults.add(tagName);
                            }
                        }
                    }
                    // With no hits the list holds one row; a query "abc" produces the row
                    // 没有包含"abc"的诊断结果，点击创建 and createInput keeps "abc", so tapping that row adds
                    // "abc" itself.
                    if(searchResults == null || searchResults.size() == 0){
                        createTip = "没有包含\"" + newText+ "\"的诊断结果，点击创建";
                        createInput = newText;
                        searchResults.add(createTip);
                    }
                    searchListAdapter.setData(searchResults);
                }else{
                    searchListView.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                    rootScrollView.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });

        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //搜索到的数据并入Tag集合中
                String tag = (String) searchListAdapter.getItem(position);
                // The duplicate check below uses the tags currently in the TagGroup rather than
                // selectedTags.
                String[] oldTags = tagGroup.getTags();
                List<String> oldTagList = new ArrayList<>();
                for(String oldTag: oldTags){
                    oldTagList.add(oldTag);
                }
                // For the create row the value checked and added is createInput, not the prompt
                // text.
                if(!oldTagList.contains(tag.equals(createTip) ? createInput : tag)){
                    if(tag.equals(createTip)){
                        tagGroup.addTag(createInput);
                        selectedTags.add(createInput);
                        // A child count of 1 is taken to mean this is the first tag, so the group
                        // is shown and the empty label hidden.
                        if (tagGroup.getChildCount() == 1) {
                            blankAllergyLabel.setVisibility(View.GONE);
                            tagGroup.setVisibility(View.VISIBLE);
                        }
                    }else{
                        tagGroup.addTag(tag);
                        selectedTags.add(tag);
                        if (tagGroup.getChildCount() == 1) {
                            blankAllergyLabel.setVisibility(View.GONE);
                            tagGroup.setVisibility(View.VISIBLE);
                        }
                    }

                }
                // After any tap, including one on an already chosen tag, the search list closes
                // and the main content returns; the query text is left as it is.
                searchListView.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                rootScrollView.setVisibility(View.VISIBLE);
            }
        });
    }


    private void setupSearchView(SearchView searchView) {
        // Keeps the search field expanded and hides the submit button, since submission is not
        // used.
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(false);
        // Reaches the SearchView's inner text field and magnifier icon by their library ids to
        // restyle them.
        SearchView.SearchAutoComplete textView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        ImageView imageView = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        imageView.setImageResource(R.drawable.search);
        textView.setTextColor(context.getResources().getColor(R.color.textcolor_light));
        textView.setTextSize(13);
        // The hint colour is set through an HTML font tag.
        searchView.setQueryHint(Html.fromHtml("<font color = #8da0ad>搜索或创建诊断结果</font>"));
    }
}
