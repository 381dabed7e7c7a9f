/*
 * Holds one image decoded from a byte range. setContent checks whether the range starts with a GIF
 * signature. GIF bytes are kept raw and decoded into a Bitmap only when getBitmap or getSize first
 * asks, while other formats are decoded immediately.
 */
package com.velronor.kit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class LImage {
	private Bitmap m_bitmap;
	private byte[] m_bt;
	private boolean m_bIsGif;
	
	public Bitmap getBitmap() {
		if (m_bIsGif) {
			if (null == m_bitmap) {
				m_bitmap = BitmapFactory.decodeByteArray(m_bt, 0, m_bt.length);
			}
		}
		return m_bitmap;
	}
	
	public byte[] getBytes() {
		return m_bt;
	}
	
	/**
	 * Decodes a GIF first if it hasn't been decoded yet, then returns {width, height}.
	 */
	public int[] getSize() {
		if (m_bIsGif) {
			if (null == m_bitmap) {
				m_bitmap = getBitmap();
			}
		}		
		int[] arr = new int[2];
		arr[0] = m_bitmap.getWidth();
		arr[1] = m_bitmap.getHeight();
		return arr;
	}
	
	public boolean isGif() {
		return m_bIsGif;
	}
	
	public boolean isRecycel() {
		return null != m_bitmap && m_bitmap.isRecycled();
	}
	
	public void recycel() {
		if (null != m_bitmap) {
			m_bitmap.recycle();
		}
	}
	
	public void setContent(byte[] bt, int off, int len) {
		//check gif
	    if (bt == null || len < 3) {
	    	// With fewer than 3 bytes, the previous content is left unchanged.
	    	return;
	    }
	    StringBuilder sb = new StringBuilder();
	    // The type test reads the first 3 bytes of the range, so "GIF89a" matches.
	    for (int i = 0; i < 3; ++i) {
	    	sb.append((char)bt[off + i]);
	    }
	    String fname = sb.toString().toUpperCase();
	    m_bIsGif = fname.equals("GIF") ? true : false;
		if (m_bIsGif) {
			// GIF bytes of the off and len range are kept, decoded on demand.
			m_bt = (off == 0 && len == bt.length) ? bt : java.util.Arrays.copyOfRange(bt, off, off + len);
			// Clearing the old bitmap makes getBitmap decode the new GIF bytes instead of
			// returning a stale image.
			m_bitmap = null;
		} else {
			// BitmapFactory returns null for data it can't decode.
			m_bitmap = BitmapFactory.decodeByteArray(bt, off, len);
		}
	}
}
