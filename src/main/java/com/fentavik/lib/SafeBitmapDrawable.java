/*
 * Wraps BitmapDrawable so that a draw failure logs a label before the exception propagates; by
 * default the label is the creating thread's stack trace, pointing back to where the drawable was
 * made.
 */
package com.fentavik.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

public class SafeBitmapDrawable extends BitmapDrawable {

	protected String name;
	
	public SafeBitmapDrawable(Bitmap bmp) {
		this(bmp, getDefaultName());
	}
	
	public SafeBitmapDrawable(Bitmap bmp, String name) {
		super(bmp);
		this.name = name;
	}

	public static String getDefaultName() {
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		return TextUtils.join("\n", trace);
	}

	@Override
	public void draw(Canvas canvas) {
		try {
			super.draw(canvas);
		}
		catch (RuntimeException e) {
			MightyLog.e("Problem of drawing our Drawable: %s", this.name);
			throw e;
		}
	}

}
