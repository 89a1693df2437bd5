/*
 * Reports the user's current preferences to analytics as one action per setting, all under the
 * "Settings" category. sendUserSettingsToAnalytics reads each value from SettingsWrapper and
 * passes it, with a title resource id, to one of the trackSetting overloads. Both overloads
 * resolve the id through Rx.stringEn and hand the name and value to Analytics.trackAction.
 */
package com.fentavik.grocery;

import com.fentavik.grocery.settings.CustomLocaleSetting;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.Rx;

import java.util.Locale;

public class AnalyticsMG implements AnalyticsConsts {
	public static void sendUserSettingsToAnalytics() {
		// The reported language is the default locale's code, such as "fr". When a custom language
		// is set, it is replaced by the custom code plus "-custom", so a custom "de" is sent as
		// "de-custom" and the two cases stay apart.
		String action = Locale.getDefault().getLanguage();
		if (!CustomLocaleSetting.isDefaultLanguage()) {
			action = SettingsWrapper.getCustomLocaleCode() + "-custom";
		}
		trackSetting(R.string.pref_language, action);
		trackSetting(R.string.title_change_design, SettingsWrapper.getCurrentDesignTheme());

		// String.valueOf turns the text size into a string, so the String overload takes it, while
		// the is… flags below go through the boolean overload.
		trackSetting(R.string.pref_item_text_size_title, String.valueOf(SettingsWrapper.getTextSize()));
		trackSetting(R.string.pref_show_checkbox_title, SettingsWrapper.isShowCheckboxes());
		trackSetting(R.string.pref_aisle_grouping_title, SettingsWrapper.isAisleGrouping());
		trackSetting(R.string.pref_strikeout_done_items_title, SettingsWrapper.isDoneItemStrikeout());
		trackSetting(R.string.pref_item_tap_action, SettingsWrapper.getItemTapAction());
		trackSetting(R.string.pref_cart_separator_title, SettingsWrapper.isCartSeparator());
		trackSetting(R.string.pref_show_subtotal_summary_title, SettingsWrapper.isShowSummarySubtotals());
		trackSetting(R.string.pref_longclick_checkout_title, SettingsWrapper.isCheckoutWithLongClick());
		trackSetting(R.string.pref_show_checkout_summary, SettingsWrapper.isShowCheckoutSummary());
		
		trackSetting(R.string.pref_comments_in_shopping_list_title, SettingsWrapper.isShowComments());
		trackSetting(R.string.pref_hide_1each_title, SettingsWrapper.isHide1each());
		trackSetting(R.string.pref_disable_screen_lock_title, SettingsWrapper.isDisableScreenLock());
		trackSetting(R.string.pref_disable_screen_rotation_title, SettingsWrapper.isDisableScreenRotation());
		trackSetting(R.string.pref_fullscreen_shake_title, SettingsWrapper.isFullScreenOnShake());
		
		trackSetting(R.string.pref_show_price_compare_title, SettingsWrapper.isShowPriceCompareRow());
		trackSetting(R.string.pref_show_generic_name_in_list_title, SettingsWrapper.isShowGenericNameInList());
		
		trackSetting(R.string.pref_show_ads_title, SettingsWrapper.isShowAds());
		
		trackSetting(R.string.pref_automatic_picks_title, SettingsWrapper.isAutomaticPicks());
		trackSetting(R.string.pref_details_mode_title, SettingsWrapper.isDetailsMode());
	}

	public static void trackSetting(int nameResId, String value) {
		Analytics.trackAction("Settings", Rx.stringEn(nameResId), value);
	}

	/**
	 * Differs from the String overload only in passing the flag through Analytics.boolValue first,
	 * so boolean settings reach trackAction in one shared form.
	 */
	public static void trackSetting(int nameResId, boolean value) {
		Analytics.trackAction("Settings", Rx.stringEn(nameResId), Analytics.boolValue(value));
	}

}
