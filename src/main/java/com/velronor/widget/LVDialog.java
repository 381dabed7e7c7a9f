package com.velronor.widget;

import android.app.Dialog;
import android.content.Context;

import com.velronor.async.ViewDestroyer;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

/**
 * Wraps one Dialog held by a weak reference, and softly, as LVView holds its view, so it is not
 * collected before it is used. ViewDestroyer tells native code once the dialog has been collected.
 */
public class LVDialog {

	protected WeakReference<Dialog> wr;

	private SoftReference<Dialog> m_d;

	public LVDialog(Context ctx) {
		Dialog d = new Dialog(ctx);
		m_d = new SoftReference<Dialog>(d);
		wr = new WeakReference<Dialog>(d);
		ViewDestroyer.getInstance().add(this);
	}

	public Dialog getDialog() {
		return wr.get();
	}

	public native boolean l_onDestroyback(LVDialog lv_dialog);
}
