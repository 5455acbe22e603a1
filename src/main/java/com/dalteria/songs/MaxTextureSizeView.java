/*
 * Records the drawing canvas's largest bitmap width and height in ImageLoader's static fields
 * whenever the view is drawn, then takes the view out of its parent.
 */
package com.dalteria.songs;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

/**
 * Reads the largest bitmap size the hardware canvas takes into ImageLoader, then removes itself.
 */
class MaxTextureSizeView extends View {
    MaxTextureSizeView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ImageLoader.maxTextureWidth = canvas.getMaximumBitmapWidth();
        ImageLoader.maxTextureHeight = canvas.getMaximumBitmapHeight();
        // The removal is posted so that it runs after the current draw pass, instead of changing
        // the view tree while it is being drawn.
        post(new Runnable() {
            @Override
            public void run() {
                if (getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).removeView(MaxTextureSizeView.this);
                }
            }
        });
    }
}
