/*
 * Reads only the resource's dimensions first, picks a power-of-two sample size that brings both
 * sides within the static texture limits, then decodes the bitmap at that size into the view.
 */
package com.dalteria.songs;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Loads an image resource into a view, down-sampled to fit the largest texture the GPU takes.
 */
final class ImageLoader {
    /**
     * Zero, the default, means no limit on that side.
     */
    static int maxTextureWidth;
    static int maxTextureHeight;

    private ImageLoader() {
    }

    static void loadImage(ImageView view, Resources resources, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        int sampleSize = 1;
        // For example, 4096x3000 with both limits 2048: 4096 > 2048 doubles it to 2; then 2048 and
        // 1500 fit, so the sample size is 2.
        while ((maxTextureWidth > 0 && options.outWidth / sampleSize > maxTextureWidth)
                || (maxTextureHeight > 0 && options.outHeight / sampleSize > maxTextureHeight)) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        view.setImageBitmap(BitmapFactory.decodeResource(resources, resId, options));
    }
}
