/*
 * Converts the app's settings into a single preferences entity and merges it into the current
 * account's preferences field. It also restores, clears or resets device settings from that data.
 * The list of setting records drives both directions. The static `isPopulatingSettings` flag makes
 * `savePreferencesToCurrentAccount` return a finished promise without saving while settings are
 * being written back. When individual appearance is on, the names in `mAppearanceSettings` stay
 * per device: merging keeps the destination's values for them, and clearing or resetting skips
 * them.
 */
package com.fentavik.grocery.entities;

import android.content.ContentValues;
import android.text.TextUtils;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyEntity;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.SettingsWrapperSerialize;
import com.fentavik.lib.AbsSettingsWrapper;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.renvatro.main.EntityFields;
import com.renvatro.main.EntityList;
import com.renvatro.main.EntityValues;
import com.renvatro.main.SweetField;
import com.renvatro.main.RenvaTro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class PreferencesEntity extends MightyEntity implements ModelFields.TaltaLioTableNames, ModelFields.PreferenceConsts {
	public PreferencesEntity(RenvaTro orm) {
		super(orm);
	}
	@Override
	public String getTableName() {
		return "preferences";
	}
	
	
	
	public static class PreferencesService extends MightyORMService implements ModelFields.PreferenceConsts, EntityFields {
		public PreferencesService(RenvaTro orm) {
			super(orm);			
		}

		/**
		 * Static cache shared by all service instances. It is filled on the first
		 * `accountSettingNames` call and not rebuilt afterwards.
		 */
		static Collection<String> settingNames;
		
		/**
		 * Set by `restoreSettings` and `clearPreferences` around their writes, and reset in
		 * `finally` so an exception cannot leave it set.
		 */
		public static boolean isPopulatingSettings = false;
		
		public PreferencesEntity preferencesAsEntity() {
			PreferencesEntity result = orm().newEntity(PreferencesEntity.class);
			result.setIsAutoSaveEntity(false);
			// The three fixed fields are written first, and then each setting record adds its own
			// value according to `isIgnoreDefaults`.
			result.field("versionCode").set(GenericUtils.getManifestVersionCode());
			result.field("versionName").set(Rx.string(R.string.app_version));
			
			result.field("phoneCurrencyPattern").set(SettingsWrapper.getCurrencyFormatPatternForWeb());
			List<SettingsWrapperSerialize.AbsSettingRecord<?>> settings = SettingsWrapperSerialize.settingRecords();
			for (SettingsWrapperSerialize.AbsSettingRecord<?> s: settings) {
				s.addValueToEntity(result, isIgnoreDefaults);
			}
			result.applyChanges();
			return result;	
		}
		
		public EntityList<PreferencesEntity> preferencesAsEntityList() {
			EntityList<PreferencesEntity> result = new EntityList<>();
			result.add(preferencesAsEntity());
			return result;
		}
		
		
		public PreferencesEntity preferencesAsEntity_OLD_DONTUSE() {
			PreferencesEntity result;
			EntityList<PreferencesEntity> recs = preferencesAsEntityList_OLD_DONTUSE();
			// The one-row query produces a synthetic `_id` of 1, which is removed so it does not
			// travel with the preferences.
			if (recs.size() > 0) {
				result = recs.get(0);
				result.removeField("_id");
			}
			else
				result = null;
			return result;
		}
		
		
		public Collection<String> collectAccountPreferencesNames() {
			// `LinkedHashSet` keeps insertion order and stores a name that appears twice only
			// once.
			Collection<String> result = new LinkedHashSet<String>();
			result.add("versionCode");
			result.add("versionName");
			result.add("phoneCurrencyPattern");
			List<SettingsWrapperSerialize.AbsSettingRecord<?>> settings = SettingsWrapperSerialize.settingRecords();
			for (SettingsWrapperSerialize.AbsSettingRecord<?> s: settings) {
				result.add(s.name());
			}
			return result;
		}
		
		
		
		public EntityList<PreferencesEntity> preferencesAsEntityList_OLD_DONTUSE() {
			StringBuffer sql;
			List<SettingsWrapperSerialize.AbsSettingRecord<?>> settings = SettingsWrapperSerialize.settingRecords();
			String[] paramsArray;
			
			// Builds a one-row `SELECT 1 AS _id, ... FROM dual`. `versionCode` is added without
			// the params list, while the other values are bound through `params`.
			sql = new StringBuffer("SELECT 1 AS _id");
			List<String> params = new ArrayList<String>();
			SettingsWrapperSerialize.AbsSettingRecord.addSQL(sql, "versionCode",
					GenericUtils.getManifestVersionCode());
			SettingsWrapperSerialize.AbsSettingRecord.addSQL(sql, params, "versionName",
					Rx.string(R.string.app_version));
			SettingsWrapperSerialize.AbsSettingRecord.addSQL(sql, params, "phoneCurrencyPattern",
					SettingsWrapper.getCurrencyFormatPatternForWeb());
			for (SettingsWrapperSerialize.AbsSettingRecord<?> s: settings) {
				s.addStatementToSQL(sql, params, isIgnoreDefaults);
			}
			sql.append(" FROM dual");
			paramsArray = params.toArray(new String[0]);
			
			EntityList<PreferencesEntity> result = orm().rawQuery(PreferencesEntity.class, sql.toString()).where(paramsArray).get();
			return result;
		}
		public void restoreSettings(ContentValues cursor) {
			isPopulatingSettings = true;
			try {
				List<SettingsWrapperSerialize.AbsSettingRecord<?>> settings = SettingsWrapperSerialize.settingRecords();
				for (SettingsWrapperSerialize.AbsSettingRecord<?> s : settings) {
					s.restoreSettingFromCursor(cursor);
				}
			} finally {
				isPopulatingSettings = false;
			}
		}
		
		public Collection<String> accountSettingNames() {
			if (settingNames == null) {
				settingNames = collectAccountPreferencesNames();
			}
			return settingNames;
		}
		
		public Promise<Boolean> savePreferencesToCurrentAccount(final String name) {
			Promise promise;
			
			// The flag is set only while settings are being written back, so nothing is saved in
			// that case.
			if (isPopulatingSettings)
				promise = new Promise<Boolean>().finish();
			else {
				final boolean isIndiAppearancePreferenceChanged = isIndiAppearancePreference(name);
				boolean isPrefOfAccount = accountSettingNames().contains(name);
				
				// A null name saves unconditionally. Otherwise a save happens only for an account
				// setting or for the individual-appearance toggle itself.
				if (name == null || isPrefOfAccount || isIndiAppearancePreferenceChanged) {
					promise =  orm().inTransaction(new MightyORM.MightyTransactionRunnable<Boolean>("Save preferences") {
						@Override
						public void run() {
							AccountEntity acc;
							EntityValues prefValues = preferencesAsEntity().values();
							acc = orm().selectOne(AccountEntity.class, orm().accountId()).get();
							if (acc != null) {
								SweetField.FieldAsEntity prefEntity;
								EntityValues accountValues = (prefEntity = acc.preferencesField().asEntity()).values();
								Boolean isIndividualAppearance = SettingsNew.isIndividualAppearance().get();
								// individual appearance switched off: take the settings back from the account
								if (isIndiAppearancePreferenceChanged && !isIndividualAppearance) {
									restoreSettingsFromAccount(acc);
									MightyLog.g("Restored indi appearance from account: %s", acc.preferencesField().get());
								}
								else {								
									// The device's preferences form the base. With individual
									// appearance on, the account keeps its own appearance values.
									// For example, device `itemTextSize` large and account small
									// store small; an appearance key the account lacks is dropped.
									EntityValues mergedValues = mergePreferencesToDestination(accountValues, prefValues);
									// Clearing before copying removes keys that are absent from
									// the merged values.
									prefEntity.clear();
									prefEntity.copyFieldsUnsafe(mergedValues);
									transaction().save(acc);
									promise().set(true);
									MightyLog.g("Saved preferences: %s", acc.preferencesField().get());
								}
						}
					}});
				}
				else
					promise = new Promise<Boolean>().finish();
			}
			return promise;
		}
		
		protected boolean isIndiAppearancePreference(String name) {
			return TextUtils.equals(name, "isIndividualVisualOptions");
		}
		
		/**
		 * Settings that stay per device while individual appearance is on.
		 */
		final List<String> mAppearanceSettings = Arrays.asList(
				"currentDesignTheme"
				,"itemTextSize"
				,"sortOptions"
				,"isShowCheckbox"
				,"strikeoutDoneItems"
				,"detailsMode"
				,"itemTapAction"
				,"disableScreenLock"
				,"disableScreenRotation"
				,"isPromptCheckExisting"
				,"topListCount"
				,"revealDrawerOnStart"
				,"backTrack"
				,"aisleGrouping"
				,"sortByName"
				,"cartSeparator"
				);
		
		
		/**
		 * Returns a copy of `srcValues`. When individual appearance is on, each appearance key is
		 * taken from `dstValues` or removed if `dstValues` lacks it. When it is off, the copy is
		 * returned unchanged.
		 */
		protected EntityValues mergePreferencesToDestination(EntityValues dstValues, EntityValues srcValues) {
			EntityValues result = new EntityValues(srcValues);
			if (SettingsNew.isIndividualAppearance().get()) {
				for (String key : mAppearanceSettings)
					if (dstValues.containsKey(key))
						result.put(key, dstValues.get(key));
					else
						result.remove(key);
			}
			return result;
		}
		
		public void clearPreferences() {
			isPopulatingSettings = true;
			try {
				for (String name : accountSettingNames()) {
					// With individual appearance on, the appearance settings and the toggle itself
					// are kept; every other account setting is removed.
					if (SettingsNew.isIndividualAppearance().get()
							&& (mAppearanceSettings.contains(name) || isIndiAppearancePreference(name)))
						continue;
					SettingsWrapper.removeSetting(name);
				}
			}
			finally {
				isPopulatingSettings = false;
			}
		}

		/**
		 * Public and true by default; it is passed to every setting record when values are added.
		 */
		public boolean isIgnoreDefaults = true;
		public void restoreSettingsFromAccount(AccountEntity acc) {
			ContentValues valuesToRestore;
			SweetField prefField = acc.preferencesField();
			if (!prefField.isNull()) {
				EntityValues accountValues = prefField.asEntity().values();
				if (SettingsNew.isIndividualAppearance().get()) {
					SweetField.FieldAsEntity prefEntity = prefField.asEntity();
					accountValues = prefEntity.values();
					EntityValues prefValues = preferencesAsEntity().values();
					// The device's current preferences act as the destination, so the device keeps
					// its appearance values and the account supplies the rest.
					EntityValues mergedValues = mergePreferencesToDestination(prefValues, accountValues);
					valuesToRestore = mergedValues.asContentValues();
				}
				else
					valuesToRestore = accountValues.asContentValues();
				
				restoreSettings(valuesToRestore);
			}
			else {
				// An account with no stored preferences leaves the device with its account
				// settings removed.
				clearPreferences();
			}
		}
		
		public void resetAccountSettingsToDefaults() {
			// A copy is taken because the cached collection is shared, and `removeAll` on it would
			// shrink the cache for later callers.
			Collection<String> names = new ArrayList<>(accountSettingNames());
			if (SettingsNew.isIndividualAppearance().get())
				names.removeAll(mAppearanceSettings);
			for (String name : names)
				AbsSettingsWrapper.removeSetting(name);
		}
		
	}
	

	
	
	/**
	 * Accessors for the three fields that `preferencesAsEntity` sets before the setting records.
	 */
	public SweetField versionCode() {
		return field("versionCode");
		
	}
	public SweetField versionName() {
		return field("versionName");
		
	}
	
	public SweetField currencyFormatForWeb() {
		return field("phoneCurrencyPattern");
	}

}
