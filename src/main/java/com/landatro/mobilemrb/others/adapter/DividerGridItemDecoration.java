/*
 * Draws grid lines for a RecyclerView. It reserves a strip on the right and bottom of every child,
 * then paints those strips in the home_divider color.
 */
package com.landatro.mobilemrb.others.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.landatro.mobilemrb.R;

/**
 * Thin lines between the cells of a grid: one on the right and one below each cell.
 */
public class DividerGridItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int size;

    public DividerGridItemDecoration(Context context) {
        paint.setColor(context.getResources().getColor(R.color.home_divider));
        // The line width in pixels is the display density truncated to an int and never below 1. A
        // density of 2.75 gives 2, and 0.75 gives 1.
        size = Math.max(1, (int) context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every cell gets the same right and bottom inset, including the last column and the last
        // row.
        outRect.set(0, 0, size, size);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The right strip extends to bottom + size so that it meets the strip under the cell
            // at the corner.
            c.drawRect(child.getRight(), child.getTop(), child.getRight() + size, child.getBottom() + size, paint);
            c.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + size, paint);
        }
    }
}
