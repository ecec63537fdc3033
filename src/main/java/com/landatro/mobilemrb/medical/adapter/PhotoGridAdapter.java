/*
 * Shows the given path list followed by one add cell, so the count is always the photo count plus
 * one. The adapter keeps the caller's list by reference. A delete tap removes the path from that
 * list directly, so the caller sees the removal in its own list. Delete mode turns on here only
 * through a long press on a photo. setDeleteMode can turn it off, but it does not redraw.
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
import java.util.ArrayList;

/**
 * The photos of a new record, then an "add" cell. A long press on a photo turns on delete mode,
 * in which each photo shows a delete button that removes it from the given list.
 */
public class PhotoGridAdapter extends BaseAdapter {
    public interface OnAddPhotoListener {
        void onAddPhoto();
    }

    private final Activity activity;
    /**
     * Starts empty so that getCount and getView work before setData is first called.
     */
    private ArrayList<String> paths = new ArrayList<>();
    private boolean deleteMode;
    private OnAddPhotoListener onAddPhotoListener;

    public PhotoGridAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setOnAddPhotoListener(OnAddPhotoListener onAddPhotoListener) {
        this.onAddPhotoListener = onAddPhotoListener;
    }

    public void setData(ArrayList<String> paths) {
        this.paths = paths;
        notifyDataSetChanged();
    }

    public boolean isDeleteMode() {
        return deleteMode;
    }

    public void setDeleteMode(boolean deleteMode) {
        // No redraw happens here; call notifyDataSetChanged afterwards for the delete buttons to
        // appear or hide.
        this.deleteMode = deleteMode;
    }

    @Override
    public int getCount() {
        return paths.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position < paths.size() ? paths.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.item_doc_grid, parent, false);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.iv_doc);
        View delete = convertView.findViewById(R.id.ib_doc_delete);
        ((TextView) convertView.findViewById(R.id.tv_doc_name)).setText(position < paths.size() ? "" : "添加");
        if (position < paths.size()) {
            Glide.with(activity).load(new File(paths.get(position))).into(image);
            delete.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position was captured when the cell was drawn. The redraw that follows
                    // rebinds every cell, so later buttons pick up their shifted positions.
                    paths.remove(position);
                    notifyDataSetChanged();
                }
            });
            // A recycled add cell may carry the add-photo click; clearing it means a short tap on
            // a photo does nothing.
            convertView.setOnClickListener(null);
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    deleteMode = true;
                    notifyDataSetChanged();
                    return true;
                }
            });
        } else {
            Glide.clear(image); // a recycled photo tile's load would land on the add tile
            image.setImageResource(R.drawable.add_doc);
            delete.setVisibility(View.GONE);
            // Likewise, a recycled photo tile's long press would otherwise switch on delete mode
            // from the add cell.
            convertView.setOnLongClickListener(null);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onAddPhotoListener != null) {
                        onAddPhotoListener.onAddPhoto();
                    }
                }
            });
        }
        return convertView;
    }
}
