/*
 * Serves a fixed fragment list to a pager: position i returns the i-th fragment, and the page
 * count follows the list's size.
 */
package com.landatro.mobilemrb.launcher.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The main screen's pages (home, records, doctors), one fragment each, in the order given.
 */
public class MainaActivityAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;

    public MainaActivityAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // A null list gives zero pages, so the pager shows nothing; getItem still needs a non-null
        // list.
        return fragments == null ? 0 : fragments.size();
    }
}
