/*
 * Holds a bitmap and keeps a static count of wrappers. Each constructor call adds one, and each
 * unuse call subtracts one, including the call inside recycleBitmap. DebugUtils reports this
 * total.
 */
package com.fentavik.lib;

import android.graphics.Bitmap;
import android.os.Build;

public class BitmapWrapper {
	
	private static int _bitmapCounter = 0;
	private Bitmap _bitmap;

	public BitmapWrapper(Bitmap bmp) {
		this(bmp, "-");
	}

	public BitmapWrapper(Bitmap bmp, String name) {
		_bitmap = bmp;
		_bitmapCounter++;
	}
	
	public Bitmap bitmap() {
		return _bitmap;
	}
	
	public void setBitmap(Bitmap bmp) {
		_bitmap = bmp;		
	}
	
	public void recycleBitmap() {		
		if (_bitmap != null && !_bitmap.isRecycled()) {
			recycleBitmap(_bitmap);
		}
		unuse();
	}
	
	public void unuse() {
		_bitmapCounter--;		
	}

	public static int totalBitmaps() {
		return _bitmapCounter;
	}
	
	public static void recycleBitmap(Bitmap bmp) {
		// Recycles explicitly only on SDK level 10 and below; on newer levels the call does
		// nothing.
		if (bmp != null && Build.VERSION.SDK_INT <= 10) bmp.recycle();
	}					
}
