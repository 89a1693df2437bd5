/*
 * Lists the string keys that name the app's design themes. THEME1old is deprecated and kept next
 * to the current theme keys.
 */
package com.fentavik.grocery.ui;

public interface DesignThemeConsts {
	@Deprecated
	static final String THEME1old = "theme1old";
	static final String THEME1 = "theme1";
	static final String THEME2 = "theme2";
	static final String THEME3 = "theme3";
	static final String THEME4 = "theme4";
	static final String THEME5 = "theme5";
	static final String THEME6 = "theme6";
	static final String THEMELight = "themeL";
	static final String THEMEDark = "themeD";
	static final String ThemeOrange = "themeOrange";
}
