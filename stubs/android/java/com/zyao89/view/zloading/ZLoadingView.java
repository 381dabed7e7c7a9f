/*
 * Stand-in for the zloading widget kit: an ImageView showing a looping loading animation of a
 * Z_TYPE. Its colour is the view's colour filter (setColorFilter) or the dialog's loading colour.
 */
package com.zyao89.view.zloading;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

public class ZLoadingView extends ImageView {

    private final ZLoadingDrawable drawable;

    public ZLoadingView(Context context) {
        super(context);
        drawable = new ZLoadingDrawable(Z_TYPE.SNAKE_CIRCLE, Color.WHITE);
        setScaleType(ScaleType.FIT_XY);
        setImageDrawable(drawable);
    }

    public void setLoadingBuilder(Z_TYPE type) {
        drawable.setType(type);
    }

    void setLoadingColor(int color) {
        drawable.setColor(color);
    }

    void setDurationFactor(double factor) {
        drawable.setDurationFactor(factor);
    }
}
