/*
 * Lets the user edit a patient's list of main disease tags and send the changes to the server. The
 * Patient comes from the intent, and its disease names are first recorded in originalTagMap. A
 * diagnosis list fetched for that patient is shown as checkable tags and also used for search, and
 * entries can be reordered by dragging or moved to the top or deleted from a long-press popup. The
 * diseases list is shared by the adapter, the tag callbacks, the search list and the popup, and
 * each change there keeps removedTags in step for originals. On save, each entry becomes an UPDATE
 * or ADD item ordered by position and each removed original becomes a DELETE item; the server's
 * reply replaces the patient's diseases and is returned as the activity result.
 */
package com.landatro.mobilemrb.member.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.enums.OperateType;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.utils.AttentionCache;
import com.landatro.mobilemrb.common.utils.PrefKeys;
import com.landatro.mobilemrb.utils.DeviceInfoUtil;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.TagGroup;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.vo.TagRelation;
import com.landatro.mobilemrb.member.adapter.DiseaseTagAdapter;
import com.landatro.mobilemrb.member.adapter.SearchResultAdapter;
import com.landatro.mobilemrb.member.dslv.DragSortController;
import com.landatro.mobilemrb.member.dslv.DragSortListView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主要疾病修改界面
 */
public class MainSickActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener {

	private TitleBarView titleBar;
	private DragSortListView dragListView;

	private TextView titleText;
	private TextView emptyHintView;
	private TagGroup diagnoseTagGroup;
	
	private Patient patient;
	private DiseaseTagAdapter diseaseAdapter;
	
	/**
	 * Sorted and free of duplicates, so a tag's index in diagnoseTagGroup is its position in this
	 * set's sorted order; diagnosisList keeps the server order, with duplicates, for searching.
	 */
	private TreeSet<String> serverDiagnosisSet;
	//服务器端的疾病数据列表
	private ArrayList<String> diagnosisList;
	
	private InputMethodManager inputMethodManager;

	// 根布局
	private LinearLayout rootLayout;

	private SearchView searchView;
	private ListView searchResultList;
	private ArrayList<String> searchResults;
	//0个搜索结果提示信息
	private String noResultHint;
	// 患者已存在的疾病标签
	private ArrayList<TagRelation> diseases;
	//原始就有的疾病标签
	private Map<String,TagRelation> originalTagMap = new HashMap<String,TagRelation>();
	//被删除的疾病标签
	private List<TagRelation> removedTags = new ArrayList<TagRelation>();
	
	//添加标志
	private boolean hasChanges = false;

	/**
	 * Set false while a save request is in flight so repeated taps on the save button send nothing
	 * more.
	 */
	private boolean canSave = true;

	/* (non-Javadoc)
	 * @see com.landatro.mobilemrb.common.base.BaseActivity#getLayoutId()
	 */
	@Override
	protected int getLayoutView() {
		return R.layout.activity_home_main_sick;
	}

	/* (non-Javadoc)
	 * @see com.landatro.mobilemrb.common.base.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		patient = (Patient) getIntent().getSerializableExtra("patient");
        if(patient !=null){
        	originalTagMap.clear();
            // The list held by the patient object itself, not a copy, so every edit below changes
            // patient.getDiseases() as well.
            diseases = (ArrayList<TagRelation>) patient.getDiseases();
            if (diseases == null) patient.setDiseases(diseases = new ArrayList<TagRelation>());
            for(int i=0;i<diseases.size();i++){
            	TagRelation tr = diseases.get(i);
            	// Keyed by tag name, so a later entry with the same name replaces an earlier one;
            	// membership here decides UPDATE or ADD and whether a removal must be sent as
            	// DELETE.
            	originalTagMap.put(tr.getTagName(), tr);
            }
        }
		
		// initPatientTitle creates serverDiagnosisSet and starts the load, and setupDragList
		// creates diseaseAdapter, which the tag and search callbacks call later.
		setupTitleBar();
		initPatientTitle();
		setupDragList();
		setupSearch();

		bindTitleBarClicks();
	}

	/* (non-Javadoc)
	 * @see com.landatro.mobilemrb.common.base.BaseActivity#initViews()
	 */
	@Override
	public void initWidget() {
		rootLayout = (LinearLayout) findViewById(R.id.root_view);
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		dragListView = (DragSortListView) findViewById(R.id.dslv_listview);
		titleText = (TextView) findViewById(R.id.tv_patient_mainsick);
		emptyHintView = (TextView) findViewById(R.id.tv_blank_sick);
		diagnoseTagGroup = (TagGroup) findViewById(R.id.taggroup_diagnose);
		searchView = (SearchView) findViewById(R.id.search_view);
		searchResultList = (ListView) findViewById(R.id.sv_list);
	}

