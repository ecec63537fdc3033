/*
 * Binds a list of image-series thumbnails, each showing a picture, its image count and a highlight
 * when selected. addDatas supplies the series list, the document whose hospital number goes into
 * each thumbnail URL, and the selected index, so it must run before rows are drawn. For each row,
 * getView first looks for a cached JPEG named after the thumbnail row key in the app cache
 * directory and decodes it locally. Otherwise Glide fetches the thumbnail from the image stream
 * endpoint. The selected row gets the selected frame shape and theme colour; every other row gets
 * the unselected shape and the secondary colour.
 */
package com.landatro.mobilemrb.mr.dcmScan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.vo.DcmGroupInfo;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class DicomDisplayAdapter extends BaseAdapter {
    private ArrayList<DcmGroupInfo> dcmGroupInfos;

    private LayoutInflater inflater;

    /**
     * -1 means no row is highlighted, since no position equals it.
     */
    private int selectPos = -1;
    private Context context;
    private DocIndex docIndex;

    public DicomDisplayAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * 数据加载
     *
     * @param dcmGroupInfos
     * @param selectPos
     */
    public void addDatas(ArrayList<DcmGroupInfo> dcmGroupInfos, DocIndex docIndex, int selectPos) {
        this.dcmGroupInfos = dcmGroupInfos;
        this.selectPos = selectPos;
        this.docIndex = docIndex;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dcmGroupInfos != null ? dcmGroupInfos.size() : 0;
    }

    @Override
    public DcmGroupInfo getItem(int position) {
        // Has no bounds or null check, so call it only with a position below getCount.
        return dcmGroupInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getSelectPos() {
        return selectPos;
    }

    public void setSelectPos(int selectPos) {
        this.selectPos = selectPos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are looked up once per inflated row; recycled rows reuse the cached holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_dicom_show, null);
            holder = new ViewHolder();
            holder.frame = (FrameLayout) convertView.findViewById(R.id.frame_layout);
            holder.indicatorLayout = (RelativeLayout) convertView.findViewById(R.id.indicator_layout);
            holder.icon = (ImageView) convertView.findViewById(R.id.thumail_icon);
            holder.txt = (TextView) convertView.findViewById(R.id.txt_indicator);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DcmGroupInfo dcmGroupInfo = getItem(position);
        // The URL is built for every row but used only when no cached file exists.
        String url = UrlWrapper.getRequestUrl(
                "/app/dcm/image/stream",
                new String[]{"docrowkey", "hospitalNo"},
                new String[]{dcmGroupInfo.getThumbnailRowkey(), docIndex.getHospitalNo()}
        );
        // The cached file is named after the thumbnail row key plus ".jpg", in the app cache
        // directory.
        File file = new File(context.getCacheDir(), dcmGroupInfo.getThumbnailRowkey() + ".jpg");
        boolean fileExist = file.exists();
        if(fileExist){
            // Cancels any Glide load still targeting this recycled ImageView, so it cannot
            // overwrite the locally decoded bitmap.
            Glide.clear(holder.icon);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inTempStorage = new byte[100 * 1024];
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inPurgeable = true;
            // inSampleSize 2 halves width and height: a 512×512 file decodes to 256×256, a quarter
            // of the pixels. RGB_565 uses 2 bytes per pixel instead of 4.
            opts.inSampleSize = 2;
            opts.inInputShareable = true;
            FileInputStream in = null;
            try {
                in = new FileInputStream(file.getPath());
                // decodeStream returns null for an undecodable file, which leaves the icon empty.
                Bitmap bitmap = BitmapFactory.decodeStream(in,null,opts);
                holder.icon.setImageBitmap(bitmap);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed in every outcome, including when opening it fails.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else{
            Glide.with(context).load(url).fitCenter().into(holder.icon);
        }
        // The count is converted to text before display.
        holder.txt.setText("" + dcmGroupInfo.getCount());
        // Both branches set the backgrounds explicitly because a recycled row keeps whatever the
        // previous row showed.
        if (position == selectPos) {
            holder.frame.setBackgroundResource(R.drawable.rectangle_shape_selected);
            holder.indicatorLayout.setBackgroundColor(context.getResources().getColor(R.color.them_color));
        } else {
            holder.frame.setBackgroundResource(R.drawable.rectangle_shape_unselected);
            holder.indicatorLayout.setBackgroundColor(context.getResources().getColor(R.color.them_color_sub));
        }
        return convertView;
    }


    private class ViewHolder {
        FrameLayout frame;
        RelativeLayout indicatorLayout;
        ImageView icon;
        TextView txt;
    }
}
