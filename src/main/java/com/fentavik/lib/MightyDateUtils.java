/*
 * Supplies the current time with an optional override. Once overrideNow is set, now,
 * currentTimeMillis and yesterday all see that fixed date; passing null restores the system clock.
 */
package com.fentavik.lib;

import java.util.Date;

public class MightyDateUtils
{
    public static final long ONE_DAY_MS = 86400000;
    public static java.util.Date overrideCurrentDate;

    public static long currentTimeMillis()
    {
        return overrideCurrentDate != null? overrideCurrentDate.getTime() : System.currentTimeMillis();
    }

    public static Date now()
    {
        return overrideCurrentDate != null? overrideCurrentDate : new java.util.Date();
    }

    public static void overrideNow(java.util.Date d)
    {
        overrideCurrentDate = d;
    }

    /**
     * Exactly 24 hours before now, not the previous calendar day.
     */
    public static Date yesterday()
    {
        return new Date(MightyDateUtils.currentTimeMillis() - ONE_DAY_MS);
    }
}
