/*
 * Stand-in replacement for the jhlibrary SwitchButton view (not served by any registry), written
 * from this app's calls: an on/off toggle drawn as a track and a sliding thumb. A tap flips it
 * and calls OnToggleChanged; setToggleOn/Off set it from code (their argument only says
 * whether to animate) without calling the listener. android:checked gives the layout's state.
 */
package com.landatro.jhlibrary.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SwitchButton extends View {

    public interface OnToggleChanged {
        void onToggle(boolean on);
    }

    private static final int COLOR_ON = Color.rgb(76, 217, 100);
    private static final int COLOR_OFF = Color.rgb(200, 200, 200);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean toggleOn;
    /** 0 = thumb at the off end, 1 = at the on end. */
    private float position;
    private ValueAnimator animator;
    private OnToggleChanged listener;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.checked});
        toggleOn = a.getBoolean(0, false);
        a.recycle();
        position = toggleOn ? 1f : 0f;
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    /** Flips the state (animated) and tells the listener. */
    public void toggle() {
        setState(!toggleOn, true);
        if (listener != null) {
            listener.onToggle(toggleOn);
        }
    }

    public void setToggleOn(boolean animate) {
        setState(true, animate);
    }

    public void setToggleOff(boolean animate) {
        setState(false, animate);
    }

    public boolean isToggleOn() {
        return toggleOn;
    }

    public void setOnToggleChanged(OnToggleChanged listener) {
        this.listener = listener;
    }

    private void setState(boolean on, boolean animate) {
        toggleOn = on;
        if (animator != null) {
            animator.cancel();
        }
        float target = on ? 1f : 0f;
        if (!animate) {
            position = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(position, target);
        animator.setDuration(150);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                position = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        int w = resolveSize((int) (50 * d) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int h = resolveSize((int) (30 * d) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float h = bottom - top;
        if (right - left <= h || h <= 0) {
            return;
        }
        paint.setColor(blend(COLOR_OFF, COLOR_ON, position));
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, h / 2, h / 2, paint);
        float cx = left + h / 2 + (right - left - h) * position;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, top + h / 2, h / 2 * 0.85f, paint);
    }

    private static int blend(int from, int to, float f) {
        return Color.rgb(
                (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * f),
                (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * f),
                (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f));
    }
}
