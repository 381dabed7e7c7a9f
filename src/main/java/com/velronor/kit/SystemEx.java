package com.velronor.kit;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * System facts the kit and its host need: the screen size and the kit's working directory.
 */
public class SystemEx {

	/**
	 * Width and height of the display in pixels.
	 */
	public static int[] getScreenSize(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		return new int[]{dm.widthPixels, dm.heightPixels};
	}

	/**
	 * The kit's working directory, without a trailing slash: "velronor" in the external cache
	 * directory, where the downloaded package is kept.
	 */
	public static String userdir(Context ctx) {
		return ctx.getExternalCacheDir() + "/velronor";
	}
}
