package com.landatro.mobilemrb.common.view.refresh;

/** The texts of a pull-to-refresh indicator. */
public interface ILoadingLayout {
    void setLastUpdatedLabel(CharSequence label);

    void setPullLabel(CharSequence label);

    void setRefreshingLabel(CharSequence label);

    void setReleaseLabel(CharSequence label);
}
