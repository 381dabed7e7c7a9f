package com.velronor.widget.gif;

import android.content.Context;
import android.widget.ImageView;

/**
 * ImageView for GifDrawable. The drawable redraws itself through the view's drawable callback, so
 * a GIF animates once it is set with setImageDrawable.
 */
public class GifImageView extends ImageView {

	public GifImageView(Context context) {
		super(context);
	}
}
