/*
 * Part of the stand-in replacement for the landatro imageloader library (not served by any
 * registry), written from this app's calls: the in-memory bitmap cache, keyed by the MD5 of the
 * image's rowkey and bounded to an eighth of the heap.
 */
package com.landatro.imageloader.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.landatro.imageloader.request.BitmapRequest;

public class BitmapCache {

    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    public Bitmap get(String md5Key) {
        return md5Key == null ? null : cache.get(md5Key);
    }

    public Bitmap get(BitmapRequest request) {
        return get(request.key);
    }

    public void put(BitmapRequest request, Bitmap bitmap) {
        if (bitmap != null) {
            cache.put(request.key, bitmap);
        }
    }

    public void remove(BitmapRequest request) {
        cache.remove(request.key);
    }
}
