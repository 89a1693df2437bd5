/*
 * Maps stored design-theme names to Android style resources and applies them to a Context. The
 * current name comes from SettingsWrapper and is turned into a style id by getThemeResId, which
 * falls back to Theme1 for any name not in the table. DesignThemeSwitchUI shows a menu of themes.
 * Picking one saves the name, sets the style on the activity and then calls the subclass's
 * onThemeChanged.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.content.Context;

import com.taltalio.lib.MightyMenuWithIcons;
import com.fentavik.grocery.R;
import com.fentavik.lib.Rx;

import java.util.HashMap;

public class DesignThemeManager implements DesignThemeConsts {
	/**
	 * Keys are the names saved in settings and passed by the switch menu. Lookups go through
	 * getThemeResId, so an unknown key never reaches callers as null.
	 */
	protected static HashMap<String, Integer> _themeMapping = new HashMap<String, Integer>();
	static {
		_themeMapping.put("themeL", R.style.DefaultThemeLight);
		_themeMapping.put("themeD", R.style.DefaultThemeDark);
		_themeMapping.put("theme1", R.style.Theme1);
		_themeMapping.put("theme2", R.style.Theme2);
		_themeMapping.put("theme3", R.style.Theme3);
		_themeMapping.put("theme4", R.style.Theme4);
		_themeMapping.put("theme5", R.style.Theme5);
		_themeMapping.put("theme6", R.style.Theme6);
		_themeMapping.put("themeOrange", R.style.ThemeOrange);
	}

	public static int getDefaultTheme() {
		return R.style.Theme3;
	}
	
	public static String getCurrentThemeName() {
		return SettingsWrapper.getCurrentDesignTheme();
	}
	
	public static int getCurrentTheme() {
		return getThemeResId(getCurrentThemeName());
	}

	/**
	 * A null or unlisted name gets null from the map and so returns Theme1. For example, "theme2"
	 * gives Theme2 but "themeX" gives Theme1, which is not the Theme3 that getDefaultTheme
	 * returns.
	 */
	public static int getThemeResId(final String themeName) {
		Integer resid = _themeMapping.get(themeName);
		return resid == null ? R.style.Theme1 : resid.intValue();
	}
	
	public static void setDefaultThemeFor(Context cxt) {
		cxt.setTheme(getDefaultTheme());
	}
	
	public static void restoreCurrentThemeFor(Context cxt) {
		cxt.setTheme(getCurrentTheme());
	}
	
	
	
	
	
	public static abstract class DesignThemeSwitchUI {
		private Activity _activity;

		public DesignThemeSwitchUI(Activity cxt) {
			_activity = cxt;
		}
		
		public Activity activity() {
			return _activity;
		}
		
		/**
		 * Items given titleFullOnly switch only when Features.allDesigns().checkWithMessage
		 * passes; the others switch at once. Each item passes one of the keys in _themeMapping.
		 */
		public void run() {
			final String titleFullOnly = Rx.string(R.string.msg_full_version_only_short);
			MightyMenuWithIcons menu = new MightyMenuWithIcons(activity(), R.string.title_change_design);
			menu.adapter().layouts().setItemLayoutId(R.layout.list_row_design);
			
			menu.addItem(R.string.title_theme_metallic, R.drawable.th3_thumb, null, new Runnable() {public void run() {switchToTheme("theme3"); }});
			
			menu.addItem(R.string.title_theme_sky, R.drawable.th6_thumb, titleFullOnly, new Runnable() {public void run() {
				if (Features.allDesigns().checkWithMessage(activity())) {
					switchToTheme("theme6"); 
				}
			}});
			
			menu.addItem(R.string.title_theme_denim, R.drawable.th1_thumb, null, new Runnable() {public void run() {switchToTheme("theme1"); }});
			menu.addItem(R.string.title_theme_dark, R.drawable.tdd_thumb, null, new Runnable() {public void run() {switchToTheme("themeD"); }});
			
			menu.addItem(R.string.title_theme_wooden, R.drawable.th4_thumb, titleFullOnly, new Runnable() {public void run() {
				if (Features.allDesigns().checkWithMessage(activity())) {
					switchToTheme("theme4"); 
				}
			}});
			
			menu.addItem(R.string.title_theme_olive, R.drawable.th5_thumb, titleFullOnly, new Runnable() {public void run() {
				if (Features.allDesigns().checkWithMessage(activity())) {
					switchToTheme("theme5"); 
				}
			}});
			menu.addItem(R.string.title_theme_light, R.drawable.tdl_thumb, null, new Runnable() {public void run() {switchToTheme("themeL"); }});
			menu.addCancel();			
			menu.show();
		}
		
		/**
		 * The name is stored before the style is set and before onThemeChanged, so the subclass
		 * already reads the new value from SettingsWrapper.getCurrentDesignTheme.
		 */
		protected void switchToTheme(String newTheme) {
			SettingsWrapper.setCurrentDesignTheme(newTheme);
			activity().setTheme(getThemeResId(newTheme));
			onThemeChanged(newTheme);
		}
		
		protected abstract void onThemeChanged(String newTheme);
	}

}
