/*
 * Static facade over the shared MightyLogger. i, e and d forward messages to it, t logs at debug
 * level only while tests run, and getUsageScenario returns the logger's recent record history as
 * one newline-joined string. It also builds a device summary and filters messages by category
 * names, held as a comma-separated static string that setVisibleCategories replaces.
 */
package com.fentavik.lib;

import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Mighty logger to log messages
 */
public class MightyLog
{
    public static final String SCENARIO = "scenario";
    public static final String DEBUG = "debug";
    public static final String DOWNLOADING = "downloading";
    public static final String REFRESH = "refresh";
    public static final String REGISTRATION = "registration";
    public static final String BGTASKS = "bgtasks";
    public static final String MEMORY = "memory";
    public static final String VIEW = "view";
    public static final String PROPAGATE = "propagate";
    public static final String SYNC = "sync";
    public static final String BENCHMARK = "benchmark";
    public static final String DRAW = "draw";
    public static final String ALWAYS = "always";
    public static final String TESTS = "tests";
    public static final String UNDO = "undo";
    protected static boolean _active = true;
    protected static HashMap<String, Long> _startTimes = new HashMap<String, Long>();
    protected static HashMap<String, Long> _nestedDurations = new HashMap<String, Long>();
    public static long USER_ACTIVITY_THRESHOLD = 300L;
    /**
     * Comma-separated category names; "all" makes every category visible.
     */
    public static String _visibleCategories = "scenario";


    public static void i(final String msg, Object... params)
    {
        MightyLogger.instance().i(msg, params);
    }

    public static void e(final String msg, Object... params)
    {
        MightyLogger.instance().e(msg, params);
    }

    /**
     * Outside tests the message is dropped before it reaches the logger.
     */
    public static void t(final String msg, Object... params)
    {
        if (TestHelper.isInTests())
        {
            d(msg, params);
        }
    }

    public static void d(final String msg, Object... params)
    {
        MightyLogger.instance().d(msg, params);
    }

    @Deprecated
    public static void g(final String msg, Object... params)
    {
        d(msg, params);
    }

    /**
     * Prints at debug level, and only when the category passes isVisibleCategory.
     */
    @Deprecated
    public static void dd(String category, String msg)
    {
        if (isVisibleCategory(category))
        {
            MightyLog.d(msg);
        }
    }

    /**
     * Produces three lines: the phone details joined with " | ", the Android SDK string, and the
     * full app version.
     */
    public static String getDeviceUsageInfo()
    {
        List<String> phoneDetails = new ArrayList<String>();
        phoneDetails.add(Build.MANUFACTURER);
        phoneDetails.add(Build.MODEL);
        phoneDetails.add(Build.DEVICE);
        phoneDetails.add(Build.PRODUCT);
        phoneDetails.add(Rx.about().getPortraitScreenResolution());
        String phone = TextUtils.join(" | ", phoneDetails);
        String version = Build.VERSION.SDK;
        String appInfo = Rx.about().appVersionFull();
        List<String> info = new ArrayList<String>();
        info.add("Phone model: " + phone);
        info.add("Android OS: " + version);
        info.add("App version: " + appInfo);
        String result = TextUtils.join("\n", info);
        return result;
    }

    public static String getUsageScenario()
    {
        List<String> ux = MightyLogger.instance().getUsageScenario();
        String scenario = TextUtils.join("\n", ux);

        return scenario;
    }

    public static ArrayList<String> getVisibleCategories()
    {
        // Names are not trimmed: "scenario, sync" yields " sync", which does not match the
        // category "sync".
        String[] categories = _visibleCategories.split(",");
        ArrayList<String> result = new ArrayList<String>(Arrays.asList(categories));
        return result;
    }

    /**
     * A category may itself list several names and is visible if any one of them is. For example,
     * visible "scenario,sync" and category "view,sync" returns true through "sync".
     */
    public static boolean isVisibleCategory(String category)
    {
        ArrayList<String> visibleCategories = getVisibleCategories();
        if (visibleCategories.contains("all"))
        {
            return true;
        }
        // ALWAYS passes whatever the visible list holds; TESTS passes only while tests run.
        if (ALWAYS.equals(category))
        {
            return true;
        }
        if (TESTS.equals(category) && TestHelper.isInTests())
        {
            return true;
        }
        ArrayList<String> categories = new ArrayList<String>(Arrays.asList(category.split(",")));
        for (String cat: categories)
        {
            if (visibleCategories.contains(cat))
            {
                return true;
            }
        }
        return false;
    }

    public static void setVisibleCategories(String str)
    {
        _visibleCategories = str;
    }

}
