/*
 * Part of the stand-in replacement for the landatro imageloader library (not served by any
 * registry), written from this app's calls. Its one caller (DcmBitMapHelper) never creates a
 * loader, so this keeps only what that caller reaches: the configuration with the bitmap cache,
 * the queue of pending rowkeys that restartRedict reorders, clear and stop.
 */
package com.landatro.imageloader.core;

import com.landatro.imageloader.cache.BitmapCache;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicInteger;

public class SimpleImageLoader {

    /** The loader's settings; the cache images are kept in. */
    public static class ImageLoaderConfig {
        public BitmapCache bitmapCache = new BitmapCache();
    }

    /** Count of images loaded and not yet shown, shared by every loader. */
    public static AtomicInteger loadedNum = new AtomicInteger();

    private final ImageLoaderConfig config;
    private final Deque<String> pending = new ArrayDeque<>();

    public SimpleImageLoader(ImageLoaderConfig config) {
        this.config = config == null ? new ImageLoaderConfig() : config;
    }

    public ImageLoaderConfig getConfig() {
        return config;
    }

    public BitmapCache getmCache() {
        return config.bitmapCache;
    }

    /** Loading goes on from this rowkey first. */
    public synchronized void restartRedict(String rowkey) {
        pending.remove(rowkey);
        pending.addFirst(rowkey);
    }

    /** Drops every pending load. */
    public synchronized void clear() {
        pending.clear();
    }

    /** Stops loading: nothing pending is loaded any more. */
    public synchronized void stop() {
        pending.clear();
    }
}
