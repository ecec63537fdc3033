/*
 * One pull-to-refresh indicator, added by PullToRefreshBase to a list as a header or footer row.
 * It starts at zero height; the owner grows it with setVisibleHeight while the finger moves,
 * compares that height to getThreshold, and switches the state between PULL, RELEASE and
 * REFRESHING, which picks the label and shows the spinner only while refreshing. The label setters
 * store the new text and reapply the current state so a change shows at once.
 */
package com.landatro.mobilemrb.common.view.refresh;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landatro.mobilemrb.R;

/** The indicator shown above (or below) the list while it is pulled: a spinner and two texts. */
class LoadingLayout extends LinearLayout implements ILoadingLayout {

    static final int PULL = 0, RELEASE = 1, REFRESHING = 2;

    private final ProgressBar progress;
    private final TextView label;
    private final TextView lastUpdated;
    private final View content;
    private CharSequence pullLabel, releaseLabel, refreshingLabel;
    private int state = PULL;

    LoadingLayout(Context context, boolean start) {
        super(context);
        // While the row is shorter than its content, bottom gravity keeps the content's lower part
        // in view.
        setGravity(Gravity.BOTTOM);
        inflate(context, R.layout.view_refresh_loading, this);
        content = findViewById(R.id.refresh_content);
        progress = (ProgressBar) findViewById(R.id.refresh_progress);
        label = (TextView) findViewById(R.id.refresh_label);
        lastUpdated = (TextView) findViewById(R.id.refresh_last_updated);
        // start picks the pull-down text for the header and the pull-up text for the footer;
        // release and refreshing texts are shared.
        pullLabel = context.getString(start ? R.string.refresh_pull_down : R.string.refresh_pull_up);
        releaseLabel = context.getString(R.string.refresh_release);
        refreshingLabel = context.getString(R.string.refresh_refreshing);
        // AbsListView.LayoutParams because the view lives inside a list; height 0 keeps it hidden
        // until pulled.
        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        setState(PULL);
    }

    /** Height at which a release starts the refresh. */
    int getThreshold() {
        // Content is measured on demand while it has no measured height, such as before the first
        // pull; after that the cached height is reused.
        if (content.getMeasuredHeight() == 0) {
            content.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        return content.getMeasuredHeight();
    }

    void setVisibleHeight(int height) {
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) getLayoutParams();
        // Negative heights are clamped to 0.
        lp.height = Math.max(0, height);
        setLayoutParams(lp);
    }

    int getVisibleHeight() {
        return getLayoutParams().height;
    }

    void setState(int state) {
        this.state = state;
        progress.setVisibility(state == REFRESHING ? VISIBLE : GONE);
        // Any state other than REFRESHING or RELEASE shows the pull label.
        label.setText(state == REFRESHING ? refreshingLabel : state == RELEASE ? releaseLabel : pullLabel);
    }

    @Override
    public void setLastUpdatedLabel(CharSequence text) {
        lastUpdated.setText(text);
        // An empty or null text hides the line instead of leaving a blank row.
        lastUpdated.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    @Override
    public void setPullLabel(CharSequence text) {
        pullLabel = text;
        // Reapplying the state shows the new text at once if PULL is current.
        setState(state);
    }

    @Override
    public void setRefreshingLabel(CharSequence text) {
        refreshingLabel = text;
        setState(state);
    }

    @Override
    public void setReleaseLabel(CharSequence text) {
        releaseLabel = text;
        setState(state);
    }
}
