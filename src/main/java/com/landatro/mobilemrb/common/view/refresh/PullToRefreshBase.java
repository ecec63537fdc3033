/*
 * Drives pull-to-refresh by handling touches in dispatchTouchEvent before the wrapped view sees
 * them. A move away from an end the view cannot scroll past, when the mode allows that end, claims
 * the gesture: the view is sent a cancel, then the chosen indicator's height tracks half the
 * finger distance and its state flips between PULL and RELEASE at its threshold. A release at or
 * past the threshold makes setRefreshing record currentMode, hold the indicator open and call the
 * listener. While refreshing, every touch passes straight through until onRefreshComplete resets
 * both indicators.
 */
package com.landatro.mobilemrb.common.view.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A container around one refreshable list (its only child). Its loading indicators sit inside
 * the list as a header and a footer row of zero height; pulling the list down at its top (or up
 * at its bottom) opens them, and releasing past the indicator's height calls onRefresh, with
 * getCurrentMode() telling which end was pulled. onRefreshComplete closes them again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allowsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * Finger distance is divided by this: a 200px drag opens the indicator 100px.
     */
    private static final float FRICTION = 2f;

    private final T refreshableView;
    private final LoadingLayout headerLayout;
    private final LoadingLayout footerLayout;
    private Mode mode = Mode.PULL_FROM_START;
    /**
     * Which end triggered the latest refresh; only setRefreshing changes it, so before any refresh
     * it reports PULL_FROM_START.
     */
    private Mode currentMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing;
    /**
     * The indicator claimed by the current gesture, or null while the gesture belongs to the
     * wrapped view.
     */
    private LoadingLayout pulling;
    /**
     * Y of the down event, moved to the point where an indicator is claimed so its height starts
     * from zero.
     */
    private float downY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Called from this constructor, before any subclass field initialisers run, so
        // implementations cannot rely on their own instance fields.
        refreshableView = createRefreshableView(context, attrs);
        headerLayout = new LoadingLayout(context, true);
        footerLayout = new LoadingLayout(context, false);
        // Only a ListView gets the indicators, added as non-selectable rows; the header becomes
        // list position 0.
        if (refreshableView instanceof ListView) {
            ((ListView) refreshableView).addHeaderView(headerLayout, null, false);
            ((ListView) refreshableView).addFooterView(footerLayout, null, false);
        }
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Makes the wrapped view (attrs are those of the container). */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    /** The end pulled for the running (or last) refresh. */
    public Mode getCurrentMode() {
        return currentMode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.onRefreshListener = listener;
    }

    /**
     * A new proxy on each call; with both flags false it controls nothing.
     */
    public LoadingLayoutProxy getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        LoadingLayoutProxy proxy = new LoadingLayoutProxy();
        if (includeStart) proxy.add(headerLayout);
        if (includeEnd) proxy.add(footerLayout);
        return proxy;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Both indicators are reset, whichever one refreshed, and pull handling resumes on the next
     * touch.
     */
    public void onRefreshComplete() {
        refreshing = false;
        headerLayout.setState(LoadingLayout.PULL);
        footerLayout.setState(LoadingLayout.PULL);
        headerLayout.setVisibleHeight(0);
        footerLayout.setVisibleHeight(0);
    }

    protected boolean isReadyForPullStart() {
        // canScrollVertically(-1) is false at the top, so ready means the list cannot scroll
        // further up.
        return !refreshableView.canScrollVertically(-1);
    }

    protected boolean isReadyForPullEnd() {
        return !refreshableView.canScrollVertically(1);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While refreshing, disabled or in DISABLED mode, touches go straight to the children.
        if (refreshing || mode == Mode.DISABLED || !isEnabled()) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // Each gesture decides afresh which indicator, if any, it drives.
                pulling = null;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (pulling == null) {
                    // A downward move picks the header only when the list is at its top, an upward
                    // move picks the footer only at its bottom; otherwise the event passes through
                    // and the check repeats on the next move.
                    if (dy > 0 && mode.allowsStart() && isReadyForPullStart()) {
                        pulling = headerLayout;
                    } else if (dy < 0 && mode.allowsEnd() && isReadyForPullEnd()) {
                        pulling = footerLayout;
                    }
                    if (pulling != null) {
                        // Restarting from the current point makes the indicator open from zero
                        // instead of jumping by the distance already travelled.
                        downY = ev.getY();
                        // The list gets a cancel so it ends its own press or scroll handling; the
                        // copy is recycled because obtain took it from a pool.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        return true;
                    }
                    break;
                }
                // Moving back past the start point clamps to 0. Example: 150px below downY the
                // header opens 75px, and shows RELEASE if its content is at most 75px high.
                int height = (int) (Math.max(0f, pulling == headerLayout ? dy : -dy) / FRICTION);
                pulling.setVisibleHeight(height);
                pulling.setState(height >= pulling.getThreshold() ? LoadingLayout.RELEASE : LoadingLayout.PULL);
                // Selecting the last row keeps the growing footer in view.
                if (pulling == footerLayout && refreshableView instanceof ListView) {
                    ListView list = (ListView) refreshableView;
                    list.setSelection(list.getCount() - 1);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling != null) {
                    LoadingLayout layout = pulling;
                    pulling = null;
                    // A cancel never refreshes, even past the threshold; the indicator collapses.
                    if (ev.getAction() == MotionEvent.ACTION_UP && layout.getVisibleHeight() >= layout.getThreshold()) {
                        setRefreshing(layout);
                    } else {
                        layout.setVisibleHeight(0);
                        layout.setState(LoadingLayout.PULL);
                    }
                    // Consumed, so the list gets no up event after its earlier cancel.
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void setRefreshing(LoadingLayout layout) {
        refreshing = true;
        currentMode = layout == headerLayout ? Mode.PULL_FROM_START : Mode.PULL_FROM_END;
        // The indicator is set to exactly its content height while the refresh runs.
        layout.setVisibleHeight(layout.getThreshold());
        layout.setState(LoadingLayout.REFRESHING);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
    }
}
