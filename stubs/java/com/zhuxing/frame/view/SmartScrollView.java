/*
 * Stand-in replacement for the zhuxing frame library's SmartScrollView (not served by any
 * registry), written from this app's calls: a ScrollView that reports when a scroll reaches its
 * top or its bottom.
 */
package com.zhuxing.frame.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class SmartScrollView extends ScrollView {

    public interface ISmartScrollChangedListener {
        void onScrolledToTop();

        void onScrolledToBottom();
    }

    private ISmartScrollChangedListener listener;

    public SmartScrollView(Context context) {
        super(context);
    }

    public SmartScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanScrollChangedListener(ISmartScrollChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener == null || t == oldt) {
            return;
        }
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (t <= 0) {
            listener.onScrolledToTop();
        } else if (child != null && t + getHeight() - getPaddingTop() - getPaddingBottom() >= child.getHeight()) {
            listener.onScrolledToBottom();
        }
    }
}
