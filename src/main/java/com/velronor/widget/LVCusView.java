/*
 * Exposes canvas drawing and paint settings for a CusView held only through the weak reference wr.
 * Drawing works only inside a draw pass: after setOndrawCallback, each pass calls begin, which
 * stores the canvas and calls the native l_onDrawCallBack so it can issue draw calls. end then
 * clears the canvas, and outside that window every draw method returns without drawing. One Paint
 * carries color, style, stroke width, text size and skew across all draws.
 */
package com.velronor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;

import com.velronor.util.ColorConverter;
import com.velronor.kit.LImage;

public class LVCusView extends LVView {

	/**
	 * Shared by every draw call, so a setting stays in effect until it is changed.
	 */
	private Paint mPaint = new Paint();
	private Canvas m_canvas;
	
	public LVCusView(Context context) {
		super(context);
		
		CusView cusView = new CusView(context);
		genWeakReference(cusView);
	}

	/**
	 * The arc's bounds are the square around the center: x 50, y 50 and radius 10 give left 40,
	 * top 40, right 60, bottom 60.
	 */
	public void drawArc(float x, float y, float radius,float startAngle, float sweepAngle, boolean useCenter ) {
		CusView cusView = (CusView) wr.get();
		if (cusView == null) return;
		if (m_canvas == null) return;
		
		RectF arc = new RectF(x-radius,y-radius,x+radius,y+radius);
		m_canvas.drawArc(arc,	startAngle,	sweepAngle,		useCenter, mPaint);
	}
	
	public void drawCircle(float x, float y, float radius) {
		CusView cusView = (CusView) wr.get();
		if (cusView == null) return;
		if (m_canvas == null) return;
		
		m_canvas.drawCircle(x,	y,	radius,		mPaint);
	}
	
	public void drawImage(float x, float y, LImage image) {
		CusView cusView = (CusView) wr.get();
		if (cusView == null) return;
		if (m_canvas == null) return;
		
		if (image == null || image.getBitmap() == null) return;
		m_canvas.drawBitmap(image.getBitmap(), x, y,	mPaint);
	}
	
	/**
	 * The first four values select a bitmap region and the next four a target rectangle; w and h
	 * are its right and bottom coordinates, not sizes.
	 */
	public void drawImage(int left, int top, int right, int bottom, float x, float y, float w, float h, LImage image) {
		CusView cusView = (CusView) wr.get();
		if (cusView == null) return;
		if (m_canvas == null) return;
		
		if (image == null || image.getBitmap() == null) return;
		Bitmap bmp = image.getBitmap();
		// -1 selects the default edge for each coordinate
		if (left == -1) left = 0;
		if (top == -1) top = 0;
		// With right -1, left 10 and a 100-pixel-wide bitmap, right becomes 110.
		if (right == -1) right = bmp.getWidth() + left;
		if (bottom == -1) bottom = bmp.getHeight() +top;
				
		if (x == -1f) x = 0f;
		if (y == -1f) y = 0f;
		// Likewise w -1 with x -1 on a 300-pixel-wide canvas yields x 0 and w 300, filling the
		// canvas width.
		if (w == -1f) w = m_canvas.getWidth() + x;
		if (h == -1f) h = m_canvas.getHeight() + y;
		
		Rect ro = new Rect(left, top,right, bottom);
		RectF rd = new RectF(x,y,w,h);
		
		if (m_canvas == null) return;
		m_canvas.drawBitmap(image.getBitmap(), ro, rd, mPaint);
	}

	public void drawLine(float x1, float y1, float x2, float y2) {
		CusView cusView = (CusView) wr.get();
		if (cusView == null) return;
		if (m_canvas == null) return;
		
		m_canvas.drawLine(x1,	y1,	x2,	y2, mPaint);
	}
	
	public void drawOval(float left, float top, float right, float bottom) {
		CusView cusView = (CusView) wr.get();
		if (cusView == null) return;
		if (m_canvas == null) return;
		
		RectF oval = new RectF(left, top,right, bottom);
		m_canvas.drawOval(oval, mPaint);
	}
	
	public void drawPoint(float x, float y) {
		CusView cusView = (CusView) wr.get();
		if (cusView == null) return;
		if (m_canvas == null) return;

		m_canvas.drawPoint(x,	y,	mPaint);
	}
	
