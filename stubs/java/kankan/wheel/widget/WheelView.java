/*
 * Part of the stand-in replacement for the kankan wheel widget (not served by any registry),
 * written from this app's calls: a vertical picker wheel that shows its adapter's items, scrolls
 * and flings under the finger, settles on the item nearest the centre line and gives that
 * item's index as the current item.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelView extends View {

    /** Rows shown at once; the middle one is the current item. */
    private static final int VISIBLE_ITEMS = 5;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;
    private final int itemHeight;
    private ArrayWheelAdapter<?> adapter;
    /** Scroll position in px: item i is centred at i * itemHeight. */
    private int offset;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = getResources().getDisplayMetrics().density;
        itemHeight = (int) (36 * d);
        textPaint.setTextSize(17 * d);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(Color.rgb(200, 200, 200));
        linePaint.setStrokeWidth(Math.max(1f, d));
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                setOffset(offset + (int) distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                scroller.fling(0, offset, 0, (int) -velocityY, 0, 0, 0, maxOffset());
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap above or below the centre row moves that row to the centre.
                int rows = Math.round((e.getY() - getHeight() / 2f) / itemHeight);
                settleTo(getCurrentItem() + rows);
                return true;
            }
        });
    }

    /**
     * Only an ArrayWheelAdapter is accepted here, whereas the kankan WheelView's setViewAdapter
     * takes any WheelViewAdapter.
     */
    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        scroller.forceFinished(true);
        offset = 0;
        invalidate();
    }

    /** The index of the item on the centre line. */
    public int getCurrentItem() {
        int count = count();
        if (count == 0) {
            return 0;
        }
        return Math.max(0, Math.min(count - 1, Math.round((float) offset / itemHeight)));
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int maxOffset() {
        return Math.max(0, (count() - 1) * itemHeight);
    }

    /**
     * Clamping to 0..maxOffset stops the wheel at its first and last items, while the kankan
     * WheelView can wrap from the last item to the first once setCyclic(true) is set.
     */
    private void setOffset(int value) {
        offset = Math.max(0, Math.min(value, maxOffset()));
        invalidate();
    }

    /**
     * Moving to another item here notifies nothing, whereas the kankan WheelView reports each
     * change of item to listeners added with addChangingListener.
     */
    private void settleTo(int index) {
        int target = Math.max(0, Math.min(index, count() - 1)) * itemHeight;
        scroller.startScroll(0, offset, 0, target - offset, 200);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            setOffset(scroller.getCurrY());
            if (scroller.isFinished() && offset % itemHeight != 0) {
                settleTo(getCurrentItem());
            }
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || count() == 0) {
            return false;
        }
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()
                && offset % itemHeight != 0) {
            settleTo(getCurrentItem());
        }
        return handled || action == MotionEvent.ACTION_UP;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The desired height is fixed at five rows here, whereas the kankan WheelView takes its
        // row count from setVisibleItems.
        int h = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        int w = (int) (textPaint.getTextSize() * 4) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float cx = getWidth() / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
        int count = count();
        if (count == 0) {
            return;
        }
        int current = getCurrentItem();
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baselineShift = -(fm.ascent + fm.descent) / 2f;
        int half = getHeight() / itemHeight / 2 + 1;
        for (int i = Math.max(0, current - half); i <= Math.min(count - 1, current + half); i++) {
            float y = centerY + i * itemHeight - offset;
            float distance = Math.min(1f, Math.abs(y - centerY) / (getHeight() / 2f));
            textPaint.setColor(i == current ? Color.BLACK : Color.GRAY);
            textPaint.setAlpha((int) (255 * (1f - 0.7f * distance)));
            CharSequence text = adapter.getItemText(i);
            if (text != null) {
                canvas.drawText(text.toString(), cx, y + baselineShift, textPaint);
            }
        }
    }
}
