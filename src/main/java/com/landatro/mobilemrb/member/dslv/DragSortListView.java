package com.landatro.mobilemrb.member.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView whose rows are reordered by dragging: its DragSortController (set as the float view
 * manager and touch listener) reports the finished drag to the drop or remove listener, which
 * changes the data.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private DragSortController floatViewManager;
    private float floatAlpha = 1f;
    private DropListener dropListener;
    private RemoveListener removeListener;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFloatViewManager(DragSortController manager) {
        this.floatViewManager = manager;
    }

    /** The alpha of the row while it is dragged. */
    public void setFloatAlpha(float alpha) {
        this.floatAlpha = alpha;
    }

    public float getFloatAlpha() {
        return floatAlpha;
    }

    public void setDropListener(DropListener listener) {
        this.dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        this.removeListener = listener;
    }

    DropListener getDropListener() {
        return dropListener;
    }

    RemoveListener getRemoveListener() {
        return removeListener;
    }
}
