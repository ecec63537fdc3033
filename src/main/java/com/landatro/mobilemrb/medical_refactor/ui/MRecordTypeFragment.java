/*
 * Type tab child of the medical record screen; it only inflates its layout, and its setup hooks do
 * nothing.
 */
package com.landatro.mobilemrb.medical_refactor.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseFragment;

public class MRecordTypeFragment extends BaseFragment {

	@Override
	public View creatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated with a null parent, so container's layout parameters are not applied.
		View view = inflater.inflate(R.layout.fragment_mrecord_type, null);

		return view;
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
