/*
 * Stand-in replacement for the zhuxing frame library's ImageLoaderUtils (not served by any
 * registry), written from this app's calls: hands the loading on to Glide 3.7.0.
 */
package com.zhuxing.frame.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImageLoaderUtils {

    private ImageLoaderUtils() {
    }

    public static void glide(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    public static void glide(Context context, String url, int placeholder, ImageView imageView) {
        Glide.with(context).load(url).placeholder(placeholder).into(imageView);
    }

    public static void glide(Context context, int resId, ImageView imageView) {
        Glide.with(context).load(resId).into(imageView);
    }
}
