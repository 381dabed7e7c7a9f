/*
 * Blurs in three steps: draws the source at 1/8 scale into a pooled bitmap, repeats a row pass and
 * a column pass of box blur three times over its pixel array, and writes the pixels back.
 */
package com.lorsalix.coopnovels.view.uiUtil.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Blurs the image. The image is shrunk by SAMPLING first, so radius (in pixels of the full image)
 * becomes radius / SAMPLING on the small copy, which is box-blurred three times (close to a
 * gaussian blur) and handed back small; the view scales it up.
 */
public class BlurTransformation extends BitmapTransformation {
    private static final int SAMPLING = 8;
    private int radius;

    public BlurTransformation(Context context, int radius) {
        super(context);
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // An 800x600 image becomes 100x75; Math.max keeps images under 8 px from becoming 0 wide.
        int width = Math.max(1, toTransform.getWidth() / SAMPLING);
        int height = Math.max(1, toTransform.getHeight() / SAMPLING);
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(result);
        // The scale makes the full-size draw land in the small bitmap, and the filter flag smooths
        // the downscaling.
        canvas.scale(1f / SAMPLING, 1f / SAMPLING);
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(toTransform, 0, 0, paint);

        // A radius of 25 becomes 3 on the small copy; anything under 8 still gives a blur of 1.
        int r = Math.max(1, radius / SAMPLING);
        int[] pixels = new int[width * height];
        result.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] temp = new int[pixels.length];
        // Each pass blurs rows from pixels into temp and then columns from temp back into pixels,
        // so pixels holds the result after the loop.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, temp, width, height, r, true);
            boxBlur(temp, pixels, width, height, r, false);
        }
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * One box-blur pass along rows (horizontal) or columns, from src into dst.
     */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int r, boolean horizontal) {
        // lines is how many rows or columns are blurred and length is how many pixels each has, so
        // one loop serves both directions.
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, red = 0, g = 0, b = 0, count = 0;
                // The window is cut off at the edges, so count shrinks there and the average
                // covers only real pixels.
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++) {
                    int p = horizontal ? src[line * width + k] : src[k * width + line];
                    // The unsigned shift keeps alpha in 0..255 even though the top bit makes the
                    // int negative.
                    a += p >>> 24;
                    red += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    count++;
                }
                // Each channel is averaged separately and packed back in ARGB order.
                int value = ((a / count) << 24) | ((red / count) << 16) | ((g / count) << 8) | (b / count);
                if (horizontal) dst[line * width + i] = value;
                else dst[i * width + line] = value;
            }
        }
    }

    @Override
    public String getId() {
        // The id includes the radius, so blurs with different radii are cached apart.
        return "BlurTransformation(radius=" + radius + ")";
    }
}
