/*
 * Two static helpers: one is true only when external storage is mounted read-write; the other
 * resizes a drawable's bitmap to exactly the given size, filtered, ignoring aspect ratio.
 */
package com.talvetor.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

public class MediaUtils {

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static Bitmap scaleBitmap(BitmapDrawable drawable, int width, int height) {
        return Bitmap.createScaledBitmap(drawable.getBitmap(), width, height, true);
    }
}
