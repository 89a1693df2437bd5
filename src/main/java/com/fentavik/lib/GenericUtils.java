/*
 * Static helpers for the library, several of which reach the running app through ThisApp.context()
 * for resources, system services and package info. They form independent groups: environment
 * checks, XML-safe string cleaning, local/UTC time and date-only conversions, resource and asset
 * lookups, recursive deletion and size formatting, and small list and string tools. The only
 * mutable static state is the result counter. deleteRecursive resets that counter, and
 * internalDeleteRecursive increments it.
 */
package com.fentavik.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TimeZone;

public class GenericUtils {
	/**
	 * isAssets looks for this prefix anywhere in a name, and loadStringFromAssets strips it to get
	 * the asset path.
	 */
	public static final String LOCAL_ASSET = "file:///android_asset/";

	public static boolean isCompatibleWithApi(int minAPILevel) {
		int SDKlevel = Build.VERSION.SDK_INT;
		return SDKlevel >= minAPILevel;
	}
	
	public static boolean isDebugBuild() {
		// Hard-coded to false, so isReleaseBuild always returns true.
		return false;
	}
	
	public static boolean isReleaseBuild() {
		return !isDebugBuild();
	}
	
	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) ThisApp.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Returns false when there is no active network as well as when the active one is not
		// connected.
		return netInfo != null && netInfo.isConnected();		
	}
	
	public static boolean isICS() {
		return Build.VERSION.SDK_INT >= 14;
	}
	
	/**
	 * Returns 0 if the package lookup throws NameNotFoundException.
	 */
	public static int getManifestVersionCode() {
		int v = 0;
    	try {
			v = ThisApp.context().getPackageManager().getPackageInfo(ThisApp.context().getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}  
    	return v;
	}
	
	/**
	 * Returns an empty string if the package lookup fails.
	 */
	public static String getManifestPackageName() {
		String v = "";
    	try {
			v = ThisApp.context().getPackageManager().getPackageInfo(ThisApp.context().getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException e) {
		}  
    	return v;
	}	
	
	public static Uri getRawResourceUri(String resCode) {
    	String packageName = getManifestPackageName();
    	return Uri.parse(String.format("android.resource://%s/raw/%s", packageName, resCode));		
	}
	
    /*
     *  XML spec
     *  
     *  #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]
     *  
     *  where [#xnnnn] means char with code 0x <n n n n>.
     */
	public static void sanitizeValue(Map<String, Object> params) {	
		// Replaces string values in place and recurses into nested maps, assuming they are also
		// keyed by strings. Only existing keys are overwritten, so the key set being iterated
		// keeps its size.
		for (String key : params.keySet()) {
			Object o = params.get(key);
			if (o instanceof String) {
				o = sanitizeValue((String)o);
				params.put(key, o);
			}
			if (o instanceof Map) sanitizeValue((Map<String, Object>)o);
		}
	}
	
	public static String sanitizeValue(String s) {
		// Strings with no invalid characters, and null, come back as the same instance without
		// copying.
		if (s != null && !allValidChars(s)) {			
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (isValid(c)) result.append(c);
			}
			s = result.toString();
		}
		return s;
	}
	
    /**
     * Tests a single UTF-16 unit. Surrogate halves (0xD800–0xDFFF) fail, so characters above
     * 0xFFFF are dropped by sanitizeValue; 0xFFFE and 0xFFFF are dropped too.
     */
    public static boolean isValid(char c) {
        return (   c == 0x9 
                || c == 0xA 
                || c == 0xD
                || (c >= 0x20 && c <= 0xD7FF) 
                || (c >= 0xE000 && c <= 0xFFFD) 
        );
    }	
	
	public static boolean allValidChars(String s) {		
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!isValid(c)) return false;
		}
		return true;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String convertLocalTime2UTC(String localTime) {
    	SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    	String today = dateFormatter.format(new Date()) + " " + localTime; 		
    	
    	String s = null;
    	
    	try {
			SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd h:m a");
			Date todayDate = parser.parse(today);
			SimpleDateFormat utcFormatter = new SimpleDateFormat("HHmm");
			utcFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			s = utcFormatter.format(todayDate);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return s;    	
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String convertUTC2LocalTime(String token) {
		String s = "";
		if (TextUtils.isEmpty(token)) return s;
    	SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    	String today = dateFormatter.format(new Date()); 		
    	SimpleDateFormat src = new SimpleDateFormat("yyyy-MM-dd HHmm");
    	src.setTimeZone(TimeZone.getTimeZone("UTC"));
    	Date value;
    	try {
    		value = src.parse(today + " " + token);			
    	} catch (ParseException e) {
    		MightyLog.i("ERROR: Could not parse layer date/time: " + today + " " + token);
    		value = new Date();
    	}
    	SimpleDateFormat dst = ThisApp.instance().getDateFormat(); 
    	s = dst.format(value);
		return s;
	}
	
	public static Location getLocation(double lat, double lng) {
		// "gps" is only the provider label stored on the Location; no provider is queried.
		Location result = new Location("gps");
		result.setLatitude(lat);
		result.setLongitude(lng);
		return result;
	}

	public static String safe(String value) {
		return value == null ? "" : value;
	}
	
	public static float pixelsToPoints(float pixels)
	{
		// Divides by the display density, so 100 pixels at density 2.0 give 50 points.
		float scale = ThisApp.context().getResources().getDisplayMetrics().density;
		return pixels / scale;
	}
	
	public static float pointsToPixels(float points)
	{
		float scale = ThisApp.context().getResources().getDisplayMetrics().density;
		return points * scale;		
	}
	
	public static String getStacktrace(Throwable e) {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		// Prints the trace into a string buffer rather than to the console, so it can be logged as
		// text.
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();

		return stacktrace;
	}	

	public static int getScreenOrientation()
	{
	    WindowManager m = (WindowManager) ThisApp.context().getSystemService(Context.WINDOW_SERVICE);
	    Display display = m.getDefaultDisplay();
	    
	    int orientation;
	    
	    // Compares the default display's width and height; equal sides report ORIENTATION_SQUARE.
	    if(display.getWidth() == display.getHeight())
	    {
	        orientation = Configuration.ORIENTATION_SQUARE;
	    }
	    else 
	    {
	        if(display.getWidth() < display.getHeight())
	        {
	            orientation = Configuration.ORIENTATION_PORTRAIT;
	        }
	        else 
	        {
	             orientation = Configuration.ORIENTATION_LANDSCAPE;
	        }            
	    }
	    return orientation;
	}

	public static void sortStringList(List<String> list) {
	    Collections.sort(list, new Comparator<String>(){
	        public int compare(String arg0, String arg1) {
	        	// Case-insensitive order. Equal strings, including two nulls, compare as 0.
	        	return TextUtils.equals(arg0, arg1) ? 0 : (arg0 != null ? arg0.compareToIgnoreCase(arg1) : 0);
	        }});		
	}
	
	public static <T> List<T> copy(List<T> src) {
		List<T> result = new ArrayList<T>(src);
		return result;
	}
	
	public static void addSafe(List<String> list, String value) {
		// Skips both null and empty strings.
		if (!TextUtils.isEmpty(value)) {
			list.add(value);
		}
	}

	/**
	 * 86,400,000 ms; the int product fits before it is widened to long.
	 */
	final static long MS_IN_DAY = 1000 * 60 * 60 * 24;
	/**
	 * Two hours (7,200,000 ms), added by addDaysToDate.
	 */
	final static long MS_LIGHTSAVING_CORRECTION = 2 * 1000 * 60 * 60;

	public static float daysBetweenDates(Date start, Date end) {
		if (end == null || start == null) return 0;
		// Long division by MS_IN_DAY truncates to whole days before converting to float, so a
		// 36-hour span gives 1.0. A null argument gives 0.
		return (end.getTime() - start.getTime()) / MS_IN_DAY;
	}
	
	public static Date addDaysToDate(Date datetime, int days) {
		// Truncates to local midnight first. Adding n days plus the correction lands at 02:00 n
		// days later, and that time is truncated again.
		Date date = dateFromDateTime(datetime);
		long time = date.getTime() + days * MS_IN_DAY + 1 * MS_LIGHTSAVING_CORRECTION;
		// extra hours keep a daylight-saving shift from landing on the previous day
		return dateFromDateTime(new Date(time));
	}
	
	/**
	 * Drops the time of day by round-tripping through yyyy-MM-dd in the default time zone; null
	 * passes through.
	 */
	public static Date dateFromDateTime(Date datetime) {
		if (datetime == null) return null;
		return parseDbDateOnly(formatDbDateOnly(datetime));
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String formatDbDateOnly(Date date) {
    	SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    	return dateFormatter.format(date); 				
	}

	
	@SuppressLint("SimpleDateFormat")
	public static Date parseDbDateOnly(String value) {
    	// Returns null when the text doesn't match yyyy-MM-dd.
    	SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    	Date date = null;
    	try {
    		date = dateFormatter.parse(value);
    	} catch (ParseException e) {    		
    	}
    	return date;		
	}
	
	public static int getIndexOfStringInArray(int arrayId, String value) {
		// Returns the first exact match in the string-array resource, or -1 if there is none.
		String a[] = ThisApp.context().getResources().getStringArray(arrayId);
		for (int i = 0; i < a.length; i++) {
			if (TextUtils.equals(a[i], value)) return i;
		}
		return -1;
	}
	
	public static String getStringFromArray(int arrayId, int index) {
		String s = null;
		// Returns null on any failure, such as an unknown array id or an index out of range.
		try {
			String a[] = ThisApp.context().getResources().getStringArray(arrayId);
			s = a[index];			
		} catch (Exception e) {			
		}
		return s;
	} 
	
	/**
	 * Filled by internalDeleteRecursive and read back by deleteRecursive after each run.
	 */
	static int result = 0;
	
	public static int deleteRecursive(File fileOrDirectory) {
		result = 0;
		internalDeleteRecursive(fileOrDirectory);
		return result;
	}
	
	private static void internalDeleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory != null) {
			// Children are deleted before their directory, since deleting a non-empty directory
			// fails.
			if (fileOrDirectory.isDirectory()) {
				File[] children = fileOrDirectory.listFiles();
				if (children != null) {
					for (File child : children) {
						internalDeleteRecursive(child);
					}
				}
			}

			fileOrDirectory.delete();
			// Counts every delete attempt, whether or not delete() succeeded.
			result++;
		}
	}	
	
	public static String formatByteSize(long size) {
		return formatByteSize(size, " ");
	}
	
	public static String formatByteSize(long size, String space) {
	    String hrSize = null;

	    if (size <= 0) {
			hrSize = "0" + space + "B";
		} else {
		    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		    // Picks the unit from the base-1024 logarithm. For 1536, log gives 1.058, so
		    // digitGroups is 1, which yields "1.5 KB". Sizes of 0 or less give "0 B".
		    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
		    hrSize = new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + space + units[digitGroups];
	    }
	    return hrSize;
	}
	
	public static boolean isSymbolicDirectoryLink(File pParentDirectory, File pDirectory) {
	   if ((pParentDirectory == null) || (pDirectory == null)) {
	      return false;
	   }
	   try {
	      final String canonicalParentPath1;
	      canonicalParentPath1 = pParentDirectory.getCanonicalPath();
	      // Returns false only when pDirectory's canonical parent equals pParentDirectory's
	      // canonical path. Any other parent, or an IOException, gives true.
	      final String canonicalParentPath2 = pDirectory.getCanonicalFile().getParent();
	      return !canonicalParentPath1.equals(canonicalParentPath2);
	   } catch (IOException | NoSuchElementException e) {
	      return true;
	   }
	}

	public static boolean isAssets(String name) {
		return name != null && name.contains(LOCAL_ASSET); 
	}
	
	public static String loadStringFromAssets(String name) {
		if (isAssets(name)) name = name.replace(LOCAL_ASSET, "");
		String result = null;
		try {
			// Reads the whole asset through StreamUtils.copy and decodes it with the platform
			// default charset. Any failure is logged and returns null.
			InputStream is = ThisApp.context().getAssets().open(name);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			StreamUtils.copy(is, os);
			result = new String(os.toByteArray());
		} catch (Exception e) {
			MightyLog.i("Could not read asset: " + name + ", " + e.getMessage());
		}
		return result;
	}

	static public float distance(Point p1, Point p2) {
		// Euclidean distance; (0,0) to (3,4) gives 5.
		return (float)Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
	}
	
	public static String [] intersect(String [] array1, String [] array2)
	{					
	    List<String> list1 = Arrays.asList(array1);
	    List<String> list2 = Arrays.asList(array2);

        // Keeps array1's order and duplicates. For {"a","b","a","c"} and {"a","c"}, delta is
        // {"b"}, leaving {"a","a","c"}.
        List<String> delta = new ArrayList<String>(list1);
        delta.removeAll(list2);        
	    
	    List<String> intersect = new ArrayList<String>(list1);
	    intersect.removeAll(delta);
	    
	    String [] result = intersect.toArray(new String[0]); 
	    
	    return result;
	}
	
	public static <T> T newInstance(Class<T> type) {
		try {
			// Needs an accessible no-argument constructor; instantiation or access failures print
			// the trace and return null.
			return type.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public static int sizeOf(Bitmap bmp) {
		if (bmp == null) return 0;
		
	    // getByteCount exists from HONEYCOMB_MR1 on; older levels compute row bytes times height.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
	    	return bmp.getRowBytes() * bmp.getHeight();
	    } else {
	    	return bmp.getByteCount();
	    }
	} 
	
	public static String pickFirstNotEmpty(String first, String second) {
		return (!TextUtils.isEmpty(first)) ? first : second;
	}
	
	public static String capitalize(String original) {
		if (!TextUtils.isEmpty(original)) {
			// Uses the default locale, so "hELLO" becomes "Hello".
			StringBuffer result = new StringBuffer(original.substring(0, 1).toUpperCase());
			if (original.length() > 1) result.append(original.substring(1).toLowerCase());
			original = result.toString();
		}
		return original;
	}
	
	public static String[] extractWords(String original) {
		String s = original;
		// Splitting on whitespace leaves an empty first word when the input starts with
		// whitespace. "Hi, there!" becomes ["Hi", "there"].
		String[] words = s.split("\\s+");
		for (int i = 0; i < words.length; i++) {
		    // You may want to check for a non-word character before blindly
		    // performing a replacement
		    // It may also be necessary to adjust the character class
		    words[i] = words[i].replaceAll("[^\\w]", "");
		}
		return words;
	}
	
	public static <T> List<T> asList(Set<T> set) {
	    List<T> list = new ArrayList<T>(set);
	    return list;
	}
	
	public static String stacktrace() {
		// The new Throwable records the caller's current stack without anything being thrown.
		Throwable ex = new Throwable();
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		String stacktrace = sw.toString();
		return stacktrace;
	}
	
	public static void recycle(Bitmap bmp) {
		// Recycles whatever the API level, unlike BitmapWrapper.recycleBitmap.
		if (bmp != null) bmp.recycle();
	}
}
