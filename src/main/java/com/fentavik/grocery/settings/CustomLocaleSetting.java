/*
 * Applies the locale chosen in settings to the app's resources. getUserSelectedLocale maps the
 * stored custom code to a Locale, or to the JVM default when the code is empty or "default".
 * configureLocale compares that locale's language with the resource configuration's locale and
 * updates the configuration only when they differ.
 */
package com.fentavik.grocery.settings;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.ThisApp;

import java.util.Locale;

public class CustomLocaleSetting
{
	public static final String DEFAULT_LOCALE = "default";

	public static void configureLocale()
	{
		Locale userSelectedLocale = getUserSelectedLocale();
		Locale androidConfigurationLocale = getAndroidConfigurationLocale();

		// Only languages are compared, so a configuration locale of en_US with a selected "en"
		// counts as matching and nothing is updated; a null on either side forces an update.
		if ( userSelectedLocale == null || androidConfigurationLocale == null || !TextUtils.equals( userSelectedLocale.getLanguage(), androidConfigurationLocale.getLanguage() ) )
		{
			Resources res = ThisApp.context().getResources();
			Configuration conf = res.getConfiguration();
			conf.locale = userSelectedLocale;
			DisplayMetrics dm = res.getDisplayMetrics();
			res.updateConfiguration( conf, dm );
		}
	}

	public static boolean isDefaultLanguage()
	{
		String locale = SettingsWrapper.getCustomLocaleCode();
		// A null or empty code counts as default, the same as the "default" constant.
		return ( TextUtils.equals( DEFAULT_LOCALE, locale ) ) || TextUtils.isEmpty( locale );
	}

	public static Locale getUserSelectedLocale()
	{
		Locale result;

		if ( isDefaultLanguage() )
		{
			result = Locale.getDefault();
		}
		else
		{
			String customLocale = SettingsWrapper.getCustomLocaleCode();
			// The code is lower-cased and used as a language only; e.g. "DE" becomes language "de"
			// with no country.
			result = new Locale( customLocale.toLowerCase() );
		}

		return result;
	}

	public static Locale getAndroidConfigurationLocale()
	{
		Resources res = ThisApp.context().getResources();
		Configuration conf = res.getConfiguration();
		return conf.locale;
	}
}
