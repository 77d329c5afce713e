package com.melvodor.libnakamap.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.ImageView;

import com.melvodor.nakamap.sdk.NakamapApi;
import com.melvodor.nakamap.sdk.ResourceLookup;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * An image loaded from a URL off the main thread, with a placeholder until it has come (and when it
 * can't be had). Loaded images are kept in memory for every view that has the cache enabled.
 */
public class ImageLoaderView extends ImageView {
    /**
     * LruCache counts entries here, so it holds up to 64 bitmaps. Being static, it is shared by
     * every view in the process.
     */
    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(64);
    /**
     * Results are posted to the main looper, so setImageBitmap runs on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean memoryCacheEnable = true;
    private String url;

    public ImageLoaderView(Context context) {
        this(context, null);
    }

    public ImageLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        // Starts with the placeholder and no URL.
        release();
    }

    public void setMemoryCacheEnable(boolean enable) {
        memoryCacheEnable = enable;
    }

    public void loadImage(final String url) {
        this.url = url;
        // A disabled cache, or a null URL, skips the lookup; LruCache does not take a null key.
        Bitmap cached = memoryCacheEnable && url != null ? memoryCache.get(url) : null;
        if (cached != null) {
            setImageBitmap(cached);
            return;
        }
        setImageResource(ResourceLookup.getResourceId("drawable", "lobi_image_loading"));
        // A null or empty URL keeps the placeholder and starts no fetch.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        NakamapApi.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                // A failed fetch posts nothing, so the placeholder stays.
                if (bitmap != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is read when the result arrives, not when the load started.
                            if (memoryCacheEnable) {
                                memoryCache.put(url, bitmap);
                            }
                            // A row that was bound to another URL meanwhile keeps its own image.
                            if (url.equals(ImageLoaderView.this.url)) {
                                setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            }
        });
    }

    /** Lets go of the image: the placeholder shows until the next load. */
    public void release() {
        url = null;
        setImageResource(ResourceLookup.getResourceId("drawable", "lobi_image_loading"));
    }

    /**
     * Any IOException gives null, and decodeStream also gives null for data it cannot decode.
     */
    private static Bitmap fetch(String url) {
        try {
            InputStream in = new URL(url).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
