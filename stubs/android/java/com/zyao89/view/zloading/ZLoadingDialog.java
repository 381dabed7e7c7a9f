/*
 * Stand-in for the zloading widget kit: a loading dialog, set up builder-style (animation,
 * colours, hint text, cancel rules) and then shown: a rounded panel with a ZLoadingView and the
 * hint below it.
 */
package com.zyao89.view.zloading;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ZLoadingDialog {

    private final Context context;
    private Z_TYPE type = Z_TYPE.SNAKE_CIRCLE;
    private int loadingColor = Color.WHITE;
    private int backgroundColor = 0xCC000000;
    private String hintText;
    private float hintTextSize = 14;
    private int hintTextColor = Color.WHITE;
    private double durationTime = 1.0;
    private boolean cancelable = true;
    private boolean canceledOnTouchOutside = true;
    private Dialog dialog;

    public ZLoadingDialog(Context context) {
        this.context = context;
    }

    public ZLoadingDialog setLoadingBuilder(Z_TYPE type) {
        this.type = type;
        return this;
    }

    public ZLoadingDialog setLoadingColor(int color) {
        this.loadingColor = color;
        return this;
    }

    public ZLoadingDialog setDialogBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    public ZLoadingDialog setHintText(String text) {
        this.hintText = text;
        return this;
    }

    /** Hint text size in sp. */
    public ZLoadingDialog setHintTextSize(float size) {
        this.hintTextSize = size;
        return this;
    }

    public ZLoadingDialog setHintTextColor(int color) {
        this.hintTextColor = color;
        return this;
    }

    /** Factor on the animation's cycle length: below 1 runs faster, above 1 slower. */
    public ZLoadingDialog setDurationTime(double factor) {
        this.durationTime = factor;
        return this;
    }

    public ZLoadingDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public ZLoadingDialog setCanceledOnTouchOutside(boolean cancel) {
        this.canceledOnTouchOutside = cancel;
        return this;
    }

    /**
     * Builds the dialog from the settings made so far and shows it.
     */
    public Dialog show() {
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (20 * density);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(backgroundColor);
        bg.setCornerRadius(8 * density);
        panel.setBackgroundDrawable(bg);

        ZLoadingView loadingView = new ZLoadingView(context);
        // This stub knows only two animation kinds, SNAKE_CIRCLE and SINGLE_CIRCLE, while the
        // zloading library offers many more kinds of loading animation.
        loadingView.setLoadingBuilder(type);
        loadingView.setLoadingColor(loadingColor);
        loadingView.setDurationFactor(durationTime);
        int size = (int) (48 * density);
        panel.addView(loadingView, new LinearLayout.LayoutParams(size, size));

        if (hintText != null) {
            TextView hint = new TextView(context);
            hint.setText(hintText);
            hint.setTextColor(hintTextColor);
            hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, hintTextSize);
            hint.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = pad / 2;
            panel.addView(hint, lp);
        }

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.show();
        return dialog;
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
