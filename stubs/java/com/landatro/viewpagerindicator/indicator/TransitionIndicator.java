/*
 * Part of the stand-in replacement for the landatro viewpagerindicator library (not served by
 * any registry), written from this app's calls: an indicator whose tabs follow the pager's
 * scrolling. Its listener is called under either of the two names the app's fragments use for
 * the progress callback (onTransitionProgress, which by default hands on to onTransition), and
 * with onTransitionSelected when another tab becomes the selected one.
 */
package com.landatro.viewpagerindicator.indicator;

import android.view.View;

public interface TransitionIndicator {

    void setOnTransitionListener(OnTransitionListener listener);

    interface OnTransitionListener {

        /** The tab at the position is selectPercent (0..1) of the way to being selected. */
        default void onTransitionProgress(View view, int position, float selectPercent) {
            onTransition(view, position, selectPercent);
        }

        /** Same as onTransitionProgress, under the other name the app implements. */
        default void onTransition(View view, int position, float progress) {
        }

        void onTransitionSelected(int position);
    }
}
