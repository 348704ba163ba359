// Stands in for the online music service's client SDK: loads the catalogue's images by URL.
package com.baidu.music.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Images are fetched and decoded on worker threads and handed over on the main thread, scaled to
// w x h when both are above 0. A view shows only the image of the URL it was last asked for, so a
// recycled list row drops the result of its earlier URL.
public class ImageManager {
    private static final String TAG = "ImageManager";
    private static final int TIMEOUT_MS = 10000;
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    /** The URL each view was last asked to show; touched on the main thread only. */
    private static final Map<ImageView, String> sWanted = new WeakHashMap<ImageView, String>();
    private static Context sContext;

    public interface IImageLoadCallback {
        void onLoad(String url, Image image);
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void render(String url, ImageView view, int w, int h, int x, boolean crop, boolean scale) {
        render(url, view, w, h, 0);
    }

    public static void render(String url, ListView parent, ImageView view, int w, int h, int x,
            boolean crop, boolean scale) {
        render(url, view, w, h, 0);
    }

    public static void render(String url, ListView parent, ImageView view, int w, int h, int x,
            boolean crop, boolean scale, int defaultResId) {
        render(url, view, w, h, defaultResId);
    }

    public static void request(String url, IImageLoadCallback callback, int w, int h, int x,
            boolean crop, boolean scale) {
        request(url, callback, w, h, x, crop, scale, 0);
    }

    /** Calls back on the main thread with the image, the default image when it fails, or null. */
    public static void request(final String url, final IImageLoadCallback callback, final int w, final int h,
            int x, boolean crop, boolean scale, final int defaultResId) {
        load(url, w, h, new IImageLoadCallback() {
            @Override
            public void onLoad(String u, Image image) {
                if (image == null && defaultResId != 0 && sContext != null) {
                    Bitmap b = BitmapFactory.decodeResource(sContext.getResources(), defaultResId);
                    image = b == null ? null : new Image(b);
                }
                callback.onLoad(u, image);
            }
        });
    }

    /** The default image shows at once (and stays when the URL is empty or fails). */
    private static void render(final String url, final ImageView view, int w, int h, final int defaultResId) {
        sWanted.put(view, url);
        if (defaultResId != 0) view.setImageResource(defaultResId);
        if (TextUtils.isEmpty(url)) return;
        load(url, w, h, new IImageLoadCallback() {
            @Override
            public void onLoad(String u, Image image) {
                if (image != null && TextUtils.equals(u, sWanted.get(view))) {
                    view.setImageBitmap(image.getBitmap());
                }
            }
        });
    }

    private static void load(final String url, final int w, final int h, final IImageLoadCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        if (TextUtils.isEmpty(url)) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onLoad(url, null);
                }
            });
            return;
        }
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    URLConnection conn = new URL(url).openConnection();
                    conn.setConnectTimeout(TIMEOUT_MS);
                    conn.setReadTimeout(TIMEOUT_MS);
                    try (InputStream in = conn.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                    if (bitmap != null && w > 0 && h > 0) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "can't load " + url + ": " + e);
                }
                final Image image = bitmap == null ? null : new Image(bitmap);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoad(url, image);
                    }
                });
            }
        });
    }
}
