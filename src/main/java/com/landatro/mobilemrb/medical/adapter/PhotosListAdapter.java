/*
 * Renders one row per folder map and reads three string keys. filename and filecount go into the
 * two labels as given. imgpath, when present, is loaded from disk as a center-cropped thumbnail.
 * The list is kept by reference, so changes show after the caller's notifyDataSetChanged.
 */
package com.landatro.mobilemrb.medical.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.landatro.mobilemrb.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * The album folders: each row shows the folder's first image ("imgpath"), its name ("filename")
 * and its count text ("filecount").
 */
public class PhotosListAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<HashMap<String, String>> data;

    public PhotosListAdapter(Activity activity, List<HashMap<String, String>> data) {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list shows no rows; getItem and getView are only reached when rows exist.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.item_photos_list, parent, false);
        }
        HashMap<String, String> row = data.get(position);
        ((TextView) convertView.findViewById(R.id.tv_folder_name)).setText(row.get("filename"));
        ((TextView) convertView.findViewById(R.id.tv_folder_count)).setText(row.get("filecount"));
        ImageView image = (ImageView) convertView.findViewById(R.id.iv_folder_image);
        // Rows without imgpath skip the load and leave the image view's current content untouched.
        if (row.get("imgpath") != null) {
            Glide.with(activity).load(new File(row.get("imgpath"))).centerCrop().into(image);
        }
        return convertView;
    }
}
