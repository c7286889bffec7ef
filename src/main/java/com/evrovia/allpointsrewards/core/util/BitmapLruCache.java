/*
 * An LRU bitmap cache for Volley's ImageLoader, keyed by URL. Entry sizes are counted in
 * kilobytes, and the total is capped at one eighth of the maximum heap.
 */
package com.evrovia.allpointsrewards.core.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {


    public BitmapLruCache() {
        this(getDefaultLruCacheSize());
    }

    private BitmapLruCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Kilobytes per entry, matching the unit of the capacity. Example: a 100x100 ARGB_8888
        // bitmap has 400 row bytes, and 400*100/1024 gives 39. Integer division counts bitmaps
        // under 1 KB as 0.
        return value.getRowBytes() * value.getHeight() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    // Returns an eighth of the maximum heap size, in kilobytes.
    private static int getDefaultLruCacheSize() {
        final int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        return maxKb / 8;
    }
}
