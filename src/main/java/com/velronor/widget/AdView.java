/*
 * Extends CusViewGroup with a lock-guarded list that holds strong references to arbitrary objects
 * until they are released.
 */
package com.velronor.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class AdView extends CusViewGroup {

	private ArrayList<Object> m_list = new ArrayList<Object>();
	
	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public void referenceObject(Object obj) {
		synchronized (m_list) {
			m_list.add(obj);
		}
	}
	
	/**
	 * ArrayList.remove(Object) returns a boolean, so callers get Boolean true or false, or null
	 * for a null argument.
	 */
	public Object unreferenceObject(Object obj) {
		if (obj == null) return null;
		synchronized (m_list) {
			return m_list.remove(obj);
		}
	}
}
