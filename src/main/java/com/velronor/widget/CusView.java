package com.velronor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * A plain View whose drawing is done by a listener: each draw pass hands the canvas to begin() and
 * calls end() when the pass is over.
 */
public class CusView extends View {

	public interface OnDrawListener {
		void begin(Canvas canvas);
		void end();
	}

	private OnDrawListener mOnDrawListener;

	public CusView(Context context) {
		super(context);
	}

	public void setOnDrawListsner(OnDrawListener listener) {
		mOnDrawListener = listener;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mOnDrawListener != null) {
			mOnDrawListener.begin(canvas);
			mOnDrawListener.end();
		}
	}
}