	private void initPatientTitle() {
		String name = patient.getName();
		if(TextUtils.isEmpty(name)) {
			titleText.setText("已有主要疾病");
		}else{
			titleText.setText(name+"的主要疾病");
		}
		if (diseases != null && diseases.size() > 0) { // 如果患者有主要疾病标签
			emptyHintView.setVisibility(View.GONE);
		} else {
			emptyHintView.setVisibility(View.VISIBLE);
		}
		// Created before the request is sent so the response callback has a set to fill.
		serverDiagnosisSet = new TreeSet<String>();
		//加载服务器端的诊断列表
		loadDiagnosisList();
	}

	private void bindTitleBarClicks() {
		titleBar.getBtnLeft().setOnClickListener(this);
		titleBar.getBtnRight().setOnClickListener(this);
	}

	private void loadDiagnosisList() {
		String pid = patient.getPid();
		HttpHelper.get(
				UrlBuilder.build("/app/clinic_visit/diagnosis_list",
						new String[] { "pid" },
						new String[] { pid }),
				new ResponseCallback("utf-8") {
					@Override
					public void onSuccess(BaseEntry baseEntry) {
						String data = baseEntry.getData();
						List<String> diagnosisListFromServer = JSON.parseArray(data, String.class);
						// Both collections are cleared before filling, so a repeated load replaces
						// rather than appends.
						serverDiagnosisSet.clear();
						serverDiagnosisSet.addAll(diagnosisListFromServer);
						if (diagnosisList == null)
							diagnosisList = new ArrayList<String>();
						diagnosisList.clear();
						diagnosisList.addAll(diagnosisListFromServer);

						refreshDiagnosisTags();
					}
				});
	}

	private void refreshDiagnosisTags() {
		diagnoseTagGroup.removeAllViews();
		// Built from the sorted set, so indexes here are the indexes the TagGroup uses; e.g. a
		// server list [B, A, B] gives tags [A, B], and a patient disease B checks index 1.
		List<String> tagList = new ArrayList<String>(serverDiagnosisSet);
		diagnoseTagGroup.setTags(tagList);
		for (TagRelation disease : diseases) {
			String tagName=disease.getTagName();
			if (tagList.contains(tagName)) {
				int index= tagList.indexOf(tagName);
				diagnoseTagGroup.setTagViewChecked(index);
			}
		}
		diagnoseTagGroup.setOnTagChangeListener(new TagGroup.OnTagChangeListener() {
			@Override
			public void onAppend(TagGroup tagGroup, String tag) {
			}

			@Override
			public void onDelete(TagGroup tagGroup, String tag) {
			}

			@Override
			public void onTagChecked(TagGroup tagGroup, String tag) {
				// Returns early when the name is already listed, so checking never adds a
				// duplicate entry.
				for (int i = 0; i < diseases.size(); i++) {
					TagRelation tagRelation=diseases.get(i);
					String tagName =tagRelation.getTagName();
					if (tagName.equals(tag)) {
						// 如果已选中的标签中已经存在该标签了，则无需再添加
						return;
					}
				}
				// A new relation carries only the name; on save it is sent as UPDATE with the
				// original reId if the name was an original, otherwise as ADD.
				TagRelation tagRelation=new TagRelation(tag);
				diseases.add(tagRelation);
				emptyHintView.setVisibility(View.GONE);
				diseaseAdapter.notifyDataSetChanged();
				//如果存在原始的tag中,那么从移除队列中删除
				if (originalTagMap.containsKey(tag)) {
					// Undoes a DELETE recorded when this original tag was unchecked or deleted
					// earlier.
					removedTags.remove(originalTagMap.get(tag));
				}
			}

			@Override
			public void onTagUnchecked(TagGroup tagGroup, String tag) {
				// 点击TAG标签去除相应的选择项
				for (int i = 0; i < diseases.size(); i++) {
					TagRelation tagRelation=diseases.get(i);
					String tagName =tagRelation.getTagName();
					if (tagName.equals(tag)) {
						diseases.remove(tagRelation);
						diseaseAdapter.notifyDataSetChanged();
					}
				}
				if(diseases.isEmpty()){
					emptyHintView.setVisibility(View.VISIBLE);
				}
				if(originalTagMap.containsKey(tag)){
					// Records the original relation so the save request sends a DELETE with its
					// reId.
					removedTags.add(originalTagMap.get(tag));
				}
			}
		});
	}