	public void drawRect(float left, float top, float right, float bottom) {
		CusView cusView = (CusView) wr.get();
		if (cusView == null) return;
		if (m_canvas == null) return;
		
		m_canvas.drawRect(left, top,right, bottom, mPaint);
	}
	
	public void drawText(String text, float x, float y) {
		CusView cusView = (CusView) wr.get();
		if (cusView == null) return;
		if (m_canvas == null) return;

		m_canvas.drawText(text, x, y, mPaint);
	}
	
	/**
	 * Returns 0 when the view is gone; otherwise the paint color is converted by
	 * ColorConverter.toColorRef.
	 */
	public int getPaintCr() {
		CusView cusView = (CusView) wr.get();
		if (cusView == null) return 0;
		
		return ColorConverter.toColorRef(mPaint.getColor());
	}
	
	public float getPaintStrokewidth() {
		CusView cusView = (CusView) wr.get();
		if (cusView == null) return 0f;
		
		return mPaint.getStrokeWidth();
	}
	
	/**
	 * Style codes are 1 fill, 2 stroke and 3 fill and stroke; -1 means the view is gone.
	 */
	public int getPaintStyle() {
		CusView cusView = (CusView) wr.get();
		if (cusView == null) return -1;
		
		Style style = mPaint.getStyle();
		switch(style) {
		case FILL:
			return 1;
		case STROKE:
			return 2;
		case FILL_AND_STROKE:
			return 3;
		default:
			break;
		}
		return -1;
	}
	
	/**
	 * Unlike the other getters, this reads the paint even after the view is gone.
	 */
	public float getPaintTextSize() {
		return mPaint.getTextSize();
	}
	
	public float getPaintTextSkewx() {
		CusView cusView = (CusView) wr.get();
		if (cusView == null) return 0f;
		
		return mPaint.getTextSkewX();
	}
	
	public native void l_onDrawCallBack(LVView view);
	/**
	 * Does nothing if the view is gone, and draw passes before registration skip the native
	 * callback.
	 */
	public void setOndrawCallback() {
		CusView cusView = (CusView) wr.get();
		if (cusView == null) return;
		
		cusView.setOnDrawListsner(new CusView.OnDrawListener() {
			
			@Override
			public void begin(Canvas canvas) {
				m_canvas = canvas;
				// m_canvas is set first so that draw calls made from the native callback reach
				// this pass's canvas.
				l_onDrawCallBack(LVCusView.this);
			}
			
			@Override
			public void end() {
				// Clearing the canvas turns later draw calls into no-ops instead of letting them
				// touch a canvas that belongs to a finished pass.
				m_canvas = null;
			}
		});
	}
	
	public void setPaintAntiAlias(boolean val) {
		CusView cusView = (CusView) wr.get();
		if (cusView == null) return;
		mPaint.setAntiAlias(val);
	}
	
	/**
	 * Colors arrive in the form ColorConverter.fromColorRef reads and are stored as an Android
	 * color.
	 */
	public void setPaintCr(int cr) {
		CusView cusView = (CusView) wr.get();
		if (cusView == null) return;

		int c = ColorConverter.fromColorRef(cr);
		mPaint.setColor(c);
	}
	
	public void setPaintStrokewidth(float val) {
		CusView cusView = (CusView) wr.get();
		if (cusView == null) return;

		mPaint.setStrokeWidth(val);
	}
	
	/**
	 * Codes other than 1, 2 and 3 keep the current style.
	 */
	public void setPaintStyle(int style) {
		CusView cusView = (CusView) wr.get();
		if (cusView == null) return;

		Style newStyle = mPaint.getStyle();
		switch(style) {
		case 1:
			newStyle = Style.FILL;
			break;
		case 2:
			newStyle = Style.STROKE;
			break;
		case 3:
			newStyle = Style.FILL_AND_STROKE;
			break;
		default:
			break;
		}

		mPaint.setStyle(newStyle);
	}
	
	public void setPaintTextSize(float size){
		CusView cusView = (CusView) wr.get();
		if (cusView == null) return;
		
		mPaint.setTextSize(size);
	}
	
	public void setPaintTextSkewx(float val) {
		CusView cusView = (CusView) wr.get();
		if (cusView == null) return;
		
		mPaint.setTextSkewX(val);
	}
}
