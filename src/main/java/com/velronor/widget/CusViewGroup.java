/*
 * A FrameLayout that keeps the LVView wrappers of its children in listChild and fans lifecycle
 * calls out to them. pause, resume, start and stop each walk listChild in insertion order. A child
 * that is an LVViewGroup wrapping another CusViewGroup has the call passed into its own children
 * before the wrapper itself receives it.
 */
package com.velronor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class CusViewGroup extends FrameLayout {

	protected ArrayList<LVView> listChild = new ArrayList<LVView>();
	
	public CusViewGroup(Context context) {
		super(context);
	}

	public CusViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CusViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	/**
	 * Only wrappers whose underlying view is present are tracked, so listChild and the framework's
	 * child list stay in step.
	 */
	public void addView(LVView view) {
		if (view == null) return;
		
		view.m_v = null;
		if (view.getView() != null) {
			listChild.add(view);
			super.addView(view.getView());
		}
	}
	
	public void pause() 
	{
		for (LVView view : listChild) {
			if (view instanceof LVViewGroup && view.getView() instanceof CusViewGroup) {
				((CusViewGroup) view.getView()).pause();
			}
			view.pause();
		}
	}
	
	@Override
	public void removeAllViews() {
		super.removeAllViews();
		listChild.clear();
	}
	
	/**
	 * The wrapper leaves listChild even when its view is gone, because then there is nothing to
	 * detach.
	 */
	public void removeView(LVView view) {
		if (view == null) return;
		listChild.remove(view);
		
		if (view.getView() != null) {
			super.removeView(view.getView());
		}
	}
	

	public void resume() {
		for (LVView view : listChild) {
			if (view instanceof LVViewGroup && view.getView() instanceof CusViewGroup) {
				((CusViewGroup) view.getView()).resume();
			}
			view.resume();
		}
	}
	
	public void start() {
		for (LVView view : listChild) {
			if (view instanceof LVViewGroup && view.getView() instanceof CusViewGroup) {
				((CusViewGroup) view.getView()).start();
			}
			view.start();
		}
	
	}
	
	public void stop() {
		for (LVView view : listChild) {
			if (view instanceof LVViewGroup && view.getView() instanceof CusViewGroup) {
				((CusViewGroup) view.getView()).stop();
			}
			view.stop();
		}
	}

}