	/**
	 * 设置主要疾病列表的拖动排序
	 */
	private void setupDragList() {
		diseaseAdapter = new DiseaseTagAdapter(context,diseases);
		dragListView.setAdapter(diseaseAdapter);
		DragSortController controller = new DragSortController(dragListView); 
		// 传入一个item的移动处理Controller
		dragListView.setFloatViewManager(controller);
		controller.setDragInitMode(0); 
		// With removal off, entries are removed through the long-press popup instead.
		controller.setRemoveEnabled(false); 
		controller.setRemoveMode(1);
		// Makes the dragged row translucent while it floats.
		dragListView.setFloatAlpha((float) 0.4);
		// 绑定在ListView上的onTouch方法
		dragListView.setOnTouchListener(controller); 
		controller.setSortEnabled(true);
		controller.setDragHandleId(R.id.iv_handler);    //设置作为拖动图标的资源ID
		dragListView.setDropListener(new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				// Removing then inserting moves the item; e.g. [A, B, C] with drop(0, 2) becomes
				// [B, C] then [B, C, A]. The new order becomes each item's orderNo on save.
				if (from != to) {
					TagRelation item = (TagRelation) diseaseAdapter.getItem(from);
					diseases.remove(from);
					diseases.add(to, item);
					diseaseAdapter.notifyDataSetChanged();
				}
			}
		});
		// 监听移除事件
		dragListView.setRemoveListener(new DragSortListView.RemoveListener() {
			@Override
			public void remove(int which) {
				diseases.remove(which);
				diseaseAdapter.notifyDataSetChanged();
			}
		});

		dragListView.setOnItemLongClickListener(this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		showItemPopup(position);
		// Returning false leaves the long press unconsumed, so other handlers on the list still
		// see it.
		return false;
	}

	/**
	 * 设置titlebar的左右按钮
	 */
	private void setupTitleBar() {
		boolean operate_tag = getIntent().getBooleanExtra("operate_tag", false);
		// In this mode only the left quit button is set, so there is no save button to tap.
		if(operate_tag) {
			titleBar.setTitleText("增删标签");
			titleBar.setBtnLeft(R.drawable.quit);
		}else {
			titleBar.setTitleText("主要疾病");
			titleBar.setBtnLeft(R.drawable.nav_back);
			titleBar.setBtnRight(R.drawable.finish);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_btn_left:
				ToastUtils.hideSoftInputForced(searchView);
				// Closes without saving; edits already made to the shared diseases list are not
				// sent.
				finish();
				break;
			case R.id.title_btn_right:
				ToastUtils.hideSoftInputForced(searchView);
				//增加保存按钮的防抖
				if(canSave){
					saveDiseases();
				}
				break;
		}
	}

	/**
	 * 保存主要疾病的修改,地址: /app/tags/stick
	 */
	private void saveDiseases() {
		// Save is blocked until the answer, or a failure, sets canSave back. The early finish paths
		// close the screen instead.
		canSave = false;
	    // 构造参数对象
	    try {
			if(diseases != null) {
				String userId = MainApplication.getCurrentUserId();
				// The pid sent comes from AttentionCache, not from the patient extra, and is also
				// used as stickId.
				String pid = AttentionCache.getPid(context);
				if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(pid)) {
					finish();
					return;
				}

                JSONObject json = new JSONObject();
                json.put("userId", userId);
                json.put("pid", pid);
                json.put("stickId", pid);
                json.put("stickObj", 0);
                json.put("tagType",4);

				JSONArray jsonArray = new JSONArray();
				//监测前端疾病列表中的疾病是否是新增的,
				for (int i = 0; i < diseases.size(); i++) {
					String disease = diseases.get(i).getTagName();
					//控制标签如果服务端有，那么为更新
					if (originalTagMap.containsKey(disease)){
						TagRelation tagRelation=originalTagMap.get(disease);
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("operateType", OperateType.UPDATE.getCode().intValue());
						jsonObject.put("orderNo", i);
						jsonObject.put("reId", tagRelation.getReId());
						jsonObject.put("tagName",disease);
						jsonObject.put("tagId","");
						jsonArray.put(jsonObject);
					} else {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("operateType", OperateType.ADD.getCode().intValue());
						jsonObject.put("orderNo", i);
						jsonObject.put("tagName",disease);
						jsonObject.put("tagId","");
						jsonArray.put(jsonObject);
					}
				}
				//监测从服务器端加载的存在初始化疾病在前端是否被删除
				if (!removedTags.isEmpty()) {
					for (TagRelation tagRelation : removedTags){
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("operateType", OperateType.DELETE.getCode().intValue());
						// Deleted tags take no position, so they get orderNo -1.
						jsonObject.put("orderNo", -1);
						jsonObject.put("reId", tagRelation.getReId());
						jsonObject.put("tagName", tagRelation.getTagName());
						jsonObject.put("tagId","");
						jsonArray.put(jsonObject);
					}
				}
				json.put("tags",jsonArray);
        StringEntity stringEntity = new StringEntity(json.toString(), PrefKeys.CHARSET);
        com.orhanobut.logger.Logger.d("====stringEntity: " + json.toString(), new Object[0]);
				HttpHelper.post(context,
						UrlBuilder.build("/app/tags/stick", new String[]{}, new String[]{}),
						stringEntity,
						ContentType.APPLICATION_JSON.getMimeType(),
						new ResponseCallback() {
							@Override
							public void onSuccess(BaseEntry baseEntry) {
								// This local name hides the field of the same name inside the
								// callback.
								String diseases = baseEntry.getData();
								Intent intent = new Intent();
								// Data of one character or less, or null, is treated as an empty
								// list and the patient's diseases are cleared.
								if(diseases != null && diseases.length() > 1) {
									List<TagRelation> diseases_new = JSON.parseArray(diseases, TagRelation.class);
									MainSickActivity.this.patient.getDiseases().clear();
									MainSickActivity.this.patient.getDiseases().addAll(diseases_new);
									intent.putExtra("patient", MainSickActivity.this.patient);
								}else{
									MainSickActivity.this.patient.getDiseases().clear();
									intent.putExtra("patient", MainSickActivity.this.patient);
								}
								// The caller receives the updated patient under the "patient"
								// extra with this result code.
								setResult(4131, intent);
								canSave = true;
								finish();
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
								// A rejected save keeps the screen open and allows another try.
								canSave = true;
							}

							@Override
							public void onRequestFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
								super.onRequestFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
								canSave = true;
							}
						});
			}else{
				finish();
			}
		} catch (Exception e) {
			// A JSON or encoding error while building the request also allows another try.
			canSave = true;
			e.printStackTrace();
		}
	}
	
	/**
	 * 列表长按监听
	 * 
	 * @param position
	 */
	private void showItemPopup(final int position) {
		// A 50 ms vibration confirms the long press before the menu opens.
		Vibrator vibrator = (Vibrator) MainSickActivity.this.getSystemService(Service.VIBRATOR_SERVICE);
		vibrator.vibrate(50);

		LayoutInflater inflater = LayoutInflater.from(context);
		View treatView = inflater.inflate(R.layout.popupwindow_view, null);
		// Hides the ll_mark section of the shared popup layout, leaving the move-to-top and delete
		// actions.
		treatView.findViewById(R.id.ll_mark).setVisibility(View.GONE);

		int screenWidth = DeviceInfoUtil.getScreenWidth(context);
		int screenHeight = DeviceInfoUtil.getScreenHeight(context);

		// Full screen size with focus, so the popup covers the whole window while open.
		final PopupWindow mPopupWindow = new PopupWindow(treatView,screenWidth,screenHeight,true);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);
		// 设置点击外部隐藏pop
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));

		mPopupWindow.showAtLocation(rootLayout, Gravity.CENTER,0,0);

		// On API 19 and above, touching the popup's root view dismisses it; returning false lets
		// the touch still reach child views such as the action buttons.
		if (Build.VERSION.SDK_INT >= 19) {
			treatView.findViewById(R.id.root_view).setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mPopupWindow.dismiss();
					ToastUtils.hideSoftInputForced(searchView);
					return false;
				}
			});
		}

		treatView.findViewById(R.id.ll_top).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// position is the one captured when the popup opened; the item is moved to index 0
				// and the rest shift down.
				TagRelation item = (TagRelation) diseaseAdapter.getItem(position);
				diseases.remove(position);
				diseases.add(0, item);
				diseaseAdapter.notifyDataSetChanged();
				mPopupWindow.dismiss();
				ToastUtils.hideSoftInputForced(searchView);
			}
		});
		treatView.findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//被删除的疾病
				String diseaseTag=diseases.get(position).getTagName();
				diseases.remove(position);
				diseaseAdapter.notifyDataSetChanged();
				//如果包含在诊断标签中，取消其选中状态
				if(serverDiagnosisSet.contains(diseaseTag)){
					List<String> tagList=new ArrayList<String>(serverDiagnosisSet);
					int index= tagList.indexOf(diseaseTag);
					diagnoseTagGroup.setTagViewUnChecked(index);
				}
				if(originalTagMap.containsKey(diseaseTag)){
					removedTags.add(originalTagMap.get(diseaseTag));
				}
				// Shows the empty hint once the last entry is gone.
				if(diseases == null || diseases.size() ==0){
					emptyHintView.setVisibility(View.VISIBLE);
				}
				mPopupWindow.dismiss();
				ToastUtils.hideSoftInputForced(searchView);
			}
		});
	}

	/**
	 * 设置搜索组件
	 */
	private void setupSearch() {
		
		if (searchResults == null) {
			searchResults = new ArrayList<String>();
		}
		
		final SearchResultAdapter searchListAdapter = new SearchResultAdapter(context);
		searchResultList.setAdapter(searchListAdapter);
		
		styleSearchView(searchView);
		
		// Replaces the list created above; this instance is the one each query fills and hands to
		// the adapter.
		searchResults = new ArrayList<String>();

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) { 
				// Returning false leaves submission to SearchView's default handling, as results
				// update on every text change.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {  //文本变化会触发
				searchResults.clear();
				if (!TextUtils.isEmpty(newText)) {
					searchResultList.setVisibility(View.VISIBLE);
						// 诊断列表尚未从服务器加载完成时不做匹配
						if (diagnosisList != null) {
							for (String s : diagnosisList) {
								// Case-sensitive substring match against the server diagnoses;
								// e.g. typing 糖 matches 糖尿病.
								if(s.contains(newText)){ //该String字符串中是否包含输入框输入的字符串
									searchResults.add(s); //存入列表中
								}
							}
						}

						if(searchResults == null || searchResults.size() == 0){
							// With no match the hint becomes the single row; keeping it in
							// noResultHint lets a tap on that row be recognised and ignored.
							noResultHint="没有包含\""+newText+"\"的诊断结果";
							searchResults.add(noResultHint);
						}
						searchListAdapter.setData(searchResults);
				} else {
					// Clearing the text hides the results list.
					searchResultList.setVisibility(View.GONE);
				}
				return true;
			}
		});


		searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() { //每一个item条对应的点击事件

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String item = (String) searchListAdapter.getItem(position);

				for (int i = 0; i < diseases.size(); i++) {
					TagRelation tagRelation=diseases.get(i);
					String tagName =tagRelation.getTagName();
					if (tagName.equals(item)) {
					}
				}
				// Collects the names already listed, skipping empty ones, so a search pick already
				// present is not added again.
				ArrayList<String> temp=new ArrayList<String>();
				for(TagRelation disease:diseases){
					String tagNametemp=disease.getTagName();
					if (!TextUtils.isEmpty(tagNametemp)){
						temp.add(tagNametemp);
					}
				}
				if (!temp.contains(item)) {
					if (!item.equals(noResultHint)) {
						TagRelation tagRelation = new TagRelation(item);
						diseases.add(tagRelation);
						emptyHintView.setVisibility(View.GONE);
						diseaseAdapter.notifyDataSetChanged();
						//如果存在原始的tag中,那么从移除队列中删除
						if (originalTagMap.containsKey(item)) {
							removedTags.remove(originalTagMap.get(item));
						}
					}
				}
				
				// Runs for every tap, including the hint row, so the keyboard and the results
				// always close.
				inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);    //关闭输入法
				searchResultList.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 设置搜索框的样式
	 * @param search_view
	 */
	private void styleSearchView(SearchView search_view) {
		// Keeps the search field expanded instead of showing only an icon.
		search_view.setIconifiedByDefault(false);
		search_view.setSubmitButtonEnabled(false); //设置显示搜索按钮后是否提交查询。
		// Reaches the inner text field and icon through the support library's own view ids to
		// restyle them.
		SearchView.SearchAutoComplete textView=(SearchView.SearchAutoComplete)search_view.findViewById(R.id.search_src_text);
		ImageView imageView=(ImageView)search_view.findViewById(R.id.search_mag_icon);
		imageView.setImageResource(R.drawable.search);
		textView.setTextColor(context.getResources().getColor(R.color.textcolor_light));
		// The size is in scaled pixels, the unit setTextSize(float) uses.
		textView.setTextSize(13);
		search_view.setQueryHint(Html.fromHtml("<font color = #8da0ad>"
				+ "搜索主要疾病" + "</font>"));
	}

}
