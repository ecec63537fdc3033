/*
 * Part of the stand-in replacement for the landatro viewpagerindicator library (not served by
 * any registry), written from this app's calls: a horizontally scrolling row of the adapter's
 * tab views, with a slide bar under the selected tab. A tap on a tab (one that does not handle
 * the tap itself) is handed to the IndicatorBinder; the selected tab is scrolled into view.
 */
package com.landatro.viewpagerindicator.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.landatro.viewpagerindicator.indicator.slidebar.SlideScrollBar;

import java.util.ArrayList;
import java.util.List;

public class ScrollIndicatorView extends HorizontalScrollView implements TransitionIndicator {

    interface OnTabClickListener {
        void onTabClick(View tab, int position);
    }

    private final LinearLayout container;
    private final List<View> tabs = new ArrayList<>();
    private boolean splitAuto;
    private SlideScrollBar scrollBar;
    private OnTransitionListener transitionListener;
    private OnTabClickListener tabClickListener;
    private int selected = -1;
    private int scrollPosition;
    private float scrollOffset;

    public ScrollIndicatorView(Context context) {
        this(context, null);
    }

    public ScrollIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setWillNotDraw(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** True: the tabs share the width equally; false: each keeps its own width and the row scrolls. */
    public void setSplitAuto(boolean splitAuto) {
        this.splitAuto = splitAuto;
        setFillViewport(splitAuto);
        for (int i = 0; i < container.getChildCount(); i++) {
            container.getChildAt(i).setLayoutParams(tabParams());
        }
    }

    public void setScrollBar(SlideScrollBar scrollBar) {
        this.scrollBar = scrollBar;
        invalidate();
    }

    @Override
    public void setOnTransitionListener(OnTransitionListener listener) {
        this.transitionListener = listener;
    }

    void setOnTabClickListener(OnTabClickListener listener) {
        this.tabClickListener = listener;
    }

    private LinearLayout.LayoutParams tabParams() {
        return splitAuto
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** Replaces the tabs with these views, keeping the selected index. */
    void setTabs(List<View> views) {
        container.removeAllViews();
        tabs.clear();
        for (int i = 0; i < views.size(); i++) {
            final View tab = views.get(i);
            if (tab.getParent() instanceof ViewGroup) {
                ((ViewGroup) tab.getParent()).removeView(tab);
            }
            final int position = i;
            FrameLayout holder = new FrameLayout(getContext());
            holder.addView(tab);
            holder.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tabClickListener != null) {
                        tabClickListener.onTabClick(tab, position);
                    }
                }
            });
            container.addView(holder, tabParams());
            tabs.add(tab);
        }
        if (selected >= tabs.size()) {
            selected = tabs.isEmpty() ? -1 : tabs.size() - 1;
        }
        invalidate();
    }

    int getTabCount() {
        return tabs.size();
    }

    View getTab(int position) {
        return position >= 0 && position < tabs.size() ? tabs.get(position) : null;
    }

    int getSelected() {
        return selected;
    }

    /** Selects the tab; the listener hears of it when it changes, or always when forced. */
    void setCurrentItem(int position, boolean force) {
        if (position < 0 || position >= tabs.size()) {
            return;
        }
        boolean changed = position != selected;
        selected = position;
        for (int i = 0; i < container.getChildCount(); i++) {
            container.getChildAt(i).setSelected(i == position);
        }
        scrollPosition = position;
        scrollOffset = 0;
        scrollTabIntoView(position);
        invalidate();
        if ((changed || force) && transitionListener != null) {
            transitionListener.onTransitionSelected(position);
        }
    }

    private void scrollTabIntoView(final int position) {
        post(new Runnable() {
            @Override
            public void run() {
                if (position >= container.getChildCount()) {
                    return;
                }
                View holder = container.getChildAt(position);
                int target = holder.getLeft() + holder.getWidth() / 2 - getWidth() / 2;
                smoothScrollTo(Math.max(0, target), 0);
            }
        });
    }

    /** The pager moved offset (0..1) of the way from position to position + 1. */
    void onPageScrolled(int position, float offset) {
        scrollPosition = position;
        scrollOffset = offset;
        if (transitionListener != null) {
            View from = getTab(position);
            if (from != null) {
                transitionListener.onTransitionProgress(from, position, 1f - offset);
            }
            View to = getTab(position + 1);
            if (to != null && offset > 0) {
                transitionListener.onTransitionProgress(to, position + 1, offset);
            }
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (scrollBar == null || scrollPosition < 0 || scrollPosition >= container.getChildCount()) {
            return;
        }
        View from = container.getChildAt(scrollPosition);
        float left = from.getLeft();
        float right = from.getRight();
        if (scrollOffset > 0 && scrollPosition + 1 < container.getChildCount()) {
            View to = container.getChildAt(scrollPosition + 1);
            left += (to.getLeft() - left) * scrollOffset;
            right += (to.getRight() - right) * scrollOffset;
        }
        float x0 = container.getLeft();
        scrollBar.draw(canvas, x0 + left, x0 + right, getHeight() - getPaddingBottom());
    }
}
