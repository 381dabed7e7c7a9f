/*
 * Shows a modal loading dialog whose white, rounded panel is inflated from a layout when the
 * dialog is created. The text and background setters act on that inflated panel. They take effect
 * only after onCreate has run, which normally happens on the first show(). Before that they do
 * nothing.
 */
package com.lorsalix.coopnovels.view.customView.loading;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;

public class LoadingDialog extends AppUtils.GuardedDialog {
    private Context context;
    private LinearLayout loadingLayout;

    public LoadingDialog(Context context) {
        super(context, R.style.NormalDialog);
        this.context = context;
    }

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated with no parent, so the layout_ attributes on its root are not
        // applied.
        loadingLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_loading, null);
        loadingLayout.setBackgroundDrawable(DrawableUtil.createSolidRoundRect((float) DrawableUtil.normalRoundRadius, Color.WHITE));
        setContentView(loadingLayout);

        // The back key cannot dismiss this dialog, so the caller must dismiss it in code.
        setCancelable(false);
    }

    public void setLoadingText(String loadingStr) {
        // The field is null until onCreate has run, so calling this before the dialog is first
        // shown has no effect.
        if (loadingLayout != null) {
            TextView tv = (TextView) loadingLayout.findViewById(R.id.loading_tv);
            tv.setText(loadingStr);
        }

    }

    public void setLoadingBackgroundColor(int bgColor) {
        try {
            if (loadingLayout != null) {
                // This replaces the rounded white drawable set in onCreate with a flat colour, so
                // the rounded corners are lost.
                loadingLayout.setBackgroundColor(bgColor);
            }
        } catch (Exception e) {

        }
    }

    public void setLoadingBackgroundRes(int res) {
        try {
            if (loadingLayout != null) {
                loadingLayout.setBackgroundResource(res);
            }
        } catch (Exception e) {

        }
    }
}
