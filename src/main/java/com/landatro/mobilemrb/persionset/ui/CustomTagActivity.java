/*
 * Shows the user's tags as "name count" chips in a TagGroup and deletes one through the server
 * after the user confirms. Tags come from the "customTagList" parcelable extra, and loadTags can
 * fill the same lists from the server. customTags and tagNames are parallel lists built in the
 * same order by showTags, so an index found by name in tagNames selects the matching CustomTag.
 * deleteEnabled lets only one delete request run at a time. Leaving by the back key or the title
 * back button returns result 4133 with "isUpdateData" set when a tag was deleted.
 */
package com.landatro.mobilemrb.persionset.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.TagGroup;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.vo.CustomTag;

import java.util.ArrayList;
import java.util.List;

public class CustomTagActivity extends BaseActivity {

	private TitleBarView titleBar;
	private TagGroup tagGroup;
	private String userId;
	private List<CustomTag> customTags;
	/**
	 * Cleared while a delete request is in flight, so further prompts and confirmations are
	 * ignored. It is set again when the reply arrives, with or without an error code.
	 */
	private boolean deleteEnabled = true;
	/**
	 * Set to true after the first successful deletion and reported to the caller when leaving.
	 */
	private boolean dataChanged = false;
	/**
	 * Holds names only, in the same order as customTags, so the two share indexes.
	 */
	private ArrayList<String> tagNames = new ArrayList<String>();
	@Override
	protected int getLayoutView() {
		return R.layout.activity_my_tags;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initData();
		addListeners();
	}

	@Override
	public void initWidget() {
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("isUpdateData", dataChanged);
		setResult(4133, intent);
		super.onBackPressed();
	}
	/**
	 * 初始化控件
	 */
	private void initViews() {
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		tagGroup = (TagGroup) findViewById(R.id.tg_custom_tags);
	}

	private void initData() {
		userId = MainApplication.getCurrentUserId();
		titleBar.setTitleText("标签库");
		titleBar.setBtnLeft(R.drawable.nav_back);
		ArrayList<CustomTag> customTagList = getIntent().getParcelableArrayListExtra("customTagList");
		// A null or empty extra shows nothing and leaves customTags null.
		if (customTagList != null && customTagList.size() > 0) {
			customTags = customTagList;
			showTags();
		}
	}

	/**
	 * 获取标签数据
	 */
	private void loadTags() {
		if (!TextUtils.isEmpty(userId)) {
			ApiClient.request(UrlBuilder.build("/app/tags/statistic_tags", new String[]{"userId"}, new String[]{userId}), new ResponseCallback("utf-8"){
				@Override
				public void onSuccess(BaseEntry baseResult){
					// An error code of 0 means success; anything else shows the server's message.
					if (baseResult.getErrCode() == 0) {
						String data = baseResult.getData();
						customTags = JSON.parseArray(data, CustomTag.class);
						showTags();
					}else {
						ToastUtils.showToast(baseResult.getErrMsg());
					}
				}
			});
		}
	}
	/**
	 * 标签的显示
	 */
	private void showTags(){
		// Appends to tagNames and tagGroup without clearing them first.
		if (customTags != null && customTags.size() > 0) {
			for (int i = 0; i < customTags.size(); i++) {
				CustomTag customTag = customTags.get(i);
				String tagName = customTag.getTagName();
				String useCount = customTag.getUseCount();
				// Each tag is displayed as "name count" joined by one space. The delete handlers
				// split on the last space, so "A 3" gives name "A" and count "3".
				String tagNameAndUseCount = tagName + " " + useCount;
				tagNames.add(tagName);
				tagGroup.addTag((CharSequence) tagNameAndUseCount);
			}
		}

	}

	/**
	 * 添加事件监听
	 */
	private void addListeners() {
		titleBar.getBtnLeft().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("isUpdateData", dataChanged);
				setResult(4133, intent);
				finish();
			}
		});
		tagGroup.setmOnTagNeedDeleteListener(new TagGroup.OnTagNeedDeleteListener() {
			
			@Override
			public void onNeedDelete(final TagGroup tagGroup,final String tag) {
				if (deleteEnabled) {
					// The name is everything before the last space, so names with spaces survive:
					// "Blood test 5" gives name "Blood test" and count "5".
					String[] split = tag.split(" ");
					String tagName = tag.substring(0, tag.lastIndexOf(' '));
					String userCount = split[split.length - 1];
					// indexOf returns the first matching name, so duplicate names resolve to the
					// earliest tag.
					final int index = tagNames.indexOf(tagName);
					AlertDialog show = new AlertDialog.Builder(context)
							.setTitle("删除标签")
							.setMessage("该标签已使用" + userCount + "次，是否确定删除此标签？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									onDeleteConfirmed(tagGroup, tag);
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									tagGroup.setTagViewUnChecked(index);
								}
							}).show();
					show.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Runs after both buttons as well as on cancel, so the chip is always
							// left unchecked.
							tagGroup.setTagViewUnChecked(index);
						}
					});
				}
			}
			
			@Override
			public void onDeleteConfirmed(TagGroup tagGroup, String tag) {
				if (deleteEnabled) {
					// Cleared before the request is sent, so a second confirmation during the
					// request does nothing.
					deleteEnabled = false;
					String[] split = tag.split(" ");
					String tagName = tag.substring(0, tag.lastIndexOf(' '));
					int index = tagNames.indexOf(tagName);
					deleteTag(tagGroup, tag, index);
				}
			}
			
			@Override
			public void onDeleteDismissed(TagGroup tagGroup, String tag) {
				
			}
		});
	}
	private void deleteTag(final TagGroup tagGroup, final String tag, int index){
        // Clamps the index to the last tag: with 5 tags an index of 7 becomes 4.
        if(index>customTags.size()-1){
            index = customTags.size()-1;
        }
		String tagId = customTags.get(index).getTagId();
		final int finalIndex = index;
		ApiClient.request(UrlBuilder.build("/app/tags/delete_user_tag", new String[]{"tagId", "userId"}, new String[]{tagId, userId}), new ResponseCallback("utf-8"){
			@Override
			public void onSuccess(BaseEntry baseResult){
				if (baseResult.getErrCode() != 0) {
					deleteEnabled = true;
					ToastUtils.showToast(baseResult.getErrMsg());
					return;
				}
				ToastUtils.showToast("删除成功");
				// Removes the same index from both parallel lists, then removes the chip by its
				// displayed text.
				customTags.remove(finalIndex);
				// keep the name list aligned with customTags so later lookups hit the right tag
				tagNames.remove(finalIndex);
				tagGroup.removeTag(tag);
				deleteEnabled = true;
				dataChanged = true;
			}
		});
		
	}
}
