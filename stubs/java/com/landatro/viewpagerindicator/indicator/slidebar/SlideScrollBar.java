/*
 * Part of the stand-in replacement for the landatro viewpagerindicator library (not served by
 * any registry), written from this app's calls: the bar drawn under the selected tab, of the
 * colour and height (px) given (the app passes colour 0, transparent, and height 1).
 */
package com.landatro.viewpagerindicator.indicator.slidebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public class SlideScrollBar {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int height;

    public SlideScrollBar(Context context, int color, int height) {
        paint.setColor(color);
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    /** Draws the bar across [left, right) with its bottom at bottom. */
    public void draw(Canvas canvas, float left, float right, float bottom) {
        canvas.drawRect(left, bottom - height, right, bottom, paint);
    }
}
