/*
 * Gives typed, named handles onto stored preferences, each created once per name and kept in a
 * cache on the singleton. getSetting builds a handle reflectively on first request. Each handle's
 * get and set go through AbsSettingsWrapper, which reads either the overrides or the store
 * returned by getSharedPreferences. A value is held in memory only after a set() on a cachable
 * handle; until then each get() reads storage again. Clearing the cache drops every handle, so
 * later lookups build fresh ones.
 */
package com.fentavik.lib;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class AbsSettings {

    /**
     * Created lazily by instance(); getSetting always uses this instance's cache, whatever object
     * it is called on.
     */
    protected static AbsSettings mInstance = null;
    private static SharedPreferences mOverride = null;

    public static AbsSettings instance() {
        if (null==mInstance) {
            mInstance = new AbsSettings();
        }
        return mInstance;
    }

    /**
     * Keyed by name only, so the first class requested for a name decides the handle type that
     * every later caller receives.
     */
    Map<String,AbsSettingValue<?>> cache =
            new HashMap<String, AbsSettingValue<?>>();

    public void clearCache() {
        cache.clear();
    }

    public void onOptionsScreenPaused() {
    	// Dropping the cached handles makes values edited on the options screen be read again from
    	// storage.
    	clearCache();
    }

    public static SharedPreferences getSharedPreferences() {
        // When set, the override replaces the app's default preferences for every read and write
        // made through AbsSettingsWrapper.
        return (null!=mOverride) ? mOverride :
                PreferenceManager.getDefaultSharedPreferences(ThisApp.context());
    }

    public static void overrideSharedPreferences(SharedPreferences value) {
        mOverride = value;
    }

    /**
     * Subclasses supply storage access, and the base class adds in-memory caching. init must run
     * before use, because _name and _default feed every storage call.
     */
    public abstract static class AbsSettingValue<T> {

        protected abstract T getSetting();
        protected abstract void saveSetting(T value);

        T _cachedValue;
        String _name;
        T _default;
        boolean _isCached = false;

        boolean mIsCachable = true;

        public void init(String name, T def) {
            _name = name;
            _default = def;
        }

        public String name() { return _name; }

        public T get() {
            // _isCached is set only by set(), so a handle that has never been written rereads
            // storage on every call.
            if (!_isCached) {
                _cachedValue = getSetting();
            }
            return _cachedValue;
        }

        public void set(T value) {
            saveSetting(value);
            // With caching off, the value is written but later reads still come from storage.
            if (isCachable()) {
                _isCached = true;
                _cachedValue = value;
            }
        }

        public boolean isNull() {
            return null==get();
        }

        public boolean hasValue() {
            // Counts overrides as well as stored keys.
            return AbsSettingsWrapper.hasSetting(_name);
        }

        public boolean isCachable() {
            return mIsCachable;
        }

        public void remove() {
            AbsSettingsWrapper.removeSetting(_name);
            // Clearing the flag sends the next get() back to storage, which then answers with the
            // default.
            _isCached = false;
        }

        /**
         * Returns this so the call can be chained after getSetting.
         */
        public AbsSettingValue<T> cachable(boolean value) {
            mIsCachable = value;
            return this;
        }

    }

    public static class SettingValueString extends AbsSettingValue<String> {
        @Override protected String getSetting() { return AbsSettingsWrapper.getSettingString(_name,_default); }
        @Override protected void saveSetting(String value) { AbsSettingsWrapper.saveSetting(_name,value); }
        @Override
        public boolean isNull() {
            // Treats empty text the same as null.
            return TextUtils.isEmpty(get());
        }
    }
    public static class SettingValueInt extends AbsSettingValue<Integer> {
        @Override protected Integer getSetting() { return AbsSettingsWrapper.getSettingInt(_name,_default); }
        @Override protected void saveSetting(Integer value) { AbsSettingsWrapper.saveSetting(_name,value); }
    }
    public static class SettingValueBoolean extends AbsSettingValue<Boolean> {
        @Override protected Boolean getSetting() { return AbsSettingsWrapper.getSettingBool(_name,_default); }
        @Override protected void saveSetting(Boolean value) { AbsSettingsWrapper.saveSetting(_name,value); }
        public void toggle() { set(!get()); }
    }
    public static class SettingValueLong extends AbsSettingValue<Long> {
        @Override protected Long getSetting() { return AbsSettingsWrapper.getSettingLong(_name,_default); }
        @Override protected void saveSetting(Long value) { AbsSettingsWrapper.saveSetting(_name,value); }
    }
    public static class SettingValueFloat extends AbsSettingValue<Float> {
        @Override protected Float getSetting() { return AbsSettingsWrapper.getSettingFloat(_name,_default); }
        @Override protected void saveSetting(Float value) { AbsSettingsWrapper.saveSetting(_name,value); }
    }

    public static class SettingValueTimestamp extends SettingValueLong {

        /**
         * Returns false when nothing is stored. For a past timestamp the gap must be strictly
         * greater than duration: stored 1000, now 1500 and duration 500 give 500 > 500, which is
         * false.
         */
        public boolean isTimePassed(long duration) {

            boolean result = false;

            if (!hasValue()) {
                result = false;
            } else {

                long ts = System.currentTimeMillis();

                long value = get();

                if (value>ts) {
                    // timestamp is from the future, counts as passed
                    result = true;
                } else {
                    // timestamp from past, check diff
                    result = (ts-value)>duration;
                }

            }

            return result;

        }

        public boolean isFuture() {
            long ts = System.currentTimeMillis();
            long value = get();
            return value > ts;
        }

        public void setCurrentTime() {
            long ts = System.currentTimeMillis();
            set(ts);
        }

        /**
         * Returns the absolute distance in milliseconds, so a future timestamp also gives a
         * positive value.
         */
        public long since() {
            return Math.abs(System.currentTimeMillis()-get());
        }

    }

    /**
     * Stores a location under four keys derived from the name: an existence flag, plus latitude,
     * longitude and accuracy, with the coordinates narrowed to float.
     */
    public static class SettingValueLocation extends AbsSettingValue<Location> {

        @Override protected Location getSetting() {

            Location value;

            // Without the flag the default is returned, even if coordinate keys remain in storage.
            boolean hasLoc = AbsSettingsWrapper.getSettingBool(_name+"_exists",false);

            if (!hasLoc) {
                value = _default;
            } else {
                // Only latitude, longitude and accuracy are restored, under the provider name
                // "network".
                value = new Location("network");
                value.setLatitude(AbsSettingsWrapper.getSettingFloat(_name+"_lat",(float)0.0));
                value.setLongitude(AbsSettingsWrapper.getSettingFloat(_name+"_lng",(float)0.0));
                value.setAccuracy(AbsSettingsWrapper.getSettingFloat(_name+"_acc",(float)0.0));
            }

            return value;

        }

        @Override
        protected void saveSetting(Location value) {

            boolean hasLoc = null!=value;

            // A null location writes the flag as false and leaves the old coordinate keys in
            // place.
            AbsSettingsWrapper.saveSetting(_name+"_exists", hasLoc);

            if (hasLoc) {
                AbsSettingsWrapper.saveSetting(_name + "_lat", (float) value.getLatitude());
                AbsSettingsWrapper.saveSetting(_name + "_lng", (float) value.getLongitude());
                AbsSettingsWrapper.saveSetting(_name + "_acc", value.getAccuracy());
            }

        }

        public boolean exists() {
            return AbsSettingsWrapper.getSettingBool(_name+"_exists",false);
        }

    }

    public <DT,S extends AbsSettingValue<?>> S getSetting(Class<S> clazz, String name, DT def) {

        // The lookup goes through the singleton's cache regardless of the receiver.
        AbsSettingValue<DT> obj = (AbsSettingValue<DT>) instance().cache.get(name);

        if (null==obj) {

            try {
                // clazz needs an accessible no-argument constructor; exceptions are printed, not
                // rethrown.
                obj = (AbsSettingValue<DT>) clazz.newInstance();
                obj.init(name, def);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            instance().cache.put(name, obj);

        }

        return (S)obj;

    }

    public SettingValueBoolean getSettingBool(String name, Boolean defValue) {
        return getSetting(SettingValueBoolean.class, name, defValue);
    }

    public SettingValueString getSettingString(String name, String defValue) {
        return getSetting(SettingValueString.class, name, defValue);
    }

    public SettingValueTimestamp getSettingTimestamp(String name, Long defValue) {
        return getSetting(SettingValueTimestamp.class, name, defValue);
    }

    public SettingValueLong getSettingLong(String name, Long defValue) {
        return getSetting(SettingValueLong.class, name, defValue);
    }

    public SettingValueInt getSettingInt(String name, Integer defValue) {
        return getSetting(SettingValueInt.class, name, defValue);
    }
}
