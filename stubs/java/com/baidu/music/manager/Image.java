// Stands in for the online music service's client SDK: a loaded image.
package com.baidu.music.manager;

import android.graphics.Bitmap;

public class Image {
    private final Bitmap mBitmap;

    public Image(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
