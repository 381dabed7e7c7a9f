package com.velronor.widget;

import android.content.Context;

/**
 * Wraps a CusViewGroup, so a group of LVView children can sit inside another group and get its
 * pause, resume, start and stop calls.
 */
public class LVViewGroup extends LVView {

	public LVViewGroup(Context context) {
		super(context);
		CusViewGroup group = new CusViewGroup(context);
		genWeakReference(group);
	}
}
