package com.lorsalix.coopnovels.view.uiUtil;

import android.text.TextUtils;
import android.widget.TextView;

/**
 * Text clipping for TextViews.
 */
public class EllipsizeHelper {

    /**
     * Shows at most maxLines lines; clipped text ends in "...".
     */
    public static void limitLines(TextView textView, int maxLines) {
        textView.setMaxLines(maxLines);
        textView.setEllipsize(TextUtils.TruncateAt.END);
    }
}
