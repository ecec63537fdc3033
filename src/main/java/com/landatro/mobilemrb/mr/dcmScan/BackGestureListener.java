package com.landatro.mobilemrb.mr.dcmScan;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gestures of the scan viewer: a quick swipe to the right, mostly sideways, asks its listener to
 * go back.
 */
public class BackGestureListener extends GestureDetector.SimpleOnGestureListener {

    private final OnActivityMovementListener listener;

    public BackGestureListener(OnActivityMovementListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 != null && e2 != null && e2.getX() - e1.getX() > 200 && Math.abs(e2.getY() - e1.getY()) < 100) {
            listener.doBack();
            return true;
        }
        return false;
    }
}
