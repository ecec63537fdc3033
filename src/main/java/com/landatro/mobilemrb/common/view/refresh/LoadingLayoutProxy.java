/*
 * Fans each label setter out to the LoadingLayouts added to it, in the order added; with none
 * added every call does nothing. PullToRefreshBase builds a new proxy on each request, so a proxy
 * holds no state beyond its list.
 */
package com.landatro.mobilemrb.common.view.refresh;

import java.util.ArrayList;
import java.util.List;

/** Sets a text on each indicator it stands for (the header, the footer, or both). */
public class LoadingLayoutProxy implements ILoadingLayout {

    private final List<LoadingLayout> layouts = new ArrayList<>();

    /**
     * Package-private, so only the refresh package decides which indicators a proxy covers.
     */
    void add(LoadingLayout layout) {
        layouts.add(layout);
    }

    @Override
    public void setLastUpdatedLabel(CharSequence label) {
        for (LoadingLayout l : layouts) l.setLastUpdatedLabel(label);
    }

    @Override
    public void setPullLabel(CharSequence label) {
        for (LoadingLayout l : layouts) l.setPullLabel(label);
    }

    @Override
    public void setRefreshingLabel(CharSequence label) {
        for (LoadingLayout l : layouts) l.setRefreshingLabel(label);
    }

    @Override
    public void setReleaseLabel(CharSequence label) {
        for (LoadingLayout l : layouts) l.setReleaseLabel(label);
    }
}
