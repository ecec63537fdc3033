/*
 * Adapts a list of DcmGroupInfo to fixed-size grid cells. setData replaces the list, the DocIndex
 * that supplies the hospital number for thumbnail URLs, and the selected position in one call,
 * then refreshes the grid. getView reads all three for each cell. The cell size is fixed at
 * construction and given to each newly inflated cell.
 */
package com.landatro.mobilemrb.medical.dicom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.vo.DcmGroupInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The scan series of one examination as a grid of square cells: each series' thumbnail (fetched
 * from the server by its thumbnail rowkey) with its image count; the series being viewed is
 * outlined.
 */
public class DcmGroupAdapter extends BaseAdapter {
    private final Context context;
    private final int itemWidth;
    private final int itemHeight;
    /**
     * setData copies the caller's list in, so later changes to that list show only after setData
     * is called again.
     */
    private final List<DcmGroupInfo> groups = new ArrayList<>();
    private DocIndex docIndex;
    /**
     * Position drawn with the highlight background; -1 matches no cell.
     */
    private int selected = -1;

    public DcmGroupAdapter(Context context, int itemWidth, int itemHeight) {
        this.context = context;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    /**
     * A null groupList empties the grid. selected is not checked against the size, and a value
     * outside it simply highlights no cell.
     */
    public void setData(ArrayList<DcmGroupInfo> groupList, DocIndex docIndex, int selected) {
        groups.clear();
        if (groupList != null) {
            groups.addAll(groupList);
        }
        this.docIndex = docIndex;
        this.selected = selected;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_dcm_group, parent, false);
            // Set only when the cell is inflated; a recycled cell keeps the size it already has,
            // which is the same for every cell.
            convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
        }
        DcmGroupInfo group = groups.get(position);
        ImageView thumbnail = (ImageView) convertView.findViewById(R.id.iv_dcm_thumbnail);
        ((TextView) convertView.findViewById(R.id.tv_dcm_count)).setText(String.valueOf(group.getCount()));
        // Each bind sets one background or the other, so a recycled cell that was highlighted is
        // reset.
        convertView.setBackgroundResource(position == selected ? R.color.them_color : R.color.black);
        // With no DocIndex, no load starts and the image view is left as it is.
        if (docIndex != null) {
            // The URL comes from the series' thumbnail rowkey and the hospital number. If the load
            // fails, Glide shows the default thumbnail drawable.
            Glide.with(context).load(UrlWrapper.getDcmImgStream(group.getThumbnailRowkey(), docIndex.getHospitalNo()))
                    .error(R.drawable.default_thumail).into(thumbnail);
        }
        return convertView;
    }
}
