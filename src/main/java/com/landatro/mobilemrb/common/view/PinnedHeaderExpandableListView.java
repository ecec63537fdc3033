/*
 * headerShown does the work. It maps the first visible row to its group and, only when that group
 * is expanded, lets the listener fill the header, remembers the group and lays the header out at
 * the top across the list's width. dispatchDraw calls it after the rows, so the header covers
 * them. onTouchEvent calls it to check whether a release landed on the header.
 */
package com.landatro.mobilemrb.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that draws, pinned at its top, the header of the first visible group
 * while that group is expanded (the OnHeaderUpdateListener gives the view and fills it); a tap
 * on the pinned header collapses that group.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView {

    public interface OnHeaderUpdateListener {
        View getPinnedHeader();

        void updatePinnedHeader(View headerView, int firstVisibleGroupPos);
    }

    private OnHeaderUpdateListener headerUpdateListener;
    private View header;
    /**
     * Stays -1 until a header has been shown, and is only read after headerShown returns true.
     */
    private int headerGroup = -1;

    public PinnedHeaderExpandableListView(Context context) {
        super(context);
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnHeaderUpdateListener(OnHeaderUpdateListener listener) {
        headerUpdateListener = listener;
        // The header view is fetched once here; a null listener clears it, which makes headerShown
        // return false.
        header = listener == null ? null : listener.getPinnedHeader();
    }

    private boolean headerShown() {
        if (header == null || getChildCount() == 0) return false;
        // The flat position is turned into a packed one, so a visible child row still maps to its
        // group.
        long packed = getExpandableListPosition(getFirstVisiblePosition());
        int group = getPackedPositionGroup(packed);
        if (group < 0 || !isGroupExpanded(group)) return false;
        headerUpdateListener.updatePinnedHeader(header, group);
        headerGroup = group;
        // The width is fixed to the list's width; the height is left to the header's content.
        header.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        header.layout(0, 0, getWidth(), header.getMeasuredHeight());
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerShown()) {
            header.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only the release is checked, against the header's height measured from the list's top.
        if (ev.getAction() == MotionEvent.ACTION_UP && headerShown() && ev.getY() <= header.getHeight()) {
            collapseGroup(headerGroup);
            // Selecting the now-collapsed group brings its row into view.
            setSelectedGroup(headerGroup);
            // The tap is consumed so the rows under the header do not also handle it.
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
