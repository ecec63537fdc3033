/*
 * Shows and edits a patient's allergy history as two linked tag groups: a public group built from
 * the local allergen dictionary, which is synced when its table is empty, and a private group
 * holding the patient's own allergens. Checking a public tag appends the same name to the private
 * group, while unchecking it or deleting the private tag removes it from both. A search box
 * matches dictionary names and input codes, or offers to create a tag from the raw query.
 * relationByName holds the relations present on open, and removedRelations collects those dropped
 * since then; buildTagsJson turns the difference into add and delete entries. On confirm, the tag
 * names either go straight back to the caller, or are posted to the server and the returned
 * relations replace the patient's list.
 */
package com.landatro.mobilemrb.member.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.db.DbService;
import com.landatro.mobilemrb.common.entry.Dict;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.enums.DictType;
import com.landatro.mobilemrb.common.enums.OperateType;
import com.landatro.mobilemrb.common.utils.AttentionCache;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.utils.DictUtil;
import com.landatro.mobilemrb.common.utils.PrefKeys;
import com.landatro.mobilemrb.common.view.EditTextForSearch;
import com.landatro.mobilemrb.common.view.NoScrollListView;
import com.landatro.mobilemrb.common.view.TagGroup;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.vo.TagRelation;
import com.landatro.mobilemrb.member.adapter.SearchResultAdapter;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.landatro.mobilemrb.utils.CacheUtils;
public class AllergicHistoryActivity extends BaseActivity implements View.OnClickListener{

    private TitleBarView titleBar;
    private TagGroup publicTagGroup;//基本
    private TagGroup privateTagGroup;//个性

    private Patient patient;
    private TextView privateLabel, publicLabel, blankHint;
    private InputMethodManager inputMethodManager;//软键盘管理类
    /**
     * Reset, then replaced by patient.getAllergic() outside experience mode, so after loading it
     * can be null when the patient has no relations.
     */
    private ArrayList<TagRelation> allergicRelations = new ArrayList<TagRelation>();//原有个性过敏源
    /**
     * Keyed by tag name and filled only from relations present on open. A name found here counts
     * as already saved, so buildTagsJson sends no ADD for it, and dropping it queues its relation
     * for DELETE.
     */
    private Map<String, TagRelation> relationByName = new HashMap<String, TagRelation>();//原有个性过敏源
    /**
     * Relations to send as DELETE. Each uncheck or delete adds one, and each re-add removes one,
     * so re-checking a tag undoes an earlier uncheck.
     */
    private List<TagRelation> removedRelations = new ArrayList<TagRelation>();//需删除的原有个性过敏源

    private ArrayList<Dict> dictList; //基本过敏源集合

    /**
     * publicTagNames and publicTagInputs run parallel to dictList: index i in each list is the
     * same dictionary entry and the i-th public tag view, which is why indexOf results are passed
     * to setTagViewChecked.
     */
    private ArrayList<String> publicTagNames = new ArrayList<String>();//基本过敏源集合
    private ArrayList<String> publicTagInputs= new ArrayList<String>();//基本过敏源输入代码集合

    /**
     * Read from the "experience_flag" extra. In this mode tags come from the patient's
     * semicolon-separated allergy string, and any title-bar click only shows a toast and closes.
     */
    private boolean experienceMode = false;//体验模式标志

    private SearchView searchView;
    private EditTextForSearch searchEditText;
    private NoScrollListView searchList;
    private ArrayList<String> searchResults;

    /**
     * createHintText is the text of the "create" row shown when nothing matches. pendingTagText
     * keeps the raw query, so clicking that row appends the query itself, not the hint sentence.
     */
    private String createHintText;
    private String pendingTagText;
    /**
     * Read from the "isRequestServer" extra and true by default. When false, nothing is posted and
     * the private tag names go back to the caller under the "tags" extra.
     */
    private boolean requestServer = true;
    /**
     * Reused buffer for the returned tag names, cleared before each fill so repeated clicks do not
     * duplicate names.
     */
    private  ArrayList<String> selectedTags = new ArrayList<String>();

    @Override
    protected int getLayoutView() {
        return R.layout.activity_allergic_his;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        experienceMode = getIntent().getBooleanExtra("experience_flag", false);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Views are bound first because initTags and setupSearch use them. setListeners runs last,
        // so the checking done while loading takes place before any tag-change listener is
        // registered here.
        initViews();
        initTags();
        setupSearch();
        setListeners();
    }

