package com.landatro.mobilemrb.mr.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseFragment;
import com.landatro.mobilemrb.launcher.ui.MainActivity;

/**
 * The Records page of the main screen: a title bar (member name that opens the member drawer,
 * the list / category switch, the filter button that opens the matching filter in the right
 * drawer) over the visit list (MRecordListFragment) or the records by category
 * (MRecordCategoryFragment).
 */
public class MrFragment extends BaseFragment implements View.OnClickListener {

    /** Request code of a visit record opened from the list; its result reloads the list. */
    public static final int REQUEST_RECORD_DETAILS = 0x2015;

    private MainActivity mainActivity;
    private Button titleBar_navigation;
    private ImageButton titleBar_filter;
    private RadioGroup rg_mr;
    private MRecordListFragment mRecordListFragment;
    private MRecordCategoryFragment mRecordCategoryFragment;
    private MRecordFilterFragment mRecordFilterFragment;
    private MRecordFilterFragmentClass mRecordFilterFragmentClass;

    public static MrFragment newInstance() {
        return new MrFragment();
    }

    @Override
    public View creatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mr, container, false);
    }

    @Override
    public void initWidget(View view) {
        titleBar_navigation = (Button) view.findViewById(R.id.titleBar_navigation);
        titleBar_filter = (ImageButton) view.findViewById(R.id.titleBar_filter);
        rg_mr = (RadioGroup) view.findViewById(R.id.rg_mr);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        titleBar_navigation.setText(MainApplication.getCurrentMemberName());
        mRecordListFragment = MRecordListFragment.newInstance();
        mRecordListFragment.setParentFragment(this);
        mRecordListFragment.setMainActivity(mainActivity);
        mRecordCategoryFragment = MRecordCategoryFragment.newInstance();
        mRecordCategoryFragment.setParentFragment(this);
        mRecordCategoryFragment.setMainActivity(mainActivity);
        // Both views are added at once, so a member switch (MainActivity.refreshMrAndDoctorData)
        // finds both ready to load.
        getChildFragmentManager().beginTransaction()
                .add(R.id.fl_mr_content, mRecordListFragment)
                .add(R.id.fl_mr_content, mRecordCategoryFragment)
                .hide(mRecordCategoryFragment)
                .commitNowAllowingStateLoss();
    }

    @Override
    public void setListener() {
        titleBar_navigation.setOnClickListener(this);
        titleBar_filter.setOnClickListener(this);
        rg_mr.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showContent(checkedId == R.id.rb_mr_category ? mRecordCategoryFragment : mRecordListFragment);
            }
        });
    }

    /** Shows one of the two views and hides the other. */
    private void showContent(Fragment fragment) {
        Fragment other = fragment == mRecordListFragment ? mRecordCategoryFragment : mRecordListFragment;
        getChildFragmentManager().beginTransaction().hide(other).show(fragment).commitNowAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        if (mainActivity == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.titleBar_navigation:
                mainActivity.openDrawerLayout(Gravity.START);
                break;
            case R.id.titleBar_filter:
                // The list is filtered by MRecordFilterFragment, the categories by
                // MRecordFilterFragmentClass; MainActivity posts the condition when the drawer closes.
                if (rg_mr.getCheckedRadioButtonId() == R.id.rb_mr_category) {
                    if (mRecordFilterFragmentClass == null) {
                        mRecordFilterFragmentClass = new MRecordFilterFragmentClass();
                    }
                    mainActivity.replaceSideSlipFragment(mRecordFilterFragmentClass);
                } else {
                    if (mRecordFilterFragment == null) {
                        mRecordFilterFragment = new MRecordFilterFragment();
                    }
                    mainActivity.replaceSideSlipFragment(mRecordFilterFragment);
                }
                mRecordCategoryFragment.setOpenFlag(false);
                mainActivity.openDrawerLayout(Gravity.END);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A visit changed or deleted in its details screen: the list is loaded again from page 1.
        if (requestCode == REQUEST_RECORD_DETAILS && resultCode == Activity.RESULT_OK) {
            mRecordListFragment.setCurrentPage(1);
            mRecordListFragment.getClinicListByServer();
        }
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public MRecordCategoryFragment getmRecordCategoryFragment() {
        return mRecordCategoryFragment;
    }

    public MRecordListFragment getmRecordListFragment() {
        return mRecordListFragment;
    }

    public MRecordFilterFragment getmRecordFilterFragment() {
        return mRecordFilterFragment;
    }

    public MRecordFilterFragmentClass getmRecordFilterFragmentClass() {
        return mRecordFilterFragmentClass;
    }

    public Button getTitleBar_navigation() {
        return titleBar_navigation;
    }

    public ImageButton getTitleBar_filter() {
        return titleBar_filter;
    }
}
