/*
 * Pairs each page fragment with a tab view for an indicator-backed pager. getCount follows the
 * fragment list, and getViewForTab returns the prebuilt hexagon at the same index. setData swaps
 * both lists at once.
 */
package com.landatro.mobilemrb.friend.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.landatro.mobilemrb.common.view.HexagonView;
import com.landatro.viewpagerindicator.indicator.IndicatorBinder;

import java.util.ArrayList;

/** The old doctors tab's pages: page i is a member's doctor list, its tab the member's hexagon i. */
public class DoctorPagerAdapter extends IndicatorBinder.IndicatorFragmentPagerAdapter {
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private ArrayList<HexagonView> hexagons = new ArrayList<>();

    public DoctorPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void setData(ArrayList<Fragment> fragments, ArrayList<HexagonView> hexagons) {
        // Both lists are kept by reference and must be the same length, since each page index is
        // also used as a hexagon index.
        this.fragments = fragments;
        this.hexagons = hexagons;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public View getViewForTab(int position, View convertView, ViewGroup container) {
        // Ignores convertView and returns the stored hexagon, so the same hexagon object serves as
        // that tab each time.
        return hexagons.get(position);
    }

    @Override
    public Fragment getFragmentForPage(int position) {
        return fragments.get(position);
    }
}
