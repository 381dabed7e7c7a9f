/*
 * Holds an object through a WeakReference together with a type tag. The typed getters return the
 * object only when the tag matches and return null otherwise. Every getter yields null once the
 * object has been garbage-collected.
 */
package com.velronor.kit;

import android.content.Context;

import com.velronor.widget.AdView;

import java.lang.ref.WeakReference;

public class WeakRef {
	public enum TYPE {
		TYPE_INVALID,
		TYPE_ADVIEW,
		TYPE_CONTEXT,
		TYPE_MAXCOUNT,
	}
	
	private WeakReference<Object> m_wr;
	private TYPE m_type;
	
	public WeakRef(Object obj, TYPE type) {
		m_wr = new WeakReference<Object>(obj);
		m_type = type;
	}
	
	public AdView getAdView() {
		if (m_type != TYPE.TYPE_ADVIEW) {
			return null;
		}
		AdView adv = (AdView) m_wr.get();
		return adv;
	}
	
	public Context getContext() {
		if (m_type != TYPE.TYPE_CONTEXT) {
			return null;
		}
		Context ctx = (Context)m_wr.get();
		return ctx;
	}
	
	public Object getObj() {
		Object obj =  m_wr.get();
		return obj;
	}
	
	public TYPE getType() {
		return m_type;
	}


	
}
