/*
 * Part of the stand-in replacement for the landatro viewpagerindicator library (not served by
 * any registry), written from this app's calls: binds a ScrollIndicatorView to a ViewPager
 * through one adapter that gives both the tab views and the page fragments, and keeps the two
 * in step both ways: a tapped tab turns the pager to its page, a page change selects its tab,
 * and both listener kinds hear of it.
 */
package com.landatro.viewpagerindicator.indicator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class IndicatorBinder {

    public interface OnIndicatorListener {
        void onItemSelected(View view, int position);

        void onItemChanged(int previousPos, int currentPos);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int preItem, int currentItem);

        void onItemClicked(View selectedView, int selectedPos);
    }

    /**
     * The base of the app's pager adapters: getCount() pages, each a fragment, and
     * getTabCount() tabs (by default one a page; more when the row ends with extra tabs, such as
     * an "add" tab, that have no page). notifyDataSetChanged() updates pages and tabs.
     */
    public abstract static class IndicatorFragmentPagerAdapter {

        private final FragmentPagerAdapter pagerAdapter;
        private final List<View> tabViews = new ArrayList<>();
        private IndicatorBinder binder;

        public IndicatorFragmentPagerAdapter(FragmentManager fragmentManager) {
            pagerAdapter = new FragmentPagerAdapter(fragmentManager) {
                @Override
                public Fragment getItem(int position) {
                    return getFragmentForPage(position);
                }

                @Override
                public int getCount() {
                    return IndicatorFragmentPagerAdapter.this.getCount();
                }

                @Override
                public long getItemId(int position) {
                    // Pages are named by their fragment, so a rebuilt list that keeps a fragment
                    // at another index still shows that fragment.
                    return System.identityHashCode(getFragmentForPage(position));
                }

                @Override
                public int getItemPosition(Object object) {
                    for (int i = 0; i < getCount(); i++) {
                        if (getFragmentForPage(i) == object) {
                            return i;
                        }
                    }
                    return POSITION_NONE;
                }
            };
        }

        /** The number of pages. */
        public abstract int getCount();

        /** The number of tabs; getCount() unless the adapter adds tabs without pages. */
        public int getTabCount() {
            return getCount();
        }

        /** The tab view at the position; convertView is the one given last time, or null. */
        public abstract View getViewForTab(int position, View convertView, ViewGroup container);

        public abstract Fragment getFragmentForPage(int position);

        public void notifyDataSetChanged() {
            pagerAdapter.notifyDataSetChanged();
            if (binder != null) {
                binder.indicator.setTabs(buildTabs(binder.indicator));
            }
        }

        PagerAdapter getPagerAdapter() {
            return pagerAdapter;
        }

        List<View> buildTabs(ViewGroup container) {
            List<View> views = new ArrayList<>();
            for (int i = 0; i < getTabCount(); i++) {
                View convert = i < tabViews.size() ? tabViews.get(i) : null;
                views.add(getViewForTab(i, convert, container));
            }
            tabViews.clear();
            tabViews.addAll(views);
            return views;
        }
    }

    private final ScrollIndicatorView indicator;
    private final ViewPager viewPager;
    private IndicatorFragmentPagerAdapter adapter;
    private OnIndicatorListener onIndicatorListener;
    private OnItemSelectedListener onItemSelectedListener;
    private int currentItem;

    public IndicatorBinder(ScrollIndicatorView indicator, ViewPager viewPager) {
        this.indicator = indicator;
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                IndicatorBinder.this.indicator.onPageScrolled(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                pageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        indicator.setOnTabClickListener(new ScrollIndicatorView.OnTabClickListener() {
            @Override
            public void onTabClick(View tab, int position) {
                if (onItemSelectedListener != null) {
                    onItemSelectedListener.onItemClicked(tab, position);
                }
                if (adapter != null && position < adapter.getCount()) {
                    IndicatorBinder.this.viewPager.setCurrentItem(position, true);
                }
            }
        });
    }

    private void pageSelected(int position) {
        int previous = currentItem;
        currentItem = position;
        indicator.setCurrentItem(position, false);
        if (onIndicatorListener != null) {
            onIndicatorListener.onItemSelected(indicator.getTab(position), position);
            onIndicatorListener.onItemChanged(previous, position);
        }
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(previous, position);
        }
    }

    public void setAdapter(IndicatorFragmentPagerAdapter adapter) {
        this.adapter = adapter;
        adapter.binder = this;
        indicator.setTabs(adapter.buildTabs(indicator));
        viewPager.setAdapter(adapter.getPagerAdapter());
        currentItem = viewPager.getCurrentItem();
        indicator.setCurrentItem(currentItem, false);
    }

    public void setCurrentItem(int item, boolean animate) {
        if (adapter == null || item < 0 || item >= adapter.getCount()) {
            return;
        }
        if (viewPager.getCurrentItem() != item) {
            // The pager reports the change through onPageSelected.
            viewPager.setCurrentItem(item, animate);
        } else {
            indicator.setCurrentItem(item, false);
        }
    }

    /** Rebuilds the tabs from the adapter and selects the pager's page again, telling the listener. */
    public void refresh() {
        if (adapter == null) {
            return;
        }
        indicator.setTabs(adapter.buildTabs(indicator));
        indicator.setCurrentItem(viewPager.getCurrentItem(), true);
    }

    public void setOnIndicatorListener(OnIndicatorListener listener) {
        this.onIndicatorListener = listener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }
}
