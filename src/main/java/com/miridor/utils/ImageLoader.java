package com.miridor.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads and decodes an image off the main thread and answers on it. After init() the
 * bitmaps are kept in a shared in-memory cache, by URL and sample size.
 */
public class ImageLoader {

    public interface OnLoadCompleteListener {
        void onLoadComplete(Drawable drawable);

        void onError();
    }

    /**
     * Stays null until init() runs, and load() then neither reads nor fills a cache.
     */
    private static LruCache<String, Bitmap> sCache = null;

    /**
     * Repeated calls keep the first cache and its entries.
     */
    public static void init() {
        if (sCache == null) {
            // The budget is in bytes because sizeOf returns bytes: with a 64 MB heap limit the
            // cache holds 8 MB of bitmaps.
            sCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Counts pixel memory, so a 48 by 48 ARGB_8888 bitmap weighs 48 × 4 × 48 =
                    // 9216 bytes.
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };
        }
    }

    /**
     * The listener is always called on the main thread, whichever thread calls this, and exactly
     * once: onError or onLoadComplete.
     */
    public void loadImage(Context context, final String url, final int sampleSize,
                          final OnLoadCompleteListener listener) {
        // Read here, on the caller's thread, so the background thread only needs the Resources.
        final Resources resources = context.getResources();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null url still goes through the posted callback, so the listener gets onError
                // on the main thread like any other failure.
                final Bitmap bitmap = url == null ? null : load(url, sampleSize);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap == null) {
                            listener.onError();
                        } else {
                            listener.onLoadComplete(new BitmapDrawable(resources, bitmap));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the loader's own thread and returns null when the image can't be fetched or decoded.
     */
    private static Bitmap load(String url, int sampleSize) {
        String key = sampleSize + ":" + url;
        Bitmap bitmap = sCache == null ? null : sCache.get(key);
        if (bitmap != null) {
            return bitmap;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // 0 or 1 decodes full size; 2 halves each side, so a 48-pixel-wide image comes back 24
            // wide.
            options.inSampleSize = sampleSize;
            InputStream in = new URL(url).openStream();
            // Returns null for bytes that are no image, and that reaches the listener as onError.
            bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Failed loads are not cached, so the next request for the same key tries the network
        // again.
        if (bitmap != null && sCache != null) {
            sCache.put(key, bitmap);
        }
        return bitmap;
    }
}
