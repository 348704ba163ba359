/*
 * Holds fixed lyric display flags and spacing, plus two helpers: blending two colors and checking
 * that external storage is mounted.
 */
package com.melrolia.music.lyric;

import android.graphics.Color;
import android.os.Environment;

public class LyricConfig {
    public static final int H_SPACE = 1;
    public static final int V_SPACE = 1;
    public static final boolean CUT_BLANK = false;
    public static final boolean SHOW_BACKGROUND = true;


    /**
     * Blends each RGB channel linearly and drops alpha. From red to blue at rate 0.5, red is 255 +
     * (-255*0.5) = 127.5, truncated to 127, so the result is (127, 0, 127).
     */
    public static int getGradientColor(int startColor, int endColor, float rate) {
        int redDiff = Color.red(endColor) - Color.red(startColor);
        int greenDiff = Color.green(endColor) - Color.green(startColor);
        int blueDiff = Color.blue(endColor) - Color.blue(startColor);
        int r, g, b;
        r = (int) (Color.red(startColor) + redDiff * rate);
        g = (int) (Color.green(startColor) + greenDiff * rate);
        b = (int) (Color.blue(startColor) + blueDiff * rate);
        return Color.rgb(r, g, b);
    }

    /**
     * True only for MEDIA_MOUNTED, so read-only storage counts as false.
     */
    public static boolean isSdcard() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }
}
