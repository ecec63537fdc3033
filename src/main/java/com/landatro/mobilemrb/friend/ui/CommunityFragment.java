/*
 * Fragment for the community screen that only inflates its layout; the BaseFragment hooks for
 * widgets, data and listeners are left empty.
 */
package com.landatro.mobilemrb.friend.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseFragment;

/**
 * 功能：社区
 */

public class CommunityFragment extends BaseFragment{
	/**
	 * 初始化布局
	 */
	@Override
	public View creatView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A null parent means the container's layout params are not applied to the inflated root,
		// which is kept in the inherited rootView field.
		rootView=inflater.inflate(R.layout.fragment_common_community, null);
		return rootView;
	}

	@Override
	public void initWidget(View view) {
	}

	@Override
	public void initData(Bundle savedInstanceState) {
		
	}

	@Override
	public void setListener() {
		
	}
}
