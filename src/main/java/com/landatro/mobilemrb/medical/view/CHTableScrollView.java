package com.landatro.mobilemrb.medical.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.landatro.mobilemrb.medical.adapter.VisitRecordAdapter;

/**
 * One horizontally scrolling row of the records timeline (the disease header or a date's cells).
 * The row the finger moves reports its offset to the fragment, which moves every other row along.
 */
public class CHTableScrollView extends HorizontalScrollView {
    private static CHTableScrollView touched;
    private VisitRecordAdapter.TimelineHost fragment;

    public CHTableScrollView(Context context) {
        super(context);
    }

    public CHTableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFragment(VisitRecordAdapter.TimelineHost fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        touched = this;
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (touched == this && fragment != null) {
            fragment.syncScroll(l, t, oldl, oldt);
        }
    }
}
