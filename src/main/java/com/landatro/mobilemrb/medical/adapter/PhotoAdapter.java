/*
 * Draws each album path as a cell built in code. It reads both the path list and the selected list
 * it was given at construction, and keeps them by reference. The caller changes those lists and
 * calls notifyDataSetChanged to redraw. A tap only forwards the position and the box to
 * OnSelectListener; the adapter never edits the selected list or sets the box image after drawing.
 */
package com.landatro.mobilemrb.medical.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.utils.DensityUtil;

import java.io.File;
import java.util.List;

/**
 * The album grid: one square thumbnail per path with a check box, ticked for a selected path; a tap
 * on the cell or the box reports the position and the box to the listener, which sets the box's image.
 */
public class PhotoAdapter extends BaseAdapter {
    public interface OnSelectListener {
        void onSelect(View v, int position, ImageButton ibSelect);
    }

    private final Activity activity;
    private final List<String> paths;
    /**
     * Checked with contains for each cell, so a path is ticked when an equal string is in this
     * list.
     */
    private final List<String> selected;
    private final OnSelectListener listener;

    public PhotoAdapter(Activity activity, List<String> paths, List<String> selected, OnSelectListener listener) {
        this.activity = activity;
        this.paths = paths;
        this.selected = selected;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return paths == null ? 0 : paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new cell is built on every call and convertView is not reused, so no old image or
        // listener carries over from another position.
        FrameLayout cell = new FrameLayout(activity);
        // The cell and the image are both 100 dp high, converted to pixels for the screen's
        // density.
        int size = DensityUtil.dip2px(activity, 100f);
        cell.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cell.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, size));
        final ImageButton select = new ImageButton(activity);
        // A zero color is fully transparent, so only the check box drawable shows over the photo,
        // with no button background.
        select.setBackgroundColor(0);
        select.setImageResource(selected.contains(paths.get(position)) ? R.drawable.checkbox_selected : R.drawable.checkbox_unselected);
        cell.addView(select, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP | android.view.Gravity.END));
        Glide.with(activity).load(new File(paths.get(position))).centerCrop().into(image);
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The cell and the box share this listener, so the callback receives the box
                    // even when the tap lands on the photo.
                    listener.onSelect(v, position, select);
                }
            }
        };
        cell.setOnClickListener(click);
        select.setOnClickListener(click);
        return cell;
    }
}
