/*
 * Supplies a ViewPager with Fragment pages from a list that the caller passes in, with optional
 * tab titles from a parallel list of strings. The constructor keeps both lists by reference, so
 * the pager sees any later change to them. The FragmentManager given to the constructor hosts the
 * fragments.
 */
package com.landatro.mobilemrb.common.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 为ViewPager设计的Fragment适配器
 */
public class ViewPagerWithFragmentAdpter extends FragmentPagerAdapter {
    ArrayList<Fragment> fragments;
    ArrayList<String> titles;

    public ViewPagerWithFragmentAdpter(FragmentManager fm,
                                       ArrayList<Fragment> fragmentList,
                                       ArrayList<String> titleList) {
        super(fm);
        this.fragments = fragmentList;
        this.titles = titleList;
    }

    @Override
    public Fragment getItem(int position) {
        // The index is reduced modulo the list size, so position 5 in a three-fragment list
        // returns the fragment at index 2.
        return fragments.get(position % fragments.size());
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE marks every current page as stale, so each notifyDataSetChanged
        // call makes the pager rebuild all its pages.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return fragments != null ? fragments.size() : 0;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        // A missing titles list or a position past its end gives an empty title, so the list may
        // hold fewer titles than there are fragments.
        return titles != null && titles.size() > position ? titles.get(position) : "";
    }
}
