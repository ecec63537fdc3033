package com.landatro.mobilemrb.common.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * A fragment that loads its data when it is first shown: onCreateView inflates getLayoutId()
 * into convertView and runs initView and setListener; initData runs once the view exists and
 * the fragment is visible to the user (a ViewPager page), and again after isFirstLoad is reset.
 */
public abstract class BaselazyFragment extends Fragment {

    protected View convertView;
    protected Context context;
    protected boolean isFirstLoad = true;
    protected boolean isInitView = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        convertView = inflater.inflate(getLayoutId(), container, false);
        initView();
        setListener();
        isInitView = true;
        lazyLoad();
        return convertView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        lazyLoad();
    }

    private void lazyLoad() {
        if (isInitView && isFirstLoad && getUserVisibleHint()) {
            isFirstLoad = false;
            initData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isInitView = false;
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    public void setListener() {
    }

    /** Drops the drawables of view and of all views under it, so their bitmaps can be freed. */
    protected void unbindDrawables(View view) {
        unbind(view);
    }

    static void unbind(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbind(group.getChildAt(i));
            }
            group.removeAllViews();
        }
    }
}
