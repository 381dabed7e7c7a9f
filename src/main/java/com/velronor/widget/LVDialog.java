package com.velronor.widget;

import android.app.Dialog;
import android.content.Context;

import com.velronor.async.ViewDestroyer;

import java.lang.ref.WeakReference;

/**
 * Wraps one Dialog held by a weak reference. ViewDestroyer tells native code once the dialog has
 * been collected.
 */
public class LVDialog {

	protected WeakReference<Dialog> wr;

	public LVDialog(Context ctx) {
		wr = new WeakReference<Dialog>(new Dialog(ctx));
		ViewDestroyer.getInstance().add(this);
	}

	public Dialog getDialog() {
		return wr.get();
	}

	public native boolean l_onDestroyback(LVDialog lv_dialog);
}
