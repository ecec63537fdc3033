/*
 * Draws a section header over the top of a ListView and routes taps on it. The constructor
 * installs an internal scroll listener that tracks whether the list is moving and forwards every
 * event to the listener the caller sets, so the caller's listener never replaces it. On each draw,
 * headerShown maps the first visible row to its adapter position and section. It asks the adapter
 * for a header view only when the section changes, reusing the previous view as convertView, lays
 * it out at full width, and the list paints it over its children. onTouchEvent uses the same check
 * to turn an ACTION_UP inside the header's height into a section callback.
 */
package com.landatro.mobilemrb.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose adapter, when it is a PinnedSectionedHeaderAdapter, has the header of the
 * first visible row's section drawn pinned at the top; a tap on that pinned header calls the
 * OnOverlapClickListener with the section. setIsHiddenHeaderOnScroll(true) hides it while the
 * list scrolls.
 */
public class PinnedHeaderListView extends ListView {

    public interface PinnedSectionedHeaderAdapter extends ListAdapter {
        /** The section of the adapter position (header rows of the list not counted). */
        int getSectionForPosition(int position);

        /**
         * convertView is the header view returned last time, or null at first and after
         * setAdapter, so an implementation may rebind it instead of inflating a new one.
         */
        View getSectionHeaderView(int section, View convertView, ViewGroup parent);
    }

    public interface OnOverlapClickListener {
        void onOverlapClick(int currentSection);
    }

    private PinnedSectionedHeaderAdapter sectionAdapter;
    private View header;
    /**
     * -1 means no header has been built yet; setAdapter resets to it.
     */
    private int currentSection = -1;
    private boolean hiddenOnScroll;
    /**
     * Set by the internal scroll listener: true from the first non-idle scroll state until the
     * list is idle again.
     */
    private boolean scrolling;
    private OnOverlapClickListener overlapClickListener;
    private OnScrollListener userScrollListener;

    public PinnedHeaderListView(Context context) {
        this(context, null);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registered through super so that the override of setOnScrollListener below does not
        // capture it.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // invalidate redraws at once, so with hiddenOnScroll set the pinned header
                // vanishes as scrolling starts and returns when it stops.
                scrolling = scrollState != SCROLL_STATE_IDLE;
                invalidate();
                if (userScrollListener != null) userScrollListener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (userScrollListener != null) userScrollListener.onScroll(view, first, visible, total);
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Stores the caller's listener for forwarding rather than replacing the internal one.
        userScrollListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // An adapter that does not implement the interface is accepted but disables the pinned
        // header. Clearing header and currentSection makes the next draw fetch a fresh header from
        // the new adapter.
        sectionAdapter = adapter instanceof PinnedSectionedHeaderAdapter ? (PinnedSectionedHeaderAdapter) adapter : null;
        header = null;
        currentSection = -1;
        super.setAdapter(adapter);
    }

    public void setIsHiddenHeaderOnScroll(boolean hidden) {
        hiddenOnScroll = hidden;
    }

    public void setOverLapClickListener(OnOverlapClickListener listener) {
        overlapClickListener = listener;
    }

    private boolean headerShown() {
        if (sectionAdapter == null || sectionAdapter.getCount() == 0 || (hiddenOnScroll && scrolling)) return false;
        // Example: with two list header views and first visible position 5, the adapter position
        // is 3. While a list header view is still the top row the position is negative and nothing
        // is pinned.
        int position = getFirstVisiblePosition() - getHeaderViewsCount();
        if (position < 0 || position >= sectionAdapter.getCount()) return false;
        int section = sectionAdapter.getSectionForPosition(position);
        // The header view is rebuilt only on a section change, or when none exists yet.
        if (section != currentSection || header == null) {
            header = sectionAdapter.getSectionHeaderView(section, header, this);
            currentSection = section;
        }
        // Measured at the list's exact width with free height and placed at the top-left, so its
        // height sets the tap area onTouchEvent checks.
        header.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        header.layout(0, 0, getWidth(), header.getMeasuredHeight());
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the header paints over them.
        super.dispatchDraw(canvas);
        if (headerShown()) {
            header.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // headerShown is rechecked so a tap is not taken while the header is hidden by scrolling
        // or the top row has no section. Only the release is consumed; down and move events still
        // reach the list.
        if (ev.getAction() == MotionEvent.ACTION_UP && overlapClickListener != null && header != null
                && headerShown() && ev.getY() <= header.getHeight()) {
            overlapClickListener.onOverlapClick(currentSection);
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
