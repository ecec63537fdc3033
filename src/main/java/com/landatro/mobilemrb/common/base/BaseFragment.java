package com.landatro.mobilemrb.common.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.view.HexagonView;

/**
 * Base of the fragments: onCreateView restores saved state (onRestoreState), builds the view
 * (creatView), then runs initWidget, initData and setListener; onSaveInstanceState runs onSaveState.
 */
public abstract class BaseFragment extends Fragment {

    protected Context context;
    protected Activity activity;
    protected View rootView;
    protected LayoutInflater layoutInflater;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layoutInflater = inflater;
        if (savedInstanceState != null) {
            onRestoreState(savedInstanceState);
        }
        rootView = creatView(inflater, container, savedInstanceState);
        initWidget(rootView);
        initData(savedInstanceState);
        setListener();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveState(outState);
    }

    public abstract View creatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void initWidget(View view);

    public abstract void initData(Bundle savedInstanceState);

    public void setListener() {
    }

    protected void onSaveState(Bundle outState) {
    }

    protected void onRestoreState(Bundle savedInstanceState) {
    }

    /** Shows the head icon named headIcon (UrlWrapper.getHeadIcon), decoded at 1/sampleSize. */
    protected void loadImage(HexagonView view, String headIcon, boolean isUpdate, int sampleSize) {
        if (headIcon != null && headIcon.length() > 0) {
            new ImageLoadTask(view, UrlWrapper.getHeadIcon(headIcon, isUpdate), sampleSize).execute();
        }
    }

    /** Replaces the child fragment shown in containerId. */
    protected void replaceFragment(int containerId, Fragment fragment) {
        getChildFragmentManager().beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
    }

    /** Drops the drawables of view and of all views under it, so their bitmaps can be freed. */
    protected void unbindDrawables(View view) {
        BaselazyFragment.unbind(view);
    }
}
