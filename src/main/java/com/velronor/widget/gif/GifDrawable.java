/*
 * Decodes GIF bytes once with Movie, then draws the current frame scaled to the drawable's bounds.
 * The animation loops on a clock that starts at the first draw. The constructor rejects null or
 * undecodable data, so the other methods can rely on a movie with a positive width and height.
 * Each draw sets the movie's time, paints that frame, and asks for another draw while the movie
 * has a duration.
 */
package com.velronor.widget.gif;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.IOException;

/**
 * Animated GIF drawable decoded with Movie. The animation loops from the first draw, and the frame
 * is scaled to the drawable's bounds.
 */
public class GifDrawable extends Drawable {

	private final Movie mMovie;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * A value of -1 means the drawable has not been drawn yet, and the first draw replaces it with
	 * that moment's uptime.
	 */
	private long mStart = -1;

	public GifDrawable(byte[] bytes) throws IOException {
		if (bytes == null) {
			throw new IOException("no GIF data");
		}
		mMovie = Movie.decodeByteArray(bytes, 0, bytes.length);
		if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
			throw new IOException("not a GIF");
		}
	}

	@Override
	public void draw(Canvas canvas) {
		long now = SystemClock.uptimeMillis();
		if (mStart < 0) {
			mStart = now;
		}
		int duration = mMovie.duration();
		// For a duration of 1000 ms, 2500 ms after the first draw gives time 2500 % 1000 = 500.
		mMovie.setTime(duration > 0 ? (int) ((now - mStart) % duration) : 0);

		Rect bounds = getBounds();
		// Saving and restoring keeps the translate and scale from leaking into the caller's
		// canvas.
		int save = canvas.save();
		canvas.translate(bounds.left, bounds.top);
		canvas.scale((float) bounds.width() / mMovie.width(), (float) bounds.height() / mMovie.height());
		mMovie.draw(canvas, 0, 0, mPaint);
		canvas.restoreToCount(save);

		// A single-frame GIF has no duration and needs no further frames.
		if (duration > 0) {
			invalidateSelf();
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return mMovie.width();
	}

	@Override
	public int getIntrinsicHeight() {
		return mMovie.height();
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
