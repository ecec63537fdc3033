/*
 * Watches the list's touches and turns a press, hold and release into one reorder or removal.
 * ACTION_DOWN picks the row under the finger and records it in from and dragged; ACTION_MOVE only
 * keeps the gesture while a drag is on; ACTION_UP or ACTION_CANCEL ends it, restoring the row's
 * alpha, and UP works out the target row. The row itself does not move while dragged; only the
 * listeners change the data.
 */
package com.landatro.mobilemrb.member.dslv;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Starts a drag when a row is touched on its drag handle (setDragHandleId; with none, anywhere on
 * the row), dims the row while it moves, and on release hands the row's old and new positions to
 * the list's DropListener. With removing enabled, a row let go beside the list goes to the
 * RemoveListener instead.
 */
public class DragSortController implements View.OnTouchListener {

    public static final int ON_DOWN = 0;
    public static final int ON_DRAG = 1;
    public static final int ON_LONG_PRESS = 2;
    public static final int CLICK_REMOVE = 0;
    public static final int FLING_REMOVE = 1;

    private final DragSortListView listView;
    private int dragInitMode = ON_DOWN;
    private boolean removeEnabled;
    private int removeMode = FLING_REMOVE;
    private boolean sortEnabled = true;
    private int dragHandleId;
    /**
     * INVALID_POSITION means no drag is in progress; MOVE, UP and CANCEL check this first.
     */
    private int from = AdapterView.INVALID_POSITION;
    private View dragged;

    public DragSortController(DragSortListView listView) {
        this.listView = listView;
    }

    public void setDragInitMode(int mode) {
        this.dragInitMode = mode;
    }

    public void setRemoveEnabled(boolean enabled) {
        this.removeEnabled = enabled;
    }

    public void setRemoveMode(int mode) {
        this.removeMode = mode;
    }

    public void setSortEnabled(boolean enabled) {
        this.sortEnabled = enabled;
    }

    public void setDragHandleId(int id) {
        this.dragHandleId = id;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int pos = listView.pointToPosition(x, y);
                // Returning false leaves the touch to the list, for instance to scroll, when
                // sorting is off or the press is not on a row.
                if (!sortEnabled || pos == AdapterView.INVALID_POSITION) {
                    return false;
                }
                // pointToPosition gives an adapter position, so the first visible position is
                // subtracted to reach the row's child index.
                View row = listView.getChildAt(pos - listView.getFirstVisiblePosition());
                View handle = dragHandleId == 0 ? null : row.findViewById(dragHandleId);
                if (handle != null) {
                    // The handle's bounds are mapped into the row's coordinates and the touch
                    // point is shifted by the row's left and top, so both sit in the same frame
                    // for the contains test; a row without that handle id accepts a press
                    // anywhere.
                    Rect r = new Rect(0, 0, handle.getWidth(), handle.getHeight());
                    ((android.view.ViewGroup) row).offsetDescendantRectToMyCoords(handle, r);
                    if (!r.contains(x - row.getLeft(), y - row.getTop())) {
                        return false;
                    }
                }
                from = pos;
                dragged = row;
                dragged.setAlpha(listView.getFloatAlpha());
                return true;
            case MotionEvent.ACTION_MOVE:
                return from != AdapterView.INVALID_POSITION;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (from == AdapterView.INVALID_POSITION) {
                    return false;
                }
                int start = from;
                // Cleared before any listener runs, so a listener that redraws the list, or any
                // later event, finds no drag in progress.
                from = AdapterView.INVALID_POSITION;
                dragged.setAlpha(1f);
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture only restores the row; neither listener is called.
                    return true;
                }
                // Only a release left or right of the list's width removes; with no remove
                // listener the row falls through to a normal drop.
                if (removeEnabled && (x < 0 || x > listView.getWidth()) && listView.getRemoveListener() != null) {
                    listView.getRemoveListener().remove(start);
                    return true;
                }
                // The target is read at the list's horizontal centre so a finger drifting sideways
                // still hits a row; with no row there, above the list gives the first visible row,
                // anything else the last visible one.
                int to = listView.pointToPosition(listView.getWidth() / 2, y);
                if (to == AdapterView.INVALID_POSITION) {
                    to = y < 0 ? listView.getFirstVisiblePosition() : listView.getLastVisiblePosition();
                }
                if (listView.getDropListener() != null) {
                    // start and to can be equal when a row is released where it began; the
                    // listener receives that too.
                    listView.getDropListener().drop(start, to);
                }
                return true;
            default:
                return false;
        }
    }
}
