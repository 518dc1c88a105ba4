package com.jalrarel.drm.frameworks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Sampling and cropping for the DRM thumbnails of MtkDrmManager.
 */
public class BitmapUtils {
    /**
     * The largest power of two that still leaves the shorter side at least targetSize; 1 when the
     * picture is no larger than that. For example, 640x480 with targetSize 100 gives 4 (120).
     */
    public static int computeSampleSizeLarger(int width, int height, int targetSize) {
        int shorter = Math.min(width, height);
        if (targetSize <= 0 || shorter <= targetSize) {
            return 1;
        }
        return Integer.highestOneBit(shorter / targetSize);
    }

    /**
     * Asks the decode for a mutable bitmap.
     */
    public static void setOptionsMutable(BitmapFactory.Options options) {
        options.inMutable = true;
    }

    /**
     * Scales the bitmap so that its shorter side is size and returns the centre square of size by
     * size. The given bitmap is returned as it is when it is already that square; otherwise it is
     * recycled when recycle is set.
     */
    public static Bitmap resizeAndCropCenter(Bitmap bitmap, int size, boolean recycle) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width == size && height == size) {
            return bitmap;
        }
        float scale = (float) size / Math.min(width, height);
        Bitmap target = Bitmap.createBitmap(size, size,
                bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        canvas.translate((size - Math.round(scale * width)) / 2f,
                (size - Math.round(scale * height)) / 2f);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        if (recycle) {
            bitmap.recycle();
        }
        return target;
    }
}
