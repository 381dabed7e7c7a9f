/*
 * Wraps one Android View so native code can drive it. Getters and setters read and change the
 * view's colours, border, corner radius, margins, padding, size and visibility. Listener setters
 * forward clicks, long clicks, touches, the first pre-draw and lifecycle calls to native methods,
 * passing this wrapper. A subclass creates the view and calls genWeakReference; after that, every
 * method that reads wr looks the view up again and, once it is gone, does nothing or returns
 * zeros, false or zero-filled arrays. Background colour, border colour, border width and radius
 * share one RoundBorderDrawable when the background already is one.
 */
package com.velronor.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.velronor.async.ViewDestroyer;
import com.velronor.drawable.RoundBorderDrawable;
import com.velronor.util.ColorConverter;
import com.velronor.kit.LImage;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public class LVView
{
	/**
	 * The context is held weakly so the wrapper does not keep it reachable; getContext returns
	 * null once it is collected.
	 */
	protected WeakReference<Context> wrCtx;
	protected WeakReference<View> wr;
	/**
	 * The same view is also held softly, and a softly reachable object is not weakly reachable, so
	 * wr.get() keeps returning the view until this soft reference is cleared.
	 */
	protected SoftReference<View> m_v;
	
	/**
	 * Set by setRadius: null until then, afterwards eight entries that all hold the same value.
	 */
	private float[] m_radius;
	
	/**
	 * Each flag is set by its setOn...Callback and decides whether the matching pause, stop, start
	 * or resume call reaches native code; nothing here clears them.
	 */
	private boolean bIsSetOnPauseCb 	= false;
	private boolean bIsSetOnStopCb 		= false;
	private boolean bIsSetOnStartCb 	= false;
	private boolean bIsSetOnResumeCb 	= false;
	
	/**
	 * Last colour given to setBackgroundColor, stored after toDrawableColor, so setRadius can
	 * apply it again; 0 until set.
	 */
	private int bgColor = 0;
	
	public LVView(Context ctx)
	{
		wrCtx = new WeakReference<Context>(ctx);
	}
	
	/**
	 * Subclasses must call this before using any method that reads wr, since those dereference wr
	 * without a null check.
	 */
	protected void genWeakReference(View v)
	{
		wr = new WeakReference<View>(v);
		m_v = new  SoftReference<View>(v);
		
		// The wrapper is added to the ViewDestroyer singleton as soon as both references exist.
		ViewDestroyer.getInstance().add(this);
	}
	
	/**
	 * Reads the fill colour from the background drawable, so it returns 0 when the background is
	 * anything else, for example after setBackgroundImage.
	 */
	public int getBackgroundColor()
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return 0;
		}
		
		Drawable drawable = v.getBackground();
		if(drawable instanceof RoundBorderDrawable)
		{
			return ColorConverter.fromDrawableColor(((RoundBorderDrawable)drawable).getFillColor());
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Unlike getBackgroundColor, this returns the cached bgColor, which is still available after
	 * the background drawable has been replaced.
	 */
	protected int getBgColor()
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return 0;
		}
		return ColorConverter.fromDrawableColor(bgColor);
	}
	
	public int getBorderColor()
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return 0;
		}
		
		Drawable drawable = v.getBackground();
		if(drawable instanceof RoundBorderDrawable)
		{
			return ColorConverter.fromDrawableColor(((RoundBorderDrawable)drawable).getStrokeColor());
		}
		else
		{
			// When there is no RoundBorderDrawable, 0 is passed through fromDrawableColor instead
			// of being returned as is.
			return ColorConverter.fromDrawableColor(0);
		}
	}
	
	public int getBorderWidth()
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return 0;
		}
		
		Drawable drawable = v.getBackground();
		if(drawable instanceof RoundBorderDrawable)
		{
			return ((RoundBorderDrawable)drawable).getStrokeWidth();
		}
		else
		{
			return 0;
		}
	}
	
	public Context getContext()
	{
		return wrCtx.get();
	}
	
	/**
	 * The result is ordered left, top, right, bottom. It stays all zeros when the layout params
	 * are not MarginLayoutParams.
	 */
	public int[] getMargin()
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return new int[]{0, 0, 0, 0};
		}
		
		int[] retVal = new int[4];
		ViewGroup.LayoutParams params = v.getLayoutParams();
	    if(params != null && params instanceof ViewGroup.MarginLayoutParams)
	    {
	    	ViewGroup.MarginLayoutParams mglp = (ViewGroup.MarginLayoutParams)params;
	    	
	    	retVal[0] = mglp.leftMargin;
	    	retVal[1] = mglp.topMargin;
	    	retVal[2] = mglp.rightMargin;
	    	retVal[3] = mglp.bottomMargin;
	    }
		
		return retVal;
	}
	
	public int[] getPadding()
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return new int[]{0, 0, 0, 0};
		}
		
		return new int[]{v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom()};
	}
	
	/**
	 * The position is the left and top margin, matching what setPosition writes; for margins {10,
	 * 20, 0, 0} it returns {10, 20}.
	 */
	public int[] getPosition()
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return new int[]{0, 0};
		}
		
		int[] margin = getMargin();
		return new int[]{margin[0], margin[1]};
	}
	
	/**
	 * Only the first corner's value is reported; setRadius keeps all eight equal.
	 */
	public float getRadius()
	{
		if(m_radius!=null && m_radius.length>0)
		{
			return m_radius[0];
		}
		return 0;
	}
	
	/**
	 * Returns the field itself rather than a copy, or null before setRadius has been called.
	 */
	public float[] getRadiusArray()
	{
		return m_radius;
	}
	
	public int[] getSize()
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return new int[]{0, 0};
		}
		return new int[]{v.getWidth(), v.getHeight()};
	}
	
	public View getView()
	{
		return (View)wr.get();
	}
	
	public void hide()
	{		
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		
		v.setVisibility(View.GONE);
	}
	
	public void invalidate()
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		
		v.invalidate();
	}
	
	public boolean isEnabled()
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return false;
		}
		
		return v.isEnabled();
	}
	
	public boolean isShow()
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return false;
		}
		
		return (v.getVisibility()==View.VISIBLE);
	}
	
	//回调，阻塞
	public native void l_onClickCallBack(LVView lv_view);
	/**
	 * The boolean results of these native callbacks are handed straight back to Android by the
	 * long-click listener, and ignored by the touch listener and the lifecycle methods.
	 */
	public native boolean l_onLongClickCallBack(LVView lv_view);
	public native boolean l_onTouchCallBack(LVView lv_view, int motion, float x, float y, float raw_x, float raw_y);
	
	public native void l_onMeasureCallBack(LVView lv_view);
	
	public native boolean l_onPause(LVView lv_view);
	public native boolean l_onStop(LVView lv_view);
	public native boolean l_onStart(LVView lv_view);
	public native boolean l_onResume(LVView lv_view);
	
	public native boolean l_onDestroy(LVView lv_view);
	
	/**
	 * Does nothing unless the view is alive and setOnPauseCallback was called earlier; the native
	 * return value is discarded.
	 */
	public void pause()
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		
		if(bIsSetOnPauseCb)
		{
			l_onPause(this);
		}
	}
	
	public void removeFromParent()
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		
		// getParent returns a ViewParent, and the cast assumes that parent is a ViewGroup.
		ViewGroup vg = (ViewGroup)v.getParent();
		if(vg != null)
		{
			vg.removeView(v);
		}
	}
	
	public void resume()
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		
		if(bIsSetOnResumeCb)
		{
			l_onResume(this);
		}
	}
	
	public void setBackgroundColor(int r_argb)
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		
		 r_argb = ColorConverter.toDrawableColor(r_argb);
		 bgColor = r_argb;
		 
		 RoundBorderDrawable drawable;
		 // Reusing an existing RoundBorderDrawable keeps its border and radius; otherwise a new
		 // drawable replaces whatever background the view had.
		 if(v.getBackground() instanceof RoundBorderDrawable)
		 {
			 drawable = (RoundBorderDrawable)v.getBackground();
		 }
		 else
		 {
			 drawable = new RoundBorderDrawable();
		 }
		 
		 drawable.setFillColor(r_argb);
		 v.setBackgroundDrawable(drawable);
	}
	
	public void setBackgroundImage(LImage img)
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		
		if(img == null)
		{
			return;
		}
		if(img.getBitmap() == null)
		{
			return ;
		}
		
		// Replacing the background with a bitmap drops any RoundBorderDrawable, so the border
		// getters and getBackgroundColor return 0 afterwards, while bgColor is kept.
		BitmapDrawable drawable = new BitmapDrawable(img.getBitmap());
		v.setBackgroundDrawable(drawable);
	}
	
	public void setBorderColor(int r_argb)
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		r_argb = ColorConverter.toDrawableColor(r_argb);
		
		RoundBorderDrawable drawable;
		 if(v.getBackground() instanceof RoundBorderDrawable)
		 {
			 drawable = (RoundBorderDrawable)v.getBackground();
		 }
		 else
		 {
			 drawable = new RoundBorderDrawable();
		 }
		 
		 drawable.setStrokeColor(r_argb);
		 v.setBackgroundDrawable(drawable);
	}
	
	/**
	 * The width is passed to the drawable unchanged, with no ColorConverter-style conversion.
	 */
	public void setBorderWidth(int width)
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		
		RoundBorderDrawable drawable;
		 if(v.getBackground() instanceof RoundBorderDrawable)
		 {
			 drawable = (RoundBorderDrawable)v.getBackground();
		 }
		 else
		 {
			 drawable = new RoundBorderDrawable();
		 }
		 
		 drawable.setStrokeWidth(width);
		 v.setBackgroundDrawable(drawable);
	}
	
	public void setEnabled(boolean enabled)
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		
		v.setEnabled(enabled);
	}
	
	/**
	 * A value of -1 leaves that margin as it is: setMargin(5, -1, -1, 8) changes only left and
	 * bottom. Nothing changes when the params are not MarginLayoutParams.
	 */
	public void setMargin(int left, int top, int right, int bottom)
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		
		ViewGroup.LayoutParams params = v.getLayoutParams();
	    if(params != null && params instanceof ViewGroup.MarginLayoutParams)
	    {
	    	ViewGroup.MarginLayoutParams mglp = (ViewGroup.MarginLayoutParams)params;
	    	if(left != -1)
	    	{
	    		mglp.leftMargin = left;
	    	}
	    	
	    	if(top != -1)
	    	{
	    		mglp.topMargin = top;
	    	}
	    	
	    	if(right != -1)
	    	{
	    		mglp.rightMargin = right;
	    	}
	    	
	    	if(bottom != -1)
	    	{
	    		mglp.bottomMargin = bottom;
	    	}
	    	
	    	// The params object is set again so that the view lays itself out with the new
	    	// margins.
	    	v.setLayoutParams(mglp);
	    }
	}
	
	public void setOnMeasuredCallBack()
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		
		// A one-shot listener: the first pre-draw after this call reports to native code, by which
		// time the view has been measured.
		v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
		{
			@Override
			public boolean onPreDraw()
			{
				View v = wr.get();
				if(v == null)
				{
					// If the view has been collected, the listener is not removed and the draw is
					// allowed to proceed.
					return true;
				}
				
				// The listener removes itself before the callback runs, so each call to
				// setOnMeasuredCallBack produces at most one native call.
				v.getViewTreeObserver().removeOnPreDrawListener(this);
				l_onMeasureCallBack(LVView.this);
				return true;
			}
		});
	}
	
	public void setOnPauseCallback()
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		
		bIsSetOnPauseCb = true;
	}
	
	public void setOnResumeCallback()
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		
		bIsSetOnResumeCb = true;
	}
	
	public void setOnStartCallback()
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		
		bIsSetOnStartCb = true;
	}
	
	public void setOnStopCallback()
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		
		bIsSetOnStopCb = true;
	}
	
	public void setOnclickCallback()
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		
		// setOnClickListener replaces any earlier listener, so calling this twice still gives one
		// native call per click.
		v.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View clicked)
			{
				l_onClickCallBack(LVView.this);
			}
		});
	}
	
	public void setOnlongclickCallback()
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		
		v.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View clicked)
			{
				// The native result tells Android whether the long click was consumed.
				return l_onLongClickCallBack(LVView.this);
			}
		});
	}
	
	public void setOntouchCallback()
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		
		v.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent ev)
			{
				// Only down, up and move are forwarded, as 1, 2 and 3
				int action = ev.getAction();
				int motion = 0;
				if(action == MotionEvent.ACTION_DOWN)
				{
					motion  = 1;
				}
				else if(action == MotionEvent.ACTION_UP)
				{
					motion = 2;
				}
				else if (action == MotionEvent.ACTION_MOVE)
				{
					motion = 3;
				}
				else
				{
					return false;
				}
				
				l_onTouchCallBack(LVView.this, motion, ev.getX(), ev.getY(), ev.getRawX(), ev.getRawY());
				// Always returning false leaves the event to the view's own handling after native
				// code has seen it.
				return false;
			}
		});
	}
	
	public void setPadding(int left, int top, int right, int bottom)
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		  	
		// -1 keeps the current padding on that side: setPadding(-1, 4, -1, -1) changes only the
		// top.
		if(left == -1)
		{
			left = v.getPaddingLeft();
		}
			
		if(top == -1)
		{
			top =  v.getPaddingTop();
		}
			
		if(right == -1)	
		{
			right = v.getPaddingRight();
		}
			
		if(bottom == -1)
		{
			bottom = v.getPaddingBottom();
		}
			
		v.setPadding(left, top, right, bottom);
	}
	
	public void setPosition(int x, int y)
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		
		// x and y become the left and top margins; passing -1 for right and bottom keeps those
		// margins unchanged.
		setMargin(x, y, -1, -1);
	}
	
	public void setRadius(float radius)
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		
		if(m_radius==null)
		{
			m_radius = new float[8];
		}
		
		m_radius[0] = radius;
		m_radius[1] = radius;
		m_radius[2] = radius;
		m_radius[3] = radius;
		
		m_radius[4] = radius;
		m_radius[5] = radius;
		m_radius[6] = radius;
		m_radius[7] = radius;
		
		// Only TextViews get a rounded background drawable; any other view is just invalidated,
		// with the radius stored in m_radius.
		if(v instanceof TextView)
		{
			RoundBorderDrawable drawable;
			if(v.getBackground() instanceof RoundBorderDrawable)
			{
				drawable = (RoundBorderDrawable)v.getBackground();
			}
			else
			{
				drawable = new RoundBorderDrawable();
			}
			
			drawable.setCornerRadii(m_radius);
			// The fill is re-applied from bgColor, so a drawable created here gets the last
			// setBackgroundColor value, or 0 if none was set.
			drawable.setFillColor(bgColor);
			v.setBackgroundDrawable(drawable);
		}
		else
		{
			v.invalidate();
		}
	}
	
	public void setSize(int width, int height)
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		
		ViewGroup.LayoutParams params = v.getLayoutParams();
		if(params != null)
		{
		//	LayoutParams.MATCH_PARENT = LayoutParams.FILL_PARENT
			if((width >= 0 || width == ViewGroup.LayoutParams.FILL_PARENT || width == ViewGroup.LayoutParams.WRAP_CONTENT)
					&&
					(height >= 0 || height == ViewGroup.LayoutParams.FILL_PARENT || height == ViewGroup.LayoutParams.WRAP_CONTENT))
			{
				// FILL_PARENT and WRAP_CONTENT equal -1 and -2, so these assignments leave the
				// values as they were.
				if(width == -1)
				{
					width = ViewGroup.LayoutParams.FILL_PARENT;
				}
				if(width == -2)
				{
					width = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
				if(height == -1)
				{
					height = ViewGroup.LayoutParams.FILL_PARENT;
				}
				if(height == -2)
				{
					height = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
				
				params.width = width;
				params.height = height;
				v.setLayoutParams(params);
			}
		}
	}
	
	public void show()
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		v.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Unlike pause, resume and stop, this does not check that the view is still alive before
	 * calling native code.
	 */
	public void start()
	{
		if(bIsSetOnStartCb)
		{
			l_onStart(this);
		}
	}
	
	public void stop()
	{
		View v = (View)wr.get();
		if(v==null)
		{
			return ;
		}
		
		if(bIsSetOnStopCb)
		{
			l_onStop(this);
		}
	}
	
	
}
