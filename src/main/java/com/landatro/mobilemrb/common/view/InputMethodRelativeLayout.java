/*
 * Infers a keyboard show or hide from changes in this layout's own height, so it only reacts when
 * the window resizes for the keyboard.
 */
package com.landatro.mobilemrb.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** A RelativeLayout that tells when the soft keyboard shows (it shrank) or hides (it grew back). */
public class InputMethodRelativeLayout extends RelativeLayout {

    public interface SizeChangeListener {
        void onSizeChanged(boolean visible, int w, int h);
    }

    private SizeChangeListener listener;

    public InputMethodRelativeLayout(Context context) {
        super(context);
    }

    public InputMethodRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListenner(SizeChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // An oldh of 0 marks the first layout, and any width change, such as a rotation, is
        // ignored. A height shrinking from 1800 to 1000 px reports visible as true.
        if (listener != null && oldh != 0 && w == oldw && h != oldh) {
            listener.onSizeChanged(h < oldh, w, h);
        }
    }
}
