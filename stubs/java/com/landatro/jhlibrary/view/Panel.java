/*
 * Stand-in replacement for the jhlibrary Panel view (not served by any registry), written from
 * this app's calls: a vertical layout holding a handle and a content view; a tap on the handle
 * slides the content open or closed (its height grows from or shrinks to nothing, so the panel
 * opens away from the side its layout anchors it to), and the listener hears of each change.
 * The layout names the two children with app:panel_handle and app:panel_content (see
 * res/values/attrs_stubs.xml), or gives the handle first and the content second. The panel
 * starts closed when its content is GONE in the layout, open otherwise.
 */
package com.landatro.jhlibrary.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.landatro.mobilemrb.R;

public class Panel extends LinearLayout {

    public interface OnPanelListener {
        void onPanelClosed(Panel panel);

        void onPanelOpened(Panel panel);
    }

    private static final int DURATION_MS = 250;

    private final int handleId;
    private final int contentId;
    private View handle;
    private View content;
    private boolean open;
    private OnPanelListener listener;
    private ValueAnimator animator;

    public Panel(Context context) {
        this(context, null);
    }

    public Panel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Panel);
        handleId = a.getResourceId(R.styleable.Panel_panel_handle, View.NO_ID);
        contentId = a.getResourceId(R.styleable.Panel_panel_content, View.NO_ID);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findParts();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (handle == null || content == null) {
            findParts();
        }
    }

    private void findParts() {
        View h = handleId != View.NO_ID ? findViewById(handleId) : getChildCount() > 0 ? getChildAt(0) : null;
        View c = contentId != View.NO_ID ? findViewById(contentId) : getChildCount() > 1 ? getChildAt(1) : null;
        if (h != null && h != handle) {
            handle = h;
            handle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOpen(!open, true);
                }
            });
        }
        if (c != null && c != content) {
            content = c;
            open = content.getVisibility() == VISIBLE;
        }
    }

    public void setOnPanelListener(OnPanelListener listener) {
        this.listener = listener;
    }

    public boolean isOpen() {
        return open;
    }

    /** Opens or closes the content; false when it already is so (or there is no content). */
    public boolean setOpen(boolean open, boolean animate) {
        if (content == null || open == this.open) {
            return false;
        }
        this.open = open;
        if (animator != null) {
            animator.cancel();
        }
        final ViewGroup.LayoutParams lp = content.getLayoutParams();
        final int declaredHeight = lp.height;
        if (!animate || getWidth() == 0) {
            content.setVisibility(open ? VISIBLE : GONE);
            notifyListener();
            return true;
        }
        int from = content.getVisibility() == VISIBLE ? content.getHeight() : 0;
        int to = 0;
        if (open) {
            content.setVisibility(VISIBLE);
            int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
            int heightSpec = declaredHeight > 0 ? MeasureSpec.makeMeasureSpec(declaredHeight, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            content.measure(widthSpec, heightSpec);
            to = content.getMeasuredHeight();
        }
        animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.height = (Integer) animation.getAnimatedValue();
                content.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                lp.height = declaredHeight;
                content.setLayoutParams(lp);
                if (!cancelled) {
                    content.setVisibility(Panel.this.open ? VISIBLE : GONE);
                    notifyListener();
                }
            }
        });
        animator.start();
        return true;
    }

    private void notifyListener() {
        if (listener == null) {
            return;
        }
        if (open) {
            listener.onPanelOpened(this);
        } else {
            listener.onPanelClosed(this);
        }
    }
}
