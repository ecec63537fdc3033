/*
 * Backs a photo grid whose first cell is always an add tile that opens a PhotoSelectPermisionPopup
 * on rootView; each later cell shows fileList at position minus one via Glide. Tapping a photo
 * opens PhotoScanActivity for result with all file paths. A long press turns on delete mode, where
 * each photo's button removes its file from the shared list, and the mode ends once the list is
 * empty.
 */
package com.landatro.mobilemrb.others.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.popup.PhotoSelectPermisionPopup;
import com.landatro.mobilemrb.others.ui.PhotoScanActivity;
import com.bumptech.glide.Glide;
import com.zhuxing.frame.utils.SoftInputUtils;

import java.io.File;
import java.util.ArrayList;

public class FeedbackAdapter extends BaseAdapter {

    /**
     * Typed as Activity because the tap handler calls startActivityForResult, which needs an
     * Activity.
     */
    private Activity context;
    private boolean isDelete = false;
    private ArrayList<File> fileList;
    private final LayoutInflater inflater;
    private View rootView;

    public FeedbackAdapter(Activity context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setData(ArrayList<File> fileList) {
        this.fileList = fileList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One more cell than there are files, for the add tile: a null list gives 1 and three
        // files give 4.
        return fileList == null ? 1 : fileList.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Takes a zero-based index into fileList, not an adapter position, which is why the delete
        // handler passes position - 1; it throws if fileList is still null.
        return fileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.view_medicine_deleteable_photo_view, null);
            viewHolder.scalePreview = (ImageView) convertView.findViewById(R.id.iv_scale_preview);
            viewHolder.deletePreview = (ImageButton) convertView.findViewById(R.id.iv_delete_preview);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Cell 0 is the add tile in every state, so its delete button is hidden with GONE.
        if (position == 0) {
            viewHolder.deletePreview.setVisibility(View.GONE);
            viewHolder.scalePreview.setScaleType(ImageView.ScaleType.FIT_XY);
            viewHolder.scalePreview.setImageResource(R.drawable.medicine_pic_add_selector);
            viewHolder.scalePreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoftInputUtils.hideSoftInputForced(context, v);
                    PhotoSelectPermisionPopup photoSelectPermisionPopup = new PhotoSelectPermisionPopup(context);
                    photoSelectPermisionPopup.show(rootView);
                }
            });
        } else if (fileList != null && fileList.size() > 0) {
            // Adapter positions are shifted by one: position 1 shows fileList index 0.
            final File file = fileList.get(position - 1);
            if (isDelete) {
                viewHolder.deletePreview.setVisibility(View.VISIBLE);
                viewHolder.deletePreview.setClickable(true);
                viewHolder.deletePreview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoftInputUtils.hideSoftInputForced(context, v);
                        // Removes from the same list passed to setData, so the caller holding that
                        // list sees the removal. An empty list turns delete mode off before the
                        // refresh.
                        File needDelFile = (File) getItem(position - 1);
                        fileList.remove(needDelFile);
                        if (fileList.size() == 0) {
                            setIsDelete(false);
                        }
                        notifyDataSetChanged();
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the button's layout space reserved while it is
                // hidden.
                viewHolder.deletePreview.setVisibility(View.INVISIBLE);
                viewHolder.deletePreview.setClickable(false);
            }

            Glide.with(context)
                    .load(file)
                    .centerCrop().into(viewHolder.scalePreview);

            viewHolder.scalePreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoftInputUtils.hideSoftInputForced(context, v);
                    // Sends every file's absolute path in list order, plus the tapped file's
                    // zero-based index and isdel true; request code 4148 identifies the result in
                    // the hosting Activity's onActivityResult.
                    ArrayList<String> pathList = new ArrayList<>();
                    for (int i = 0; i < fileList.size(); i++) {
                        File file = fileList.get(i);
                        String path = file.getAbsolutePath();
                        pathList.add(path);
                    }
                    Intent intent = new Intent(context, PhotoScanActivity.class);
                    intent.putStringArrayListExtra("images", pathList);
                    intent.putExtra("position", position - 1);
                    intent.putExtra("isdel", true);
                    context.startActivityForResult(intent, 4148);
                }
            });

            viewHolder.scalePreview.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // One long press puts every photo cell into delete mode; returning true
                    // consumes the press so the tap handler does not also fire.
                    isDelete = true;
                    notifyDataSetChanged();
                    return true;
                }
            });
        }

        return convertView;
    }

    class ViewHolder {
        private ImageView scalePreview;
        private ImageButton deletePreview;
    }

    /**
     * 检查摄像头设备
     */
    private boolean checkCameraHardWare(Context context) {
        // Reports whether the package manager lists the camera feature on this device.
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only stores the flag; the grid redraws on the next notifyDataSetChanged, as the delete
     * handler triggers right after calling it.
     */
    public void setIsDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public ArrayList<File> getFileList() {
        return fileList;
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }
}
