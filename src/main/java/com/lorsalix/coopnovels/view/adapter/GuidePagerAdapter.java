package com.lorsalix.coopnovels.view.adapter;

import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Guide pages: prebuilt image views, added to and removed from the container as is.
 */
public class GuidePagerAdapter extends NovelsSimplePagerAdapter {

    public GuidePagerAdapter(List<ImageView> views) {
        super(new ArrayList<View>(views));
    }
}
