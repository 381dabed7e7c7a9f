package com.velronor.util;

/**
 * Converts between the caller's color ref and an Android color. A color ref keeps the alpha byte
 * on top and orders the rest blue, green, red (0xAABBGGRR, the COLORREF order), while an Android
 * color is 0xAARRGGBB. Drawables take Android colors, so the drawable pair is the same conversion.
 */
public class ColorConverter {

	/**
	 * Swaps the red and blue bytes. The swap is its own inverse, so it serves both directions.
	 */
	private static int swapRedBlue(int color) {
		return (color & 0xFF00FF00) | ((color & 0x00FF0000) >>> 16) | ((color & 0x000000FF) << 16);
	}

	public static int toColorRef(int color) {
		return swapRedBlue(color);
	}

	public static int fromColorRef(int cr) {
		return swapRedBlue(cr);
	}

	public static int toDrawableColor(int cr) {
		return fromColorRef(cr);
	}

	public static int fromDrawableColor(int color) {
		return toColorRef(color);
	}
}
