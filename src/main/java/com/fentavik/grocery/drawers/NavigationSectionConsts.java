/*
 * Section codes that are saved in the visible-sections setting and checked when the navigation
 * drawer is built.
 */
package com.fentavik.grocery.drawers;

public interface NavigationSectionConsts {
    
    public static final String PICKLIST = "picklist";
    public static final String HISTORY = "history";
    public static final String RECIPES = "recipes";
    public static final String MEALS = "meals";
    public static final String PLAN = "plan";
    public static final String SEARCH = "search";
    public static final String SETTINGS = "settings";
    public static final String HELP = "help";

}
