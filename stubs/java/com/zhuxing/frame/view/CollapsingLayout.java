/*
 * Stand-in replacement for the zhuxing frame library's CollapsingLayout (not served by any
 * registry), written from this app's calls: a vertical layout whose first child is a header
 * that scrolls away (up to its height less the top offset) before the current container's
 * scrollable view scrolls, and back once that view is at its top; each move is reported.
 */
package com.zhuxing.frame.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.OverScroller;

public class CollapsingLayout extends LinearLayout {

    /** Called with the header's scrolled distance and the largest one, both in px. */
    public interface OnScrollListener {
        void onScroll(int currentY, int maxY);
    }

    private final HeaderScrollHelper scrollHelper = new HeaderScrollHelper();
    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private OnScrollListener onScrollListener;

    private int topOffset;
    private int maxY;
    private float downX, downY, lastY;
    private boolean verticalDrag;
    private boolean consuming;

    public CollapsingLayout(Context context) {
        this(context, null);
    }

    public CollapsingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        scroller = new OverScroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    public void setCurrentScrollableContainer(HeaderScrollHelper.ScrollableContainer container) {
        scrollHelper.setCurrentScrollableContainer(container);
    }

    /** The height kept on screen above the content once the header is collapsed. */
    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
        requestLayout();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.onScrollListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View header = getChildCount() > 0 ? getChildAt(0) : null;
        if (header == null || header.getVisibility() == GONE
                || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            maxY = 0;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int height = MeasureSpec.getSize(heightMeasureSpec);
        measureChildWithMargins(header, widthMeasureSpec, 0,
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST), 0);
        LayoutParams lp = (LayoutParams) header.getLayoutParams();
        int headerHeight = header.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        maxY = Math.max(0, headerHeight - topOffset);
        // The content below the header gets the whole height less the top offset, so it fills
        // the screen once the header has scrolled away.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + maxY, MeasureSpec.EXACTLY));
        setMeasuredDimension(getMeasuredWidth(), height);
        if (getScrollY() > maxY) {
            scrollTo(0, maxY);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        int clamped = Math.max(0, Math.min(y, maxY));
        int old = getScrollY();
        super.scrollTo(0, clamped);
        if (clamped != old && onScrollListener != null && maxY > 0) {
            onScrollListener.onScroll(clamped, maxY);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastY = y;
                verticalDrag = false;
                consuming = false;
                scroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE: {
                float dy = lastY - y;
                lastY = y;
                if (!verticalDrag) {
                    float ady = Math.abs(y - downY);
                    if (ady > touchSlop && ady > Math.abs(x - downX)) {
                        verticalDrag = true;
                    } else {
                        break;
                    }
                }
                boolean collapse = dy > 0 && getScrollY() < maxY;
                boolean expand = dy < 0 && getScrollY() > 0 && scrollHelper.isTop();
                if (collapse || expand) {
                    scrollBy(0, Math.round(dy));
                    if (!consuming) {
                        consuming = true;
                        sendToChildren(ev, MotionEvent.ACTION_CANCEL);
                    }
                    return true;
                } else if (consuming) {
                    // The header is done: the rest of the drag goes to the content again.
                    consuming = false;
                    sendToChildren(ev, MotionEvent.ACTION_DOWN);
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasConsuming = consuming;
                consuming = false;
                if (wasConsuming) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int vy = (int) velocityTracker.getYVelocity();
                    if (Math.abs(vy) > minFlingVelocity && (vy < 0 || scrollHelper.isTop())) {
                        scroller.fling(0, getScrollY(), 0, -vy, 0, 0, 0, maxY);
                        postInvalidateOnAnimation();
                    }
                }
                velocityTracker.recycle();
                velocityTracker = null;
                if (wasConsuming) {
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void sendToChildren(MotionEvent ev, int action) {
        MotionEvent copy = MotionEvent.obtain(ev);
        copy.setAction(action);
        super.dispatchTouchEvent(copy);
        copy.recycle();
    }
}
