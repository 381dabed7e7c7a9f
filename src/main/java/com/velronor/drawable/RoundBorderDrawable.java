package com.velronor.drawable;

import android.graphics.drawable.GradientDrawable;

/**
 * Background with a fill color, a border and corner radii. It remembers the colors and the border
 * width so they can be read back; changing the border color keeps the width and the other way round.
 */
public class RoundBorderDrawable extends GradientDrawable {

	private int fillColor = 0;
	private int strokeColor = 0;
	private int strokeWidth = 0;

	public RoundBorderDrawable() {
		super();
	}

	public int getFillColor() {
		return fillColor;
	}

	public void setFillColor(int color) {
		fillColor = color;
		setColor(color);
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(int color) {
		strokeColor = color;
		setStroke(strokeWidth, strokeColor);
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(int width) {
		strokeWidth = width;
		setStroke(strokeWidth, strokeColor);
	}
}
