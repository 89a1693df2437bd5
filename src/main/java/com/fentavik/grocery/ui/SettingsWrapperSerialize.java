/*
 * Maps named app preferences to their default values and to typed record objects that move those
 * preferences between SettingsWrapper, SQL select columns, a PreferencesEntity and ContentValues.
 * settingRecords creates one record per name in the five name arrays. Each record reads its
 * current value from SettingsWrapper and its default from the matching getDefault* method. When
 * serializing, a value equal to its default is skipped. Restoring reads ContentValues by setting
 * name and writes into SettingsWrapper, removing the setting when the key is absent (except for
 * long settings).
 */
package com.fentavik.grocery.ui;

import android.content.ContentValues;
import android.text.TextUtils;

import com.fentavik.grocery.GroceryProvider;
import com.fentavik.grocery.R;
import com.fentavik.grocery.entities.PreferencesEntity;
import com.fentavik.lib.Rx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsWrapperSerialize {

	/**
	 * getDefaultBool scans only this array, so any other boolean name defaults to false, with
	 * showAds2 as the one exception.
	 */
	static String[] boolSettingsDefaultTrue = new String[] {
			"isShowCheckbox", "aisleGrouping", "cartSeparator",
			"strikeoutDoneItems", "showCommentsInShoppingList",
			"automaticPicks", "autoApproveVoiceItems", "autoApproveKeyboardItems",
			"checkoutWithLongClick",
			"showCheckoutSummary", "hide1each",
			"showButtonAddTop", "showButtonEditModeTop",
			"askedIfPremiumForAds", "keepAutomaticPicks", "isPromptCheckExisting"
	};

	/**
	 * getDefaultBool never reads this array; it only makes settingRecords create a boolean record
	 * for each of these names.
	 */
	static String[] boolSettingsDefaultFalse = new String[] {
			"sortByName", "showSummarySubtotal", "disableScreenLock",
			"disableScreenRotation", "fullScreenOnShake",
			"showButtonAddUndo",
			"showButtonBarcodeTop", "showButtonMicTop", "detailsMode",
			"alwaysShowPriceCompareRow", "showGenericNameInList", "isATM",
			"showAds2", "barcodePublishing", "barcodePublishingApproved",
			"revealDrawerOnStart", "backTrack"
	};

	/**
	 * Only names listed here get string records; getDefaultString also answers for names not
	 * listed (language and the voice settings), which have defaults but no record.
	 */
	static String[] stringSettings = new String[]{
			"taxRates", "taxRateDefault", "currencySymbol",
			"homeButton1selection", "homeButton2selection", "homeButton3selection",
			"dashboardButtons", "filterPostponed", "itemTextSize",
			"tabConfiguration", "currentDesignTheme", "productSortOptions",
			"pantryModeStr", "itemTapAction", "navigateToSections"
	};

	static String[] longSettings = new String[]{
			"revisionCode"
	};

	static String[] intSettings = new String[]{
			"topListCount"
	};

	/**
	 * showAds2 takes its default from the lite-version check; any other name is searched linearly
	 * in the default-true list, so "sortByName" yields false and "aisleGrouping" yields true.
	 */
	public static boolean getDefaultBool(String settingName) {
		if (!"showAds2".equals(settingName)) {
			for (String name : boolSettingsDefaultTrue) if (TextUtils.equals(settingName, name)) return true;
			return false;
		} else {
			return GroceryProvider.isLiteVersion();
		}
	}
	/**
	 * Returns null for every name, so under the reference comparison in isEqual a long record
	 * matches its default only when get() also returns null.
	 */
	public static Long getDefaultLong(String settingName) {
		return null;
	}
	/**
	 * Unknown names fall through to null; for example "itemTextSize" gives "18" and
	 * "pantryModeStr" gives "1", while the voice entries are read from string resources on each
	 * call.
	 */
	public static String getDefaultString(String settingName) {
		return
			"taxRates".equals(settingName) ? "0\n13" :
			"taxRateDefault".equals(settingName) ? "" :
			"currencySymbol".equals(settingName) ? "" :
			"itemTextSize".equals(settingName) ? "18" :
			"language".equals(settingName) ? "default" :
			"homeButton1selection".equals(settingName) ? "shoppinglist" :
			"homeButton2selection".equals(settingName) ? "favorites" :
			"homeButton3selection".equals(settingName) ? "history" :
			"voiceCurrency".equals(settingName) ? Rx.string(R.string.value_speech_currencies) :
			"voiceCents".equals(settingName) ? Rx.string(R.string.value_speech_cents) :
			"voiceArticles".equals(settingName) ? Rx.string(R.string.value_speech_articles) :
			"voiceIgnorePrepositions".equals(settingName) ? Rx.string(R.string.value_speech_prepositions) :
			"voiceNewlineKeyword".equals(settingName) ? Rx.string(R.string.value_speech_newline) :
			"dashboardButtons".equals(settingName) ? "" :
			"filterPostponed".equals(settingName) ? "current" :
			"tabConfiguration".equals(settingName) ? "" :
			"currentDesignTheme".equals(settingName) ? "theme3" :
			"pantryModeStr".equals(settingName) ? String.valueOf(1L) :
			"itemTapAction".equals(settingName) ? "crossout" :
			null;
	}

	/**
	 * Only topListCount has a non-zero default (4); every other name gives 0.
	 */
	public static int getDefaultInt(String settingName) {
		return "topListCount".equals(settingName) ? 4 : 0;
	}

	/**
	 * Holds one setting name; subclasses supply the typed default and current value and define how
	 * that value is written to an entity, emitted as SQL and restored.
	 */
	public static abstract class AbsSettingRecord<T> {
		public String name() {return _name;}

		String _name;

		public abstract T getDefault();
		public abstract T get();
		public abstract void set(PreferencesEntity pref, T value);

		/**
		 * Records are created by reflection, so each record class needs an accessible no-argument
		 * constructor; any exception ends the loop silently, and records added before the failure
		 * stay in the list.
		 */
		public static void addSettings(List<AbsSettingRecord<?>> result, Class<? extends AbsSettingRecord<?>> recordClass, String[] names) {
			try {
				for (String name : names) {
					AbsSettingRecord<?> record = recordClass.newInstance();
					record.setName(name);
					result.add(record);
				}
			} catch (Exception e) {
				//ignore
			}
		}

		public void setName(String name) {
			_name = name;
		}

		/**
		 * Compares by reference; the string subclass overrides this with a content comparison.
		 */
		protected boolean isEqual(T default1, T value) {
			return default1 == value;
		}

		/**
		 * Outside serialization every value is appended; during serialization a value equal to its
		 * default is left out. Each fragment starts with ", ", so the caller must already have
		 * written a leading column.
		 */
		public void addStatementToSQL(StringBuffer sql, List<String> sqlParams, boolean isForSerialization) {
			T default1 = getDefault(), value = get();

			if (!isForSerialization || !isEqual(default1, value)) addValueToSQL(sql, sqlParams, _name, value);
		}

		/**
		 * Uses the same default-skipping rule as addStatementToSQL, but writes into the entity
		 * instead.
		 */
		public void addValueToEntity(PreferencesEntity entity, boolean isForSerialization) {
			T default1 = getDefault(), value = get();

			if (!isForSerialization || !isEqual(default1, value)) set(entity, value);

		}

		protected abstract void addValueToSQL(StringBuffer sql, List<String> sqlParams, String name, T value);
		/**
		 * Long and int values are inlined with Locale.US so the digits stay ASCII; for example
		 * topListCount 4 gives ", 4 AS topListCount".
		 */
		public static void addSQL(StringBuffer sql, String name, long value) {sql.append(String.format(Locale.US, ", %d AS %s", value, name));}
		/**
		 * The value is sent as a bind parameter, with null sent as an empty string, while the
		 * field name is inlined, so sqlParams must grow in the same order as the placeholders.
		 */
		public static void addSQL(StringBuffer sql, List<String> sqlParams, String field, String value) {
			sql.append(String.format(", ? AS %s", field));
			sqlParams.add(value == null ? "" : value);
		}

		/**
		 * Booleans are written as 1 or 0, matching the "1" test in saveBooleanSetting.
		 */
		public static void addSQL(StringBuffer sql, String name, boolean value) {sql.append(String.format(Locale.US, ", %d AS %s", value ? 1 : 0, name));}

		public abstract void restoreSettingFromCursor(ContentValues values);
	}

	/**
	 * These overloads report whether a value equals the default for that name, using the same
	 * lookups as the records.
	 */
	public static boolean isDefault(String settingName, boolean value) {
		return SettingsWrapperSerialize.getDefaultBool(settingName) == value;
	}

	public static boolean isDefault(String settingName, String value) {
		return TextUtils.equals(SettingsWrapperSerialize.getDefaultString(settingName), value);
	}
	public static boolean isDefault(String settingName, int value) {
		return SettingsWrapperSerialize.getDefaultInt(settingName) == value;
	}

	/**
	 * Only the exact string "1" counts as true; any other stored text, including "true", saves
	 * false, and a missing key falls back to defaultValue.
	 */
	protected static void saveBooleanSetting(ContentValues values, String name) {
		saveBooleanSetting(values, name, false);
	}

	protected static void saveBooleanSetting(ContentValues values, String name, boolean defaultValue) {
		boolean booleanValue = false;
		if (values.containsKey(name)) booleanValue = TextUtils.equals(values.getAsString(name), "1");
		else booleanValue = defaultValue;

		SettingsWrapper.saveSetting(name, booleanValue == true);
	}

	/**
	 * A missing key deletes the stored setting rather than keeping the old value.
	 */
	protected static void saveStringSetting(ContentValues values, String name) {
		if (!values.containsKey(name)) SettingsWrapper.removeSetting(name);
		else SettingsWrapper.saveSetting(name, values.getAsString(name));
	}

	/**
	 * A missing key leaves the stored value untouched, unlike the string variant.
	 */
	protected static void saveLongSetting(ContentValues values, String name) {
		if (values.containsKey(name)) SettingsWrapper.saveSetting(name, values.getAsLong(name));
	}

	protected static void saveIntSetting(ContentValues values, String name) {
		if (values.containsKey(name)) SettingsWrapper.saveSetting(name, values.getAsInteger(name));
	}

	static class BoolSettingRecord extends AbsSettingRecord<Boolean> {
		@Override
		public Boolean getDefault() {
			return SettingsWrapperSerialize.getDefaultBool(_name);
		}

		@Override
		public Boolean get() {
			return SettingsWrapper.getSettingBool(_name);
		}

		/**
		 * The value is unboxed, so it must be non-null here.
		 */
		@Override
		public void set(PreferencesEntity entity, Boolean value) {
			entity.field(_name).set(value.booleanValue());
		}

		@Override
		protected void addValueToSQL(StringBuffer sql, List<String> sqlParams, String name, Boolean value) {
			addSQL(sql, name, value);
		}

		/**
		 * With the key present, saveBooleanSetting never reaches its default branch; a missing key
		 * removes the setting.
		 */
		@Override
		public void restoreSettingFromCursor(ContentValues values) {
			if (!values.containsKey(_name)) SettingsWrapper.removeSetting(_name);
			else saveBooleanSetting(values, _name, SettingsWrapperSerialize.getDefaultBool(_name));
		}
	}

	static class StringSettingRecord extends AbsSettingRecord<String> {
		@Override
		public String getDefault() {
			return SettingsWrapperSerialize.getDefaultString(_name);
		}

		@Override
		public String get() {
			return SettingsWrapper.getSettingString(_name);
		}

		@Override
		public void set(PreferencesEntity entity, String value) {
			entity.field(_name).set(value);
		}

		@Override
		protected boolean isEqual(String default1, String value) {
			return TextUtils.equals(default1, value);
		}

		@Override
		protected void addValueToSQL(StringBuffer sql, List<String> sqlParams, String name, String value) {
			addSQL(sql, sqlParams, name, value);
		}

		@Override
		public void restoreSettingFromCursor(ContentValues values) {
			if (!values.containsKey(_name)) SettingsWrapper.removeSetting(_name);
			else saveStringSetting(values, _name);
		}
	}

	static class LongSettingRecord extends AbsSettingRecord<Long> {
		@Override
		public Long getDefault() {
			return SettingsWrapperSerialize.getDefaultLong(_name);
		}

		@Override
		public Long get() {
			return SettingsWrapper.getSettingLong(_name);
		}

		@Override
		public void set(PreferencesEntity entity, Long value) {
			entity.field(_name).set(value);
		}

		@Override
		protected void addValueToSQL(StringBuffer sql, List<String> sqlParams, String name, Long value) {
			addSQL(sql, name, value);
		}

		/**
		 * There is no removal step, so a long setting absent from the values keeps its current
		 * stored value.
		 */
		@Override
		public void restoreSettingFromCursor(ContentValues values) {
			saveLongSetting(values, _name);
		}
	}

	static class IntSettingRecord extends AbsSettingRecord<Integer> {
		@Override
		public Integer getDefault() {
			return SettingsWrapperSerialize.getDefaultInt(_name);
		}

		@Override
		public Integer get() {
			return SettingsWrapper.getSettingInt(_name);
		}

		@Override
		public void set(PreferencesEntity entity, Integer value) {
			entity.field(_name).set(value);
		}

		@Override
		protected void addValueToSQL(StringBuffer sql, List<String> sqlParams, String name, Integer value) {
			addSQL(sql, name, value);
		}

		@Override
		public void restoreSettingFromCursor(ContentValues values) {
			if (!values.containsKey(_name)) SettingsWrapper.removeSetting(_name);
			else saveIntSetting(values, _name);
		}
	}

	/**
	 * Returns a new list on each call, ordered as default-true booleans, default-false booleans,
	 * strings, long, then int; this order fixes the column order and bind-parameter order in the
	 * generated SQL.
	 */
	public static List<AbsSettingRecord<?>> settingRecords() {
		List<AbsSettingRecord<?>> result = new ArrayList<AbsSettingRecord<?>>();

		AbsSettingRecord.addSettings(result, BoolSettingRecord.class, boolSettingsDefaultTrue);
		AbsSettingRecord.addSettings(result, BoolSettingRecord.class, boolSettingsDefaultFalse);
		AbsSettingRecord.addSettings(result, StringSettingRecord.class, stringSettings);
		AbsSettingRecord.addSettings(result, LongSettingRecord.class, longSettings);
		AbsSettingRecord.addSettings(result, IntSettingRecord.class, intSettings);

		return result;
	}
}
