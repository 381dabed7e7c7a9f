/*
 * Wraps a GifImageView, held through the weak reference wr, that can clip its content to rounded
 * corners and show either a GIF or a still bitmap from an LImage. Scale types cross the boundary
 * as integer codes: 1 center, 2 fit center, 3 fit XY and 4 center crop.
 */
package com.velronor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.velronor.kit.LImage;
import com.velronor.widget.gif.GifDrawable;
import com.velronor.widget.gif.GifImageView;

import java.io.IOException;

public class LVImageView extends LVView {
	public LVImageView(Context context) {
		super(context);
		GifImageView imageView = new GifImageView(context) {
			@Override
			protected void onDraw(Canvas canvas) {

				// clip to rounded corners when radii are set
				float[] radius = LVImageView.this.getRadiusArray();
				// Path.addRoundRect takes eight radii, an x and y pair per corner. Clipping before
				// super.onDraw keeps the image inside the rounded shape.
				if (radius != null) {
					int w = getWidth();
					int h = getHeight();
					Path path = new Path();
					path.addRoundRect(new RectF(0, 0, w, h), radius,
							Direction.CW);
					canvas.clipPath(path);
				}
				
				super.onDraw(canvas);
			}
		};

		genWeakReference(imageView);

	}

	public int getScaleType() {
		GifImageView imageView = (GifImageView) wr.get();
		if (imageView == null)
			return 0;

		ImageView.ScaleType st = imageView.getScaleType();
		switch (st) {
		case CENTER_CROP:
			return 4;
		case CENTER:
			return 1;
		case FIT_CENTER:
			return 2;
		case FIT_XY:
			return 3;
		default:
			break;
		}

		return 0;
	}

	/**
	 * If GifDrawable throws IOException, it is swallowed and the previous drawable stays.
	 */
	public void setImage(LImage img) {
		GifImageView imageView = (GifImageView) wr.get();
		if (imageView == null)
			return;

		if (img == null) return;
		try {
			Drawable d = img.isGif() ? new GifDrawable(img.getBytes()) :
										new BitmapDrawable(img.getBitmap());
			imageView.setImageDrawable(d);
		} catch (IOException e) {
		}

	}

	public void setScaletype(int val) {

		GifImageView imageView = (GifImageView) wr.get();
		if (imageView == null)
			return;

		// Unknown codes fall back to center crop, whereas getScaleType reports 0 for types it does
		// not map.
		ImageView.ScaleType st = ImageView.ScaleType.CENTER_CROP;
		switch (val) {
		case 4:
			st = ScaleType.CENTER_CROP;
			break;
		case 1:
			st = ScaleType.CENTER;
			break;
		case 2:
			st = ScaleType.FIT_CENTER;
			break;
		case 3:
			st = ScaleType.FIT_XY;
			break;
		default:
			break;
		}

		imageView.setScaleType(st);
	}

}
