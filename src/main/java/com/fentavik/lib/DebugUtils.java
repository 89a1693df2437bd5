/*
 * Builds a one-line resource report for logs from a replaceable singleton. getResourceUsage
 * collects tokens through populateResourceUsage and joins them with "; ". A subclass installed
 * with setDebugger can override the protected methods to change or add tokens.
 */
package com.fentavik.lib;

import android.os.Debug;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DebugUtils {

	protected static DebugUtils _debugger = new DebugUtils();
	
	public static DebugUtils debugger() {
		return _debugger;
	}
	
	public static void setDebugger(DebugUtils d) {
		_debugger = d;
	}
	
	public static String getMemoryUsage() {
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(0);
		df.setMinimumFractionDigits(0);
		// Java heap in use is total minus free memory. The figure after the slash is maxMemory,
		// the most the heap may grow to.
		float used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		float total = Runtime.getRuntime().maxMemory();	
		String memoryInfo = GenericUtils.formatByteSize(Math.round(used)) + "/" + GenericUtils.formatByteSize(Math.round(total));
		// Native heap allocation in megabytes, printed with one decimal, e.g. 3.5M.
		double usedMegs = Debug.getNativeHeapAllocatedSize() / (1024 * 1024f);
		return String.format("%.1fM %s", usedMegs, memoryInfo);
	}
	
	protected String getBitmapUsage() {
		int allocatedBitmaps = BitmapWrapper.totalBitmaps();
		return String.format("%d bmp, %s", allocatedBitmaps, MemoryAllocation.tracker());
	}
	
	protected void populateResourceUsage(List<String> tokens) {
		tokens.add(getMemoryUsage());
		tokens.add(getBitmapUsage());
		// The app-specific token is added only after ThisApp has started, and only when it is
		// non-null.
		if (ThisApp.isStarted()) {
			String appSpecificString = ThisApp.instance().getResourceUsageForLog();
			if (appSpecificString != null) {
				tokens.add(appSpecificString);
			}
		}
	}
	
	public String getResourceUsage() {
		List<String> tokens = new ArrayList<String>();
		populateResourceUsage(tokens);
		return TextUtils.join("; ", tokens);
	}	
}
