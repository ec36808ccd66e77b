package com.belridex.extendedmp3tag.util;

import android.graphics.BitmapFactory;

public class HelperFunctions {
    /**
     * The largest power of two that, as inSampleSize, keeps both sides of the image at least the
     * requested size. A 1000 x 800 image asked for at 100 x 100 gives 8 (125 x 100).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight)
            inSampleSize *= 2;
        return inSampleSize;
    }
}
