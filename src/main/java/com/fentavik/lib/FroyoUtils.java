/*
 * Returns the app's external cache directory from the given Context.
 */
package com.fentavik.lib;

import android.content.Context;

import java.io.File;

public class FroyoUtils {
	public static File getExternalCacheDir(Context context) {
		return context.getExternalCacheDir();
	}
}
