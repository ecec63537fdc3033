package com.landatro.mobilemrb.medical_refactor.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseFragment;

/**
 * Child of MRecordFragment for the list tab; only inflates fragment_mrecord_list_old (the current
 * list's fragment_mrecord_list needs the loading that mr.ui.MRecordListFragment does), and its init
 * hooks do nothing.
 */
public class MRecordListFragment extends BaseFragment {

	@Override
	public View creatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_mrecord_list_old, null);

		return view;
	}

	@Override
	public void initData(Bundle savedInstanceState) {

	}

	@Override
	public void initWidget(View view) {

	}

	@Override
	public void setListener() {

	}

}
