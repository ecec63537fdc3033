/*
 * Shows the third password-recovery screen, with a grid of hospital names as check boxes and a
 * text link. The link opens ResetPasswordActivity, and the title bar's back button closes this
 * screen. onCreate binds the views, sets up the title bar, attaches the adapter to the grid and
 * then registers this activity as the click listener for both controls.
 */
package com.landatro.mobilemrb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.launcher.ui.ResetPasswordActivity;

/**
 * 
 * 功能描述：找回密码3
 * 
 */
public class FindPassword_3 extends BaseActivity implements View.OnClickListener {
	private TitleBarView titleBar;
	
	private GridView grid_hospital;
	private TextView tv_phone_verification;
	
	/**
	 * The grid shows one check-box cell per entry, in array order, so editing this array changes
	 * both the grid's size and its labels.
	 */
	String[] hospital_all = new String[]{"北京协和医院","北京上地医院","北京积水潭医院","北京三院上地分院",
			"上海交通大学医院附属医院","中国人民解放军中医院","最多十个字多则显示省略号","北京大学第一医院" };
	@Override
	protected int getLayoutView() {
		return R.layout.activity_findpassword_3;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 1 绑定视图
		bindViews();
		
		titleBar.setTitleText("找回密码");
		titleBar.setBtnLeft(R.drawable.nav_back);
		
		HospitalAdapter hospitalAdapter = new HospitalAdapter();
		grid_hospital.setAdapter(hospitalAdapter);
		
        // Listeners are registered after bindViews, because they need the fields it fills.
        bindListeners();
	}

	
	@Override
	public void initWidget() {

	}
	
	private void bindViews() {
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		grid_hospital = (GridView) findViewById(R.id.gv_hospital_prove);
		tv_phone_verification = (TextView) findViewById(R.id.tv_phone_verification);
	}

	private void bindListeners() {
		titleBar.getBtnLeft().setOnClickListener(this);
		tv_phone_verification.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tv_phone_verification:
			Intent intent = new Intent(context,ResetPasswordActivity.class);
			startActivity(intent);
			break;
		// Going back simply finishes this step and returns to the previous screen in the stack.
		case R.id.title_btn_left:
			finish();
			break;
		default:
			break;
		}
		
	}
	
	//GridView 自定义适配器
	class HospitalAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// With the eight names above, the grid gets eight cells.
			return hospital_all.length;
		}

		@Override
		public Object getItem(int position) {
			return hospital_all[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HospitalHolder hospitalHolder;
			// A new cell is inflated once and keeps its check box in a holder stored as the view's
			// tag. A recycled cell takes the holder back from the tag and skips the inflate and
			// findViewById calls.
			if (convertView == null) {
				// 初始化数据
				hospitalHolder = new HospitalHolder();
				// 加载布局
				convertView = LayoutInflater.from(context).inflate(R.layout.item_findpass_hospital, null);
				// 控件绑定数据
				hospitalHolder.checkBox = (CheckBox) convertView.findViewById(R.id.hospital_checkbox);

				convertView.setTag(hospitalHolder);
			} else {
				hospitalHolder = (HospitalHolder) convertView.getTag();
			}
			// The label is set on every call, because a recycled view still shows the name from
			// its previous position.
			hospitalHolder.checkBox.setText(hospital_all[position]);
			return convertView;
		}
		
	}
	
	/**
	 * Caches the check box of one grid cell so that recycled cells can be relabelled without
	 * another lookup.
	 */
	class HospitalHolder {
		private CheckBox checkBox;
	}
	

}
