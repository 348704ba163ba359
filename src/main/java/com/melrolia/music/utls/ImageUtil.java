package com.melrolia.music.utls;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class ImageUtil {

    private static final int SMALL_SIZE = 64;
    private static final int RADIUS = 4;
    private static final int PASSES = 3;

    /**
     * A blurred copy of the bitmap for a background: scaled down, then box-blurred a few times.
     * The bitmap itself is left as it is, because it is also shown sharp.
     */
    public static Drawable boxBlurFilter(Bitmap bitmap, Resources res) {
        float scale = Math.min(1f, (float) SMALL_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
        int[] in = new int[w * h];
        int[] out = new int[w * h];
        small.getPixels(in, 0, w, 0, 0, w, h);
        for (int i = 0; i < PASSES; i++) {
            blur(in, out, w, h);
            blur(out, in, h, w);
        }
        Bitmap blurred = Bitmap.createBitmap(in, w, h, Bitmap.Config.ARGB_8888);
        return new BitmapDrawable(res, blurred);
    }

    /** Blurs each row of in and writes it transposed into out. */
    private static void blur(int[] in, int[] out, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, x - RADIUS); k <= Math.min(width - 1, x + RADIUS); k++) {
                    int p = in[y * width + k];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                out[x * height + y] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