    @Override
    public void initWidget() {

    }

    private void initViews() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        privateTagGroup = (TagGroup) findViewById(R.id.allergic_taggroup_private);
        publicTagGroup = (TagGroup) findViewById(R.id.allergic_taggroup_public);
        privateLabel = (TextView) findViewById(R.id.tv_allergy_private);
        publicLabel = (TextView) findViewById(R.id.tv_allergy_public);
        blankHint = (TextView) findViewById(R.id.tv_blank_allergy);
        searchView = (SearchView)findViewById(R.id.search_view);
        searchList = (NoScrollListView) findViewById(R.id.sv_list);
    }

    /**
     * 初始化数据标签
     */
    private void initTags() {

        Intent intent = getIntent();
        patient = (Patient) intent.getSerializableExtra("patient");
        requestServer = intent.getBooleanExtra("isRequestServer", true);

        //读取字典表，添加到标签组
        dictList = (ArrayList<Dict>) DbService.getInstance(context).getDictListByType(DictType.ALLERGIC_TAG.getType());
        // With no allergen entries in the local table, the dictionary is synced using the cached
        // update status and re-queried only if the sync reports success. Otherwise dictList stays
        // empty and the public group gets no tags.
        if (dictList.isEmpty()) {
            DictUtil dictUtil = DictUtil.getInstance(context);
            boolean isSucess = dictUtil.syncDict(DictType.ALLERGIC_TAG, CacheUtils.getDictUpdateStatus(context, DictType.ALLERGIC_TAG));
            if (isSucess) {
                dictList = (ArrayList<Dict>) DbService.getInstance(context).getDictListByType(DictType.ALLERGIC_TAG.getType());
            }

        }

        titleBar.setTitleText("过敏史");
        titleBar.setBtnLeft(R.drawable.nav_back);
        titleBar.setBtnRight(R.drawable.finish);

        allergicRelations.clear();

        if (patient != null) {
            relationByName.clear();
            removedRelations.clear();
            privateLabel.setText(patient.getName() + "的过敏史");
            // In experience mode the private group is filled from the allergy string split on ';',
            // so "A;B" gives two tags. relationByName stays empty, so none of them count as saved.
            if (experienceMode) {
                String[] ellergicTmps = patient.getAllergicStr().split(";");
                if (ellergicTmps != null && ellergicTmps.length > 0) {
                    for (String elg : ellergicTmps) {
                        privateTagGroup.appendTag((CharSequence) elg);
                    }
                }
            } else {
                allergicRelations = (ArrayList<TagRelation>) patient.getAllergic();
                // With no saved relations the blank hint replaces the private group. Otherwise
                // each relation's tag name is appended and indexed by name for later diffing.
                if (allergicRelations == null || allergicRelations.size() == 0) {
                    blankHint.setVisibility(View.VISIBLE);
                    privateTagGroup.setVisibility(View.GONE);
                } else {
                    blankHint.setVisibility(View.GONE);
                    privateTagGroup.setVisibility(View.VISIBLE);

                    for (int i = 0; i < allergicRelations.size(); i++) {
                        String tagName = allergicRelations.get(i).getTagName();
                        privateTagGroup.appendTag((CharSequence) tagName);
                        relationByName.put(tagName, allergicRelations.get(i));
                    }
                }
            }
        }

        publicTagNames.clear();
        publicTagInputs.clear();
        // Dictionary order fixes the order of the public tag views and of both parallel lists.
        for (int i = 0; i < dictList.size(); i++) {
            String tagName = dictList.get(i).getDictName();
            String tagInput = dictList.get(i).getDictInput();
            publicTagGroup.appendTag((CharSequence) tagName);
            publicTagNames.add(tagName);
            publicTagInputs.add(tagInput);
        }


        //基本过敏源设置选中状态（双向操作: 选中基本过敏源/取消基本过敏源）

        if (experienceMode && patient != null) {
            // Checks each public tag whose name appears in the patient's allergies. indexOf gives
            // its position, so a name at index 2 checks the third public tag view.
            String[] ellergicTmps = patient.getAllergicStr().split(";");
            for (int k = 0; k < ellergicTmps.length; k++) {
                int j = publicTagNames.indexOf(ellergicTmps[k]);
                publicTagGroup.setTagViewChecked(j);
            }
        } else {
            if (allergicRelations != null) {
                for (int i = 0; i < allergicRelations.size(); i++) {
                    String tagName = allergicRelations.get(i).getTagName();
                    int j = publicTagNames.indexOf(tagName);
                    publicTagGroup.setTagViewChecked(j);
                }
            }
        }
    }

    private void setListeners() {

        // Both title-bar buttons are handled in onClick by view id.
        titleBar.getBtnLeft().setOnClickListener(this);
        titleBar.getBtnRight().setOnClickListener(this);
        //基本过敏史关联操作
        publicTagGroup.setOnTagChangeListener(new TagGroup.OnTagChangeListener() {
            @Override
            public void onAppend(TagGroup tagGroup, String tag) {
            }

            @Override
            public void onDelete(TagGroup tagGroup, String tag) {
            }

            // Mirrors a checked public tag into the private group. If the name was a saved
            // relation queued for deletion, that queued entry is dropped, so the server keeps the
            // existing relation instead of deleting it and adding it again.
            @Override
            public void onTagChecked(TagGroup tagGroup, String tag) {
                //勾选则添加到过敏史集合(存在可能,已经在个性过敏源集合中）
                privateTagGroup.appendTag((CharSequence) tag);
                if (relationByName.containsKey(tag)) {
                    removedRelations.remove(relationByName.get(tag));
                }

                // A count of 1 means the group was empty before this append, so the blank hint is
                // swapped for the group.
                if (privateTagGroup.getChildCount() == 1) {
                    blankHint.setVisibility(View.GONE);
                    privateTagGroup.setVisibility(View.VISIBLE);
                }
            }

            // Unchecking removes the private tag, queues a saved relation for DELETE, and shows
            // the blank hint again once the last private tag is gone.
            @Override
            public void onTagUnchecked(TagGroup tagGroup, String tag) {
                //取消勾选 个性过敏源中删除
                privateTagGroup.removeTag(tag);
                if (relationByName.containsKey(tag)) {
                    removedRelations.add(relationByName.get(tag));
                }
                if (privateTagGroup.getChildCount() == 0) {
                    privateTagGroup.setVisibility(View.GONE);
                    blankHint.setVisibility(View.VISIBLE);
                }
            }
        });
        //个人过敏史关联操作
        privateTagGroup.setOnTagChangeListener(new TagGroup.OnTagChangeListener() {
            @Override
            public void onAppend(TagGroup tagGroup, String tag) {

            }

            @Override
            public void onDelete(TagGroup tagGroup, String tag) {

                // Unchecks the public tag at the same name's position so both groups stay in step,
                // then queues the relation for deletion if it was saved.
                int position = publicTagNames.indexOf(tag);
                publicTagGroup.setTagViewUnChecked(position);
                if (tagGroup.getChildCount() == 0) {
                    tagGroup.setVisibility(View.GONE);
                    blankHint.setVisibility(View.VISIBLE);
                }

                if (relationByName.containsKey(tag)) {
                    removedRelations.add(relationByName.get(tag));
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


    @Override
    public void onClick(View v) {
        // In experience mode no result is set and nothing is saved, whichever button was pressed.
        if (experienceMode) {
            ToastUtils.showToast(R.string.experience_str);
            finish();
        } else {
            switch (v.getId()) {
                case R.id.title_btn_left:
                    // Back: in local mode the current private tags are returned with
                    // RESULT_FIRST_USER. In server mode the activity just finishes, so unsent
                    // edits are dropped.
                    ToastUtils.hideSoftInputForced(getWindow().getCurrentFocus());
                    if (!requestServer){
                        Intent mIntent = new Intent();
                        Bundle bundle = new Bundle();
                        selectedTags.clear();
                        for (String str : privateTagGroup.getTags()) {
                            selectedTags.add(str);
                        }
                        bundle.putSerializable("tags", selectedTags);
                        mIntent.putExtras(bundle);
                        setResult(Activity.RESULT_FIRST_USER, mIntent);
                    }
                    finish();
                    break;
                case R.id.title_btn_right:
                    // Confirm in local mode returns the tags with result code 4120 and stops here.
                    if (!requestServer){
                        Intent mIntent = new Intent();
                        Bundle bundle = new Bundle();
                        selectedTags.clear();
                        for (String str : privateTagGroup.getTags()) {
                            selectedTags.add(str);
                        }
                        bundle.putSerializable("tags", selectedTags);
                        mIntent.putExtras(bundle);
                        setResult(4120, mIntent);
                        finish();
                        return;
                    }
                    // Disabled so repeat taps cannot send duplicate submissions. The response
                    // callback or the missing-id branch enables it again.
                    titleBar.getBtnRight().setClickable(false);
                    submitAllergy();

                    break;

            }
        }
    }

    /**
     * 提交过敏史
     */
    private void submitAllergy() {
        // Posts userId, the pid from AttentionCache as both patient and tagged object (stickObj
        // 0), tagType 3 and the diff from buildTagsJson as JSON to /app/tags/stick.
        try {
            String userId = MainApplication.getCurrentUserId();
            String pid = AttentionCache.getPid(context);
            // If either id is empty, nothing is sent and the button is re-enabled.
            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(pid)) {
                JSONObject json = new JSONObject();
                json.put("userId", userId);
                json.put("pid", pid);// 患者ID
                json.put("stickId", pid);// 标注对象
                json.put("stickObj", 0);// 标注对象;0:患者
                json.put("tagType", 3);// 3:过敏史标签
                JSONArray tagsJson = buildTagsJson();
                json.put("tags", tagsJson);

                StringEntity stringEntity = new StringEntity(json.toString(), PrefKeys.CHARSET);
                Logger.d("====stringEntity: " + json.toString());
                ApiClient.post(context, UrlBuilder.buildUrl("/app/tags/stick", new String[]{}, new String[]{}), stringEntity, ContentType.APPLICATION_JSON.getMimeType(), new ResponseCallback() {
                    @Override
                    public void onResponse(BaseEntry baseEntry) {
                        // On errCode 0, data longer than one character is parsed as the new
                        // relation list and replaces the patient's list in place, while shorter or
                        // null data clears it. The patient then goes back to the caller with
                        // result code 4130.
                        if (baseEntry.getErrCode() == 0) {
                            String data = baseEntry.getData();
                            if (data != null && data.length() > 1) {
                                ArrayList<TagRelation> listFromServer = (ArrayList<TagRelation>) JSON.parseArray(data, TagRelation.class);
                                patient.getAllergic().clear();
                                patient.getAllergic().addAll(listFromServer);
                            } else {
                                patient.getAllergic().clear();
                            }

                            Intent intent = new Intent();
                            intent.putExtra("patient", patient);
                            setResult(4130, intent);
                            titleBar.getBtnRight().setClickable(true);
                            finish();
                        } else {
                            // On a server error the screen stays open with its edits, and the
                            // button is re-enabled for a retry.
                            titleBar.getBtnRight().setClickable(true);
                        }
                    }
                });

            } else {
                titleBar.getBtnRight().setClickable(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //组装JSON数组
    private JSONArray buildTagsJson() {
        // ADD entries come first, one per private tag not in relationByName, with orderNo set to
        // its position in the private group. For example, tags [Saved, New] with only Saved known
        // give one ADD with orderNo 1. Kept saved tags produce no entry.
        JSONArray jsonArray = new JSONArray();
        try {
            //新增关联
            String[] tags = privateTagGroup.getTags();
            if (tags != null && tags.length > 0) {
                for (int i = 0; i < tags.length; i++) {
                    if (!relationByName.containsKey(tags[i])) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("operateType", OperateType.ADD.getCode().intValue());
                        jsonObject.put("orderNo", i);
                        jsonObject.put("tagName", tags[i]);
                        jsonObject.put("tagId", "");
                        jsonArray.put(jsonObject);
                    }
                }

            }

            //删除无用关联
            if (!removedRelations.isEmpty()) {
                // DELETE entries carry the relation's reId and orderNo -1, one per queued
                // relation.
                for (TagRelation tr : removedRelations) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("operateType", OperateType.DELETE.getCode().intValue());
                    jsonObject.put("orderNo", -1);
                    jsonObject.put("reId", tr.getReId());
                    jsonObject.put("tagName", tr.getTagName());
                    jsonObject.put("tagId", "");
                    jsonArray.put(jsonObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.d("===jsonArray: " + jsonArray.toString());
        return jsonArray;
    }

    private void setupSearch() {
        if (searchResults != null) {
            searchResults = new ArrayList<String>();
        }
        // Final because the query listener and the click listener share this adapter.
        final SearchResultAdapter searchListAdapter = new SearchResultAdapter(context);
        searchList.setAdapter(searchListAdapter);
        styleSearchView(searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Builds a fresh list from case-sensitive substring matches: names containing the
                // query come first, then names reached through matching input codes.
                if (!TextUtils.isEmpty(newText)){
                    searchList.setVisibility(View.VISIBLE);
                    searchResults = new ArrayList<String>();
                    searchResults.clear();
                    //按名称搜索匹配
                    for(String tagName : publicTagNames){
                        if(tagName.contains(newText)){
                            searchResults.add(tagName);
                        }
                    }
                    //按输入码搜索匹配
                    for(int i = 0; i < publicTagInputs.size(); i++){
                        String tagInput = publicTagInputs.get(i);
                        if(tagInput.contains(newText)){
                            // Index i ties the input code back to its dictList entry, and
                            // getNameByInput supplies the display name. A null name is skipped.
                            Dict dict = dictList.get(i);
                            String tagName = dict.getNameByInput(tagInput);
                            if (tagName != null){
                                searchResults.add(tagName);
                            }
                        }
                    }

                    // With no match, the only row is the create hint, and the raw query is kept
                    // for the click handler.
                    if(searchResults == null || searchResults.size() == 0){
                        createHintText = "没有包含\""+newText+"\"的过敏史，点击创建";
                        pendingTagText = newText;
                        searchResults.add(createHintText);
                    }
                    searchListAdapter.setData(searchResults);
                } else {
                    //清除搜索信息
                    searchList.setVisibility(View.GONE);
                }
                // Returning true marks the text change as handled.
                return true;
            }

        });

        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row is either a tag name or the create hint. The duplicate check
                // uses pendingTagText for the hint row, so a tag already in the private group is
                // never appended twice.
                String tag = (String) searchListAdapter.getItem(position);
                String[] oldTags = privateTagGroup.getTags();

                List<String> oldTagList = new ArrayList<String>();
                for(String oldTag : oldTags){
                    oldTagList.add(oldTag);
                }

                if(!oldTagList.contains(tag.equals(createHintText) ? pendingTagText : tag)){
                    if (tag.equals(createHintText)){
                        privateTagGroup.appendTag((CharSequence) pendingTagText);
                        if (relationByName.containsKey(pendingTagText)) {
                            removedRelations.remove(relationByName.get(pendingTagText));
                        }

                        // As in the public check handler, a count of 1 means the group was empty,
                        // so the blank hint is hidden.
                        if (privateTagGroup.getChildCount() == 1) {
                            blankHint.setVisibility(View.GONE);
                            privateTagGroup.setVisibility(View.VISIBLE);
                        }
                    } else {
                        privateTagGroup.appendTag((CharSequence) tag);
                        if (relationByName.containsKey(tag)) {
                            removedRelations.remove(relationByName.get(tag));
                        }

                        if (privateTagGroup.getChildCount() == 1) {
                            blankHint.setVisibility(View.GONE);
                            privateTagGroup.setVisibility(View.VISIBLE);
                        }
                    }

                }

                // Checks the public tag with that name when one exists. For the create row indexOf
                // gives -1 and nothing is checked.
                int j = publicTagNames.indexOf(tag);
                if(j != -1){
                    publicTagGroup.setTagViewChecked(j);
                }
                //隐藏搜索结果
                searchList.setVisibility(View.GONE);
                // Closing the result list and the soft keyboard returns the view to the tag groups
                // after a pick.
                inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

    }

    private void styleSearchView(SearchView search_view) {
        // Keeps the search field expanded without a submit button, then restyles its inner text
        // field and icon, found by the support library's view ids, with the app's icon, colour,
        // 13sp text and a grey hint set through an HTML font tag.
        search_view.setIconifiedByDefault(false);
        search_view.setSubmitButtonEnabled(false);
        SearchView.SearchAutoComplete textView = (SearchView.SearchAutoComplete)
                search_view.findViewById(R.id.search_src_text);
        ImageView icon = (ImageView) search_view.findViewById(R.id.search_mag_icon);
        icon.setImageResource(R.drawable.search);
        textView.setTextColor(context.getResources().getColor(R.color.textcolor_light));
        textView.setTextSize(13);
        search_view.setQueryHint(Html.fromHtml("<font color = #8da0ad>搜索或创建过敏史</font>"));
    }




}
