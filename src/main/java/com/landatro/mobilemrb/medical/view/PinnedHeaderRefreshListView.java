/*
 * Gives the pull-to-refresh base a PinnedHeaderListView as its refreshable view.
 */
package com.landatro.mobilemrb.medical.view;

import android.content.Context;
import android.util.AttributeSet;

import com.landatro.mobilemrb.common.view.PinnedHeaderListView;
import com.landatro.mobilemrb.common.view.refresh.PullToRefreshBase;

/** Pull-to-refresh around the records timeline's PinnedHeaderListView. */
public class PinnedHeaderRefreshListView extends PullToRefreshBase<PinnedHeaderListView> {
    public PinnedHeaderRefreshListView(Context context) {
        super(context);
    }

    public PinnedHeaderRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected PinnedHeaderListView createRefreshableView(Context context, AttributeSet attrs) {
        // Built from the context alone; the attrs given to this wrapper are not passed on to it.
        PinnedHeaderListView listView = new PinnedHeaderListView(context);
        // Uses the standard android.R.id.list id, so lookups by that id find this list.
        listView.setId(android.R.id.list);
        return listView;
    }
}
