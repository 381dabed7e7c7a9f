/*
 * Crops the source to a centred square, paints it into a pooled bitmap through a circle with a
 * bitmap shader, and, if a border width is set, strokes a ring just inside the edge.
 */
package com.lorsalix.coopnovels.view.uiUtil.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Avatar look: the image cropped to a centred circle, with a ring of borderWidth dp in
 * borderColor drawn on its edge.
 */
public class BorderTransformation extends BitmapTransformation {
    private float borderWidth;
    private int borderColor;

    public BorderTransformation(Context context) {
        this(context, 0, 0);
    }

    public BorderTransformation(Context context, int borderWidth, int borderColor) {
        super(context);
        // The width in dp is turned into pixels: 2 dp at density 3 gives 6 px.
        this.borderWidth = borderWidth * context.getResources().getDisplayMetrics().density;
        this.borderColor = borderColor;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int size = Math.min(toTransform.getWidth(), toTransform.getHeight());
        int x = (toTransform.getWidth() - size) / 2;
        int y = (toTransform.getHeight() - size) / 2;
        // A 300x200 image gives size 200, x = 50 and y = 0, which cuts 50 px off each side.
        Bitmap squared = Bitmap.createBitmap(toTransform, x, y, size, size);

        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The circle fills the square: its centre and radius are both half the side.
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        if (borderWidth > 0) {
            Paint borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(borderColor);
            // A stroke is centred on its path, so pulling the radius in by half the width keeps
            // the whole ring inside the circle: 6 px drawn at r - 3 covers r - 6 to r.
            canvas.drawCircle(r, r, r - borderWidth / 2f, borderPaint);
        }
        // createBitmap can return the source itself when no cropping is needed, and that bitmap
        // must not be recycled here.
        if (squared != toTransform) squared.recycle();
        return result;
    }

    @Override
    public String getId() {
        // The id holds the pixel width and the color, so each combination is cached on its own.
        return "BorderTransformation(borderWidth=" + borderWidth + ", borderColor=" + borderColor + ")";
    }
}
