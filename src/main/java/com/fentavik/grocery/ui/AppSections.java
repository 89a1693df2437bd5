/*
 * String codes naming the app's sections, one constant per section.
 */
package com.fentavik.grocery.ui;

public interface AppSections
{
	String CODE_SEARCH = "search";
	String CODE_LIST = "list";
	String CODE_ALL_LISTS = "alllists";
	String CODE_TODO = "todo";
	String CODE_MORE = "more";
	String CODE_SETTINGS = "settings";
	String CODE_HELP = "help";
	/**
	 * CODE_INGREDIENTS is "recipe" and CODE_RECIPES is "recipes"; the two codes differ only by the
	 * final s.
	 */
	String CODE_INGREDIENTS = "recipe";
	String CODE_RECIPES = "recipes";
	String CODE_AISLES = "aisles";
	String CODE_PANTRY = "pantry";
	String CODE_UNITS = "units";
	String CODE_FAVORITES = "favorites";
	String CODE_HISTORY = "history";
	String CODE_ACCOUNTS = "accounts";
	String CODE_BARCODES = "barcodes";
	String CODE_PICK = "pick";
	String CODE_MEALS = "meals";
	String CODE_MEAL_PLAN = "mealplan";
}
