/*
 * Serves a list of fragments to a ViewPager, with page state saved and restored by
 * FragmentStatePagerAdapter. The page count comes from reportClassCount when it is positive, and
 * otherwise from the fragment list size. setData swaps both values and refreshes. Titles come from
 * an optional title list, which only the first constructor supplies.
 */
package com.landatro.mobilemrb.mr.adapter;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class ViewPagerWithStateFragmentAdpter extends FragmentStatePagerAdapter {
    ArrayList<Fragment> fragmentList;
    ArrayList<String> titleList; // 标签列表
    Handler handler;

    int reportClassCount;

    public ViewPagerWithStateFragmentAdpter(FragmentManager fm, ArrayList<Fragment> fragmentList, ArrayList<String> titleList) {
        super(fm);
        this.fragmentList = fragmentList;
        this.titleList = titleList;
    }

    public ViewPagerWithStateFragmentAdpter(FragmentManager fm, ArrayList<Fragment> fragmentList, int reportClassCount, Handler handler) {

        super(fm);
        this.fragmentList = fragmentList;
        this.reportClassCount = reportClassCount;
        this.handler = handler;
    }

    public ViewPagerWithStateFragmentAdpter(FragmentManager fm) {
        super(fm);
    }

    public void setData(ArrayList<Fragment> fragmentList, int reportClassCount) {
        this.reportClassCount = reportClassCount;

        this.fragmentList = fragmentList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Zero when there is neither a positive count nor a list.
        return reportClassCount > 0 ? reportClassCount : fragmentList != null ? fragmentList.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        if (reportClassCount > 0) {
            try {
                // When reportClassCount exceeds the list size, the out-of-range lookup is caught
                // and the index wraps. With 3 fragments and a count of 5, position 4 yields
                // fragment 4 % 3 = 1.
                return fragmentList.get(position);
            } catch (Exception error) {
                return fragmentList.get(position % fragmentList.size());
            }
        }
        return fragmentList.get(position % fragmentList.size());
    }


    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate its pages on each notifyDataSetChanged,
        // so the fragments passed to setData are shown.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions without a title, or with no title list at all, get an empty string.
        return (titleList == null || titleList.size() <= position) ? "" : titleList.get(position);
    }
}
