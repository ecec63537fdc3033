/*
 * Feeds a ViewPager with plain View pages taken from a list. The object handed to the pager for
 * each page is the View itself, which is added to the container when the page is created and
 * removed when it is destroyed. setViews can replace the list later, and it also refreshes the
 * pager.
 */
package com.landatro.mobilemrb.common.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.landatro.mobilemrb.common.entry.Patient;

import java.util.ArrayList;

/**
 * 为ViewPager设计的View适配器
 */
public class ViewPagerWithViewAdpter extends PagerAdapter {
	ArrayList<View> views;
    ArrayList<Patient> patients;
	ArrayList<String> titles;
    private int lastCount = 0;
	public ViewPagerWithViewAdpter() {
		super();
	}

	public ViewPagerWithViewAdpter(ArrayList<View> views) {
		super();
		this.views = views;
	}
	
	public ViewPagerWithViewAdpter(ArrayList<View> views,
			ArrayList<String> titles) {
		super();
		this.views = views;
		this.titles = titles;
	}


    @Override
    public int getItemPosition(Object object) {
        //必须重写此方法否则notifyDatasetChanged()不起作用。
        return POSITION_NONE;
    }

    public void setViews(ArrayList<View> views){
        this.views = views;
        notifyDataSetChanged();
    }
    @Override
    public void notifyDataSetChanged() {
        // The page count is recorded before the pager is told of the change, so lastCount holds
        // the size of the list as of the latest refresh.
        lastCount = getCount();
        super.notifyDataSetChanged();
    }

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
        // The position must lie inside the views list, and a View that already has a parent cannot
        // be added to the container again.
        View child = views.get(position);
        int count = container.getChildCount();
        container.addView(child);
		return child;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the View itself, so a page matches its key only by identity.
		return view == object;
	}

	// 销毁显示标签的方法
	@Override
	public void destroyItem(ViewGroup container, int position,
                            Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		// A null list counts as zero pages, which is the state after the no-argument constructor
		// until setViews is called.
		return views != null ? views.size() : 0;
	}

}
