// Stand-in written for this project for an outside library that no registry serves.
package ru.truba.touchgallery;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Scales a bitmap to the largest size that fits within width x height, keeping its aspect ratio.
 */
public class ResizeTransformation implements Transformation {

    private final int width;
    private final int height;

    public ResizeTransformation(Context context, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        if (width <= 0 || height <= 0 || w <= 0 || h <= 0) {
            return source;
        }
        float scale = Math.min((float) width / w, (float) height / h);
        int newWidth = Math.max(1, Math.round(w * scale));
        int newHeight = Math.max(1, Math.round(h * scale));
        if (newWidth == w && newHeight == h) {
            return source;
        }
        Bitmap result = Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
        // Picasso wants the source recycled when a new bitmap comes back.
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "resize(" + width + "x" + height + ")";
    }
}
