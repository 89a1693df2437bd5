/*
 * Exposes the current app settings as a single-row database cursor with one named column per
 * setting, and saves settings back from a ContentValues. asCursorOld2 builds a SELECT where
 * version info, boolean flags (as 1 or 0) and the revision are written into the SQL text by
 * String.format, while twelve string settings go in as '?' bind arguments. saveSettings2 hands
 * each setting key to SettingsWrapperSerialize by value type. Column names, format arguments and
 * bind-array order must stay aligned, or values land under the wrong column.
 */
package com.fentavik.grocery.ui;

import android.content.ContentValues;
import android.database.Cursor;

import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.R;
import com.fentavik.lib.GenericUtils;

public class SettingsWrapperOld
 {
	/**
	 * Returns a one-row cursor whose _id is always 1 and whose other columns hold the version
	 * code, the version name and every setting, so settings can be read with the same cursor code
	 * as table data.
	 */
	public static Cursor asCursorOld2()
		{
			// Each setting name is a format argument placed right after its value, so "%d AS %s"
			// with (true, "aisleGrouping") renders as "1 AS aisleGrouping". The version code and
			// revision fill %d slots, so their getters must return integer types or String.format
			// throws. The twelve string settings use '?' placeholders, so their text is bound by
			// SQLite rather than pasted into the SQL.
			String sql =
			String.format("SELECT \t1 AS _id, \t%d AS versionCode, \t'%s' AS versionName, \t? AS %s, \t? AS %s, \t? AS %s, \t? AS %s, \t? AS %s, \t? AS %s, \t? AS %s, \t? AS %s, \t? AS %s, \t? AS %s, \t? AS %s, \t? AS %s, \t%d AS %s, \t%d AS %s, \t%d AS %s, \t%d AS %s, \t%d AS %s, \t%d AS %s, \t%d AS %s, \t%d AS %s, \t%d AS %s, \t%d AS %s, \t%d AS %s, \t%d AS %s, \t%d AS %s, \t%d AS %s, \t%d AS %s, \t%d AS %s, \t%d AS %s, \t%d AS %s, \t%d AS %s, \t%d AS %s FROM dual",
			GenericUtils.getManifestVersionCode(),
			DatabaseHelper.getContext().getString(R.string.app_version),
			"taxRates",
			"currencySymbol",
			"phoneCurrencyPattern",
			"homeButton1selection",
			"homeButton2selection",
			"homeButton3selection",
			"voiceCurrency",
			"voiceCents",
			"voiceArticles",
			"voiceIgnorePrepositions",
			"voiceNewlineKeyword",
			"dashboardButtons",
			SettingsWrapper.isAisleGrouping() ? 1 : 0, "aisleGrouping",
			SettingsWrapper.isDoneItemStrikeout() ? 1 : 0, "strikeoutDoneItems",
			SettingsWrapper.isCartSeparator() ? 1 : 0, "cartSeparator",
			SettingsWrapper.isShowComments() ? 1 : 0, "showCommentsInShoppingList",
			SettingsWrapper.isAutomaticPicks() ? 1 : 0, "automaticPicks",
			SettingsWrapper.isAutoApproveVoice() ? 1 : 0, "autoApproveVoiceItems",
			SettingsWrapper.isAutoApproveManual() ? 1 : 0, "autoApproveKeyboardItems",
			SettingsWrapper.isDetailsMode() ? 1 : 0, "detailsMode",
			SettingsWrapper.isCheckoutWithLongClick() ? 1 : 0, "checkoutWithLongClick",
			SettingsWrapper.isShowSummarySubtotals() ? 1 : 0, "showSummarySubtotal",
			SettingsWrapper.isHide1each() ? 1 : 0, "hide1each",
			SettingsWrapper.isDisableScreenLock() ? 1 : 0, "disableScreenLock",
			SettingsWrapper.isDisableScreenRotation() ? 1 : 0, "disableScreenRotation",
			SettingsWrapper.isFullScreenOnShake() ? 1 : 0, "fullScreenOnShake",
			SettingsWrapper.isShowSidebar() ? 1 : 0, "showSidebar",
			SettingsWrapper.isShowButtonAdd() ? 1 : 0, "showButtonAddTop",
			SettingsWrapper.isShowButtonMic() ? 1 : 0, "showButtonMicTop",
			SettingsWrapper.isShowButtonBarcode() ? 1 : 0, "showButtonBarcodeTop",
			SettingsWrapper.isShowButtonEditMode() ? 1 : 0, "showButtonEditModeTop",
			SettingsWrapper.getCurrentRevision(), "revisionCode"
			);

			// Bound to the '?' placeholders in order, so taxRates gets the first value and
			// dashboardButtons the twelfth; a reorder here without the same reorder in the column
			// list shifts every value. The second argument to getSettingString ("shoppinglist",
			// "favorites", "history", "") is passed along with each key.
			String[] bindArgs = { SettingsWrapper.getTaxRates(), SettingsWrapper.getCurrencySymbol(),
			SettingsWrapper.getCurrencyFormatPattern(),
			SettingsWrapper.getSettingString("homeButton1selection", "shoppinglist"),
			SettingsWrapper.getSettingString("homeButton2selection", "favorites"),
			SettingsWrapper.getSettingString("homeButton3selection", "history"), SettingsWrapper.getSpeechCurrencies(),
			SettingsWrapper.getSpeechCents(), SettingsWrapper.getSpeechArticles(), SettingsWrapper.getSpeechPrepositions(),
			SettingsWrapper.getSpeechNewlineKeyword(), SettingsWrapper.getSettingString("dashboardButtons", "") };

			// The caller receives the open cursor and is responsible for closing it.
			return DatabaseHelper.getDB().rawQuery(sql, bindArgs);
		}


	/**
	 * Each call reads one key from v and stores it through SettingsWrapperSerialize, split by type
	 * into string, boolean and long helpers, matching the column types produced by asCursorOld2.
	 */
	public static void saveSettings2(ContentValues v)
	{
		SettingsWrapperSerialize.saveStringSetting(v, "taxRates");
		SettingsWrapperSerialize.saveStringSetting(v, "currencySymbol");
		SettingsWrapperSerialize.saveStringSetting(v, "homeButton1selection");
		SettingsWrapperSerialize.saveStringSetting(v, "homeButton2selection");
		SettingsWrapperSerialize.saveStringSetting(v, "homeButton3selection");
		SettingsWrapperSerialize.saveStringSetting(v, "dashboardButtons");
		SettingsWrapperSerialize.saveStringSetting(v, "voiceCurrency");
		SettingsWrapperSerialize.saveStringSetting(v, "voiceCents");
		SettingsWrapperSerialize.saveStringSetting(v, "voiceArticles");
		SettingsWrapperSerialize.saveStringSetting(v, "voiceIgnorePrepositions");
		SettingsWrapperSerialize.saveStringSetting(v, "voiceNewlineKeyword");
		SettingsWrapperSerialize.saveBooleanSetting(v, "aisleGrouping");
		SettingsWrapperSerialize.saveBooleanSetting(v, "strikeoutDoneItems");
		SettingsWrapperSerialize.saveBooleanSetting(v, "cartSeparator");
		SettingsWrapperSerialize.saveBooleanSetting(v, "showCommentsInShoppingList");
		// Unlike the other boolean keys, automaticPicks passes an extra true; what it means is
		// decided inside SettingsWrapperSerialize.
		SettingsWrapperSerialize.saveBooleanSetting(v, "automaticPicks", true);
		SettingsWrapperSerialize.saveBooleanSetting(v, "autoApproveVoiceItems");
		SettingsWrapperSerialize.saveBooleanSetting(v, "autoApproveKeyboardItems");
		SettingsWrapperSerialize.saveBooleanSetting(v, "detailsMode");
		SettingsWrapperSerialize.saveBooleanSetting(v, "checkoutWithLongClick");
		SettingsWrapperSerialize.saveBooleanSetting(v, "showSummarySubtotal");
		SettingsWrapperSerialize.saveBooleanSetting(v, "hide1each");
		SettingsWrapperSerialize.saveBooleanSetting(v, "disableScreenLock");
		SettingsWrapperSerialize.saveBooleanSetting(v, "disableScreenRotation");
		SettingsWrapperSerialize.saveBooleanSetting(v, "fullScreenOnShake");
		SettingsWrapperSerialize.saveBooleanSetting(v, "showSidebar");			
		SettingsWrapperSerialize.saveBooleanSetting(v, "showButtonAddTop");			
		SettingsWrapperSerialize.saveBooleanSetting(v, "showButtonMicTop");			
		SettingsWrapperSerialize.saveBooleanSetting(v, "showButtonBarcodeTop");			
		SettingsWrapperSerialize.saveBooleanSetting(v, "showButtonEditModeTop");			
		// The revision is saved as a long, matching the integer revisionCode column in the cursor.
		SettingsWrapperSerialize.saveLongSetting(v, "revisionCode");			
	}

 }
