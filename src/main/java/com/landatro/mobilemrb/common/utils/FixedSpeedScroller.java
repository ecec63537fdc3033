/*
 * Makes every scroll it runs last DURATION milliseconds, whatever duration the caller asks for, so
 * a ViewPager using it turns pages at one fixed pace.
 */
package com.landatro.mobilemrb.common.utils;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/** A ViewPager scroller that always takes the same time to turn a page. */
public class FixedSpeedScroller extends Scroller {

    private static final int DURATION = 500;

    public FixedSpeedScroller(Context context) {
        super(context);
    }

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The requested duration is dropped here, so distance-based timing from the caller has no
        // effect.
        super.startScroll(startX, startY, dx, dy, DURATION);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        // Without this override the base class would use its own default duration.
        super.startScroll(startX, startY, dx, dy, DURATION);
    }
}
