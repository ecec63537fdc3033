/*
 * Builds one ImageView per advert on demand. instantiateItem creates, fills and adds the view and
 * returns it as the page key, isViewFromObject matches on that same view, and destroyItem removes
 * it. Each click reads the listener field when it fires, so the listener may be set after pages
 * already exist.
 */
package com.landatro.mobilemrb.home.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.landatro.mobilemrb.home.vo.Advertisement;
import com.zhuxing.frame.utils.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the home page's advert banner: one picture per advert (the local picRes, else the
 * picture at picUrl); a tap hands the advert's targetUrl to the listener.
 */
public class LoopPagerAdapter extends PagerAdapter {

    private Context context;
    private List<Advertisement> adList;
    private OnLoopPagerClickListener onLoopPagerClickListener;

    public LoopPagerAdapter(Context context, List<Advertisement> adList) {
        this.context = context;
        // A null list becomes an empty one, so getCount returns 0 rather than throwing.
        this.adList = adList == null ? new ArrayList<Advertisement>() : adList;
    }

    @Override
    public int getCount() {
        return adList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Advertisement advertisement = adList.get(position);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A positive picRes wins; 0, the int default, falls through to loading picUrl.
        if (advertisement.getPicRes() > 0) {
            imageView.setImageResource(advertisement.getPicRes());
        } else {
            ImageLoaderUtils.glide(context, advertisement.getPicUrl(), imageView);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onLoopPagerClickListener != null) {
                    onLoopPagerClickListener.onLoopPagerClick(advertisement.getTargetUrl());
                }
            }
        });
        // PagerAdapter leaves adding the page to instantiateItem; without this call the page would
        // never appear.
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Works because the key returned by instantiateItem was the view itself.
        container.removeView((View) object);
    }

    public void setOnLoopPagerClickListener(OnLoopPagerClickListener onLoopPagerClickListener) {
        this.onLoopPagerClickListener = onLoopPagerClickListener;
    }

    public interface OnLoopPagerClickListener {
        void onLoopPagerClick(String targetUrl);
    }
}
