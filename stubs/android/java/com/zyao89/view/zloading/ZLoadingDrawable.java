/*
 * Stand-in for the zloading widget kit: the animated drawable behind ZLoadingView. It draws its
 * Z_TYPE from the time since it started and asks to be drawn again while it is visible.
 */
package com.zyao89.view.zloading;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

class ZLoadingDrawable extends Drawable {

    /** Length of one animation cycle at duration factor 1. */
    private static final long BASE_CYCLE_MS = 1000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final long start = SystemClock.uptimeMillis();
    private Z_TYPE type;
    private double durationFactor = 1.0;
    private int alpha = 255;

    ZLoadingDrawable(Z_TYPE type, int color) {
        this.type = type;
        paint.setColor(color);
    }

    void setType(Z_TYPE type) {
        this.type = type;
        invalidateSelf();
    }

    void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    /** Factor on the cycle length: below 1 runs faster, above 1 slower. */
    void setDurationFactor(double factor) {
        this.durationFactor = factor > 0 ? factor : 1.0;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float size = Math.min(b.width(), b.height());
        if (size <= 0) {
            return;
        }
        long cycle = (long) (BASE_CYCLE_MS * durationFactor);
        float phase = ((SystemClock.uptimeMillis() - start) % cycle) / (float) cycle;
        float cx = b.exactCenterX();
        float cy = b.exactCenterY();
        int baseAlpha = paint.getAlpha();
        if (type == Z_TYPE.SINGLE_CIRCLE) {
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha((int) (baseAlpha * (1 - phase) * alpha / 255));
            canvas.drawCircle(cx, cy, size / 2 * phase, paint);
        } else {
            float stroke = size / 10;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setAlpha(baseAlpha * alpha / 255);
            float r = size / 2 - stroke;
            oval.set(cx - r, cy - r, cx + r, cy + r);
            // The head goes round once per cycle; the tail lags by an arc that swells and shrinks.
            float sweep = 30 + 240 * (float) Math.sin(Math.PI * phase);
            canvas.drawArc(oval, 360 * phase * 2 - sweep, sweep, false, paint);
        }
        paint.setAlpha(baseAlpha);
        if (isVisible()) {
            invalidateSelf();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
