/*
 * Level names that MightyLogger compares by exact string equality.
 */
package com.fentavik.lib;

public interface MightyLoggerConsts
{
    String LEVEL_DEBUG = "debug";
    String LEVEL_INFO = "info";
    String LEVEL_NONE = "none";

}
