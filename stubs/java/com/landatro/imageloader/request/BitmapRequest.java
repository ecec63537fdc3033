/*
 * Part of the stand-in replacement for the landatro imageloader library (not served by any
 * registry), written from this app's calls: one image to load, named by its rowkey and keyed in
 * the cache by the rowkey's MD5.
 */
package com.landatro.imageloader.request;

import com.landatro.imageloader.utils.Md5Helper;

public class BitmapRequest {

    public final String rowkey;
    public final String key;

    public BitmapRequest(String rowkey) {
        this.rowkey = rowkey;
        this.key = Md5Helper.toMD5(rowkey);
    }
}
