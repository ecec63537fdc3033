/*
 * Pages through a list of scanned document images, one zoomable PhotoView per page. Callers hand
 * over the hospital number, resource flag and image list through setData. instantiateItem then
 * builds each page's stream URL from those three values and the image's row key, and starts an
 * asynchronous Glide load into the page. A single wait dialog is created once per adapter, shown
 * as each load begins and dismissed by the request listener whether the load succeeds or fails.
 * Each page object is the view itself, so isViewFromObject compares by identity and destroyItem
 * casts it back to a View.
 */
package com.landatro.mobilemrb.mr.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.view.CustomedDialog;
import com.landatro.mobilemrb.mr.vo.PhysicalImageInfo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import cz.msebera.android.httpclient.util.TextUtils;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class PhysicalScanAdapter extends PagerAdapter {
    private final LayoutInflater inflater;

    private List<PhysicalImageInfo> physicalImageInfoList;

    private String hospitalNo;

    private String resourceFlag;

    private Context context;
    /**
     * One dialog instance is shared by every page, so overlapping loads show and dismiss the same
     * dialog.
     */
    private final CustomedDialog customedDialog;

    public PhysicalScanAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        customedDialog = CustomedDialog.getWaitInstance(context, "正在加载...");
    }

    /**
     * Replaces all three inputs together and refreshes the pager. Until hospitalNo and
     * resourceFlag are non-empty and a list is set, instantiateItem builds no pages.
     */
    public void setData(String hospitalNo, String resourceFlag, List<PhysicalImageInfo> physicalImageInfoList) {
        this.hospitalNo = hospitalNo;
        this.resourceFlag = resourceFlag;
        this.physicalImageInfoList = physicalImageInfoList;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (physicalImageInfoList == null) ? 0 : physicalImageInfoList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Without both identifiers and a list the URL cannot be built, so no view is created or
        // added for this position.
        if (!TextUtils.isEmpty(hospitalNo) && !TextUtils.isEmpty(resourceFlag) && physicalImageInfoList != null) {
            String img_rowkey = physicalImageInfoList.get(position).getIMG_ROWKEY();
            String path = UrlWrapper.getDocStreamUrl(hospitalNo, resourceFlag, img_rowkey);
            PhotoView photoView = new PhotoView(context);
            CustomedDialog.showDialog(customedDialog);
            Glide.with(context).load(path).fitCenter()
                    .error(R.mipmap.ic_img)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            CustomedDialog.dismissDialog(customedDialog);
                            // Returning false lets Glide carry on with its default handling, which
                            // here shows the error image.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            CustomedDialog.dismissDialog(customedDialog);
                            // Returning false lets Glide set the loaded drawable on the PhotoView
                            // itself.
                            return false;
                        }
                    })
                    .into(photoView);
            // The two -1 values are MATCH_PARENT for width and height, so the image fills the
            // page.
            container.addView(photoView, -1, -1);
            return photoView;
        } else {
            return null;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
