/*
 * Stand-in replacement for the zhuxing frame library's HeaderScrollHelper (not served by any
 * registry), written from this app's calls: tells a CollapsingLayout whether the inner
 * scrollable view of the current container is at its top.
 */
package com.zhuxing.frame.view;

import android.view.View;

public class HeaderScrollHelper {

    /** A page that holds the view scrolled below the collapsing header. */
    public interface ScrollableContainer {
        View getScrollableView();
    }

    private ScrollableContainer container;

    public void setCurrentScrollableContainer(ScrollableContainer container) {
        this.container = container;
    }

    /** True when there is no inner view, or it cannot scroll up any further. */
    public boolean isTop() {
        View view = container == null ? null : container.getScrollableView();
        return view == null || !view.canScrollVertically(-1);
    }
}
