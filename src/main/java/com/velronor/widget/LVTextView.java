/*
 * Wraps a TextView held through the weak reference wr and translates text, color, size, line limit
 * and alignment to and from simpler forms. Alignment uses its own bit flags, mapped onto Android
 * Gravity constants: 1 left, 2 top, 4 right, 8 bottom, 0x10 center horizontal, 0x20 center
 * vertical and 0x40 center. Colors pass through ColorConverter, and text size is set and read in
 * pixels.
 */
package com.velronor.widget;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.velronor.util.ColorConverter;

public class LVTextView extends LVView {

    /**
     * Cache for getMaxLines below API 16, where TextView cannot report the limit; it starts at 1.
     */
    private int m_nMaxLines = 1;

	public LVTextView(Context context) {
		super(context);
		TextView	textView	=	new	TextView(context);
		genWeakReference(textView);
	}

	public int getGravity() {
		
		TextView textView = (TextView) wr.get();
		if (textView == null) return 0;
		
		// Exact single constants are matched first, and anything else is split per axis below.
		int tvgravity	=	textView.getGravity();
		int	val	=	0x10;

		if(tvgravity	==	Gravity.LEFT){
			val	=	1;
		} else if (tvgravity	==	Gravity.TOP){
			val	=	2;
		} else if (tvgravity	==	Gravity.RIGHT){
			val	=	4;
		} else if (tvgravity	==	Gravity.BOTTOM){
			val	=	8;
		} else if (tvgravity	==	Gravity.CENTER_HORIZONTAL){
			val	=	0x10;
		} else if (tvgravity	==	Gravity.CENTER_VERTICAL){
			val	=	0x20;
		} else if (tvgravity	==	Gravity.CENTER){
			val	=	0x40;
		} else {
			// Android gravity constants share bits (LEFT 0x03 and RIGHT 0x05 both contain
			// CENTER_HORIZONTAL 0x01), so each axis is masked and compared for equality.
			int	falgs	=	0;
			int	hgravity	=	tvgravity	&	Gravity.HORIZONTAL_GRAVITY_MASK;
			// Example: TOP|LEFT is 0x33, giving horizontal 0x03 (LEFT, flag 1) and vertical 0x30
			// (TOP, flag 2), so the result is 3.
			int	vgravity	=	tvgravity	&	Gravity.VERTICAL_GRAVITY_MASK;
			if(hgravity	==	Gravity.LEFT){
				falgs	|=	1;
			}
			if(vgravity	==	Gravity.TOP){
				falgs	|=	2;
			}
			if(hgravity	==	Gravity.RIGHT){
				falgs	|=	4;
			}
			if(vgravity	==	Gravity.BOTTOM){
				falgs	|=	8;
			}
			if(hgravity	==	Gravity.CENTER_HORIZONTAL){
				falgs	|=	0x10;
			}
			if(vgravity	==	Gravity.CENTER_VERTICAL){
				falgs	|=	0x20;
			}
			if((hgravity	|	vgravity)	==	Gravity.CENTER){
				falgs	|=	0x40;
			}
			val = falgs;
		}
		
		return val;
	}

	public int getMaxLines() {
		TextView textView = (TextView) wr.get();
		if (textView == null) return 0;
		
		if (Build.VERSION.SDK_INT >= 16) {
			return textView.getMaxLines();
		}
		
		return this.m_nMaxLines;
	}

	public String getText() {
		TextView textView = (TextView) wr.get();
		if (textView == null) return "";
		
		CharSequence seq = textView.getText();
		if (seq == null) return "";
		
		return seq.toString();
	}

	public int getTextColor() {
		TextView textView = (TextView) wr.get();
		if (textView == null) return 0;

		// Reports the color for the default state only, not the colors for pressed or other
		// states.
		return ColorConverter.toColorRef(textView.getTextColors().getDefaultColor());
	}

	public float getTextSize() {
		TextView textView = (TextView) wr.get();
		if (textView == null) return 0f;
		
		return textView.getTextSize();
	}

	public void setGravity(int gravity) 
	{
		TextView textView = (TextView) wr.get();
		if (textView == null) return;
		
		// Each flag is ORed in directly, so 1|0x20 gives LEFT|CENTER_VERTICAL (0x13), while
		// opposite flags such as 1|4 merge into 0x07.
		int	fgravity	=	0;

		if((gravity	&	1)	!=	0){
			fgravity	|=	Gravity.LEFT;
			
		}
		if((gravity	&	2)	!=	0){
			fgravity	|=	Gravity.TOP;
			
		}
		if((gravity	&	4)	!=	0){
			fgravity	|=	Gravity.RIGHT;
			
		}
		if((gravity	&	8)	!=	0){
			fgravity	|=	Gravity.BOTTOM;
			
		}
		if((gravity	&	16)	!=	0){
			fgravity	|=	Gravity.CENTER_HORIZONTAL;
			
		}
		if((gravity	&	32)	!=	0){
			fgravity	|=	Gravity.CENTER_VERTICAL;
			
		}
		if((gravity	&	64)	!=	0){
			fgravity	|=	Gravity.CENTER;
			
		}

		textView.setGravity(fgravity);
	}

	public void setMaxLines(int lines) {
		TextView textView = (TextView) wr.get();
		if (textView == null) return;
		
		// Cached for the getMaxLines path used below API 16.
		this.m_nMaxLines = lines;
		textView.setMaxLines(lines);
	}

	public void setText(String text) {
		TextView textView = (TextView) wr.get();
		if (textView == null) return;
		
		textView.setText(text);
	}

	public void setTextColor(int clrFmt) {
		TextView textView = (TextView) wr.get();
		if (textView == null) return;

		textView.setTextColor(ColorConverter.fromColorRef(clrFmt));

	}

	public void setTextSize(float textSize) {
		TextView textView = (TextView) wr.get();
		if (textView == null) return;
	
		// Pixel units match getTextSize, which also reports pixels, so values round-trip unscaled.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}
	
}
