package com.lorsalix.coopnovels.view.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose top drawable and text are drawn as one block, centred vertically in the view
 * (used for the main bottom tabs).
 */
public class DrawableCenterTextView extends TextView {

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable top = getCompoundDrawables()[1];
        if (top == null) top = getCompoundDrawablesRelative()[1];
        if (top != null) {
            int textHeight = getLineCount() * getLineHeight();
            int blockHeight = top.getIntrinsicHeight() + getCompoundDrawablePadding() + textHeight;
            int space = getHeight() - getPaddingTop() - getPaddingBottom() - blockHeight;
            canvas.save();
            canvas.translate(0, Math.max(0, space) / 2f);
            super.onDraw(canvas);
            canvas.restore();
            return;
        }
        super.onDraw(canvas);
    }
}
