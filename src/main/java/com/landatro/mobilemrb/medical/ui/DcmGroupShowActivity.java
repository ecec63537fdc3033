/*
 * Shows every DICOM group of a report as a four-column grid of square cells and hands the tapped
 * group back to the screen that opened it. onCreate reads the group list, the current group index
 * and the document index from the launching intent's extras, sizes the cells from the screen width
 * and gives all three to the adapter. Tapping a cell returns that group and its position with
 * RESULT_OK and closes the screen. titleBar and gridView are used right after super.onCreate, so
 * initWidget must have bound them by then.
 */
package com.landatro.mobilemrb.medical.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.utils.DensityUtil;
import com.landatro.mobilemrb.utils.DeviceInfoUtil;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.common.vo.DcmGroupInfo;
import com.landatro.mobilemrb.medical.dicom.DcmGroupAdapter;

import java.util.ArrayList;

public class DcmGroupShowActivity extends BaseActivity {

	private GridView gridView;
	private ArrayList<DcmGroupInfo> groupList;
	private DcmGroupAdapter adapter;
	private TitleBarView titleBar;
	private int groupIndex;
	private DocIndex docIndex;

	@Override
	protected int getLayoutView() {
		return R.layout.activity_dcm_group_layout;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		groupList = (ArrayList<DcmGroupInfo>) bundle.getSerializable("dcmGroupList");
		// The incoming index is only passed on to the adapter; the result always carries the
		// tapped position instead.
		groupIndex = bundle.getInt("groupIndex");
		docIndex = (DocIndex) bundle.getSerializable("docIndex");
		initTitleBar();
		int screenWidth = DeviceInfoUtil.getScreenWidth(this);
		// four square cells per row, leaving 6dp for spacing
		int itemwh = (int)((screenWidth - DensityUtil.dip2px(this, 6.0F))/4 + 0.5f);
		// Example: on a 1080px-wide screen where 6dp is 18px, each cell comes out about 265px wide
		// and high.
		adapter = new DcmGroupAdapter(this, itemwh, itemwh);
		gridView.setAdapter(adapter);
		adapter.setData(groupList, docIndex, groupIndex);
		initGridListener();
	}

	private void initTitleBar() {
		titleBar.setTitleText("全部");
		titleBar.setBtnLeft(R.drawable.go_back);
		titleBar.setBtnLeftOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without setResult delivers no result data, which the caller's
				// onActivityResult checks before using the index.
				DcmGroupShowActivity.this.finish();
			}
		});
	}

	private void initGridListener() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid position indexes groupList directly, so the adapter must list groups in
				// the same order it received them.
				DcmGroupInfo dcmGroupInfo = groupList.get(position);
				Bundle bundle = new Bundle();
				bundle.putSerializable("dcmGroup", dcmGroupInfo);
				// The caller reads "groupIndex" back to pick the group from its own list.
				bundle.putInt("groupIndex", position);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				DcmGroupShowActivity.this.setResult(Activity.RESULT_OK, intent);
				DcmGroupShowActivity.this.finish();
			}
		});
	}

	protected String getTagName() {
		return "DcmGroupShowActivity";
	}

	@Override
	public void initWidget() {
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		gridView = (GridView) findViewById(R.id.dcm_group_grid);
	}
}
