/*
 * Holds an entity's data as two string maps. original holds the loaded values and changes holds
 * pending edits, and values() overlays changes on original to give the current state. Fields are
 * reached through SweetField objects created lazily per name. setField clears cached formatted
 * strings before setting, and applyChanges folds pending edits into original. An optional column
 * set limits which fields count as present, and a per-field counter tracks nested change
 * operations.
 */
package com.renvatro.main;

import android.content.ContentValues;

import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.lib.TestHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseEntity {
    /**
     * When set, equals also passes both value maps to TestHelper.compare.
     */
    public static boolean isLogIfNotEqual = false;

    protected EntityValues original = new EntityValues();
    protected EntityValues changes = new EntityValues();
    /**
     * Null means the keys of values() serve as the columns.
     */
    protected Set<String> columns;

    private Map<String, String> _fieldFormatting = new HashMap<String, String>();
    Map<String, SweetField> _fields = new HashMap<String, SweetField>();
    /**
     * Nesting depth per field name; an entry is removed when its depth reaches zero.
     */
    private HashMap<String, Integer> _changingFields = new HashMap<String, Integer>();
    BaseEntityCache<?> mCache;

    public BaseEntity() {
    }

    /**
     * Compares merged values, so two entities are equal when their current values match, however
     * those values are split between original and changes. o must be a BaseEntity because it is
     * cast without a check.
     */
    @Override
    public boolean equals(Object o) {
        boolean result;

        if (o == null) {
            result = false;
        } else {
            ContentValues v1 = values().asContentValues();
            ContentValues v2 = ((BaseEntity)o).values().asContentValues();

            result = v1.equals(v2);

            if (BaseEntity.isLogIfNotEqual) {
                TestHelper.compare(values(), ((BaseEntity)o).values());
            }
        }

        return result;
    }

    /* Values */
    public EntityValues values() {
        final EntityValues result = new EntityValues();
        result.putAll(original());
        result.putAll(changes());
        return result;
    }

    public EntityValues original() {
        return original;
    }

    /**
     * Pending changes are discarded, so the new values become the whole state.
     */
    public void setOriginal(EntityValues v) {
        resetChanges();
        this.original = v;
    }

    public void setOriginal(JSONObject json) {
        EntityValues v = new EntityValues();
        v.populateWith(json);
        setOriginal(v);
    }

    public EntityValues changes() {
        return changes;
    }

    /**
     * True once any key is in changes, even if its value equals the original.
     */
    public boolean isChanged() {
        return changes().size() > 0;
    }

    public void resetChanges() {
        changes.clear();
    }

    public Collection<String> columns() {
        return columns == null ? values().keySet() : columns;
    }

    public void setColumns(Set<String> cols) {
        this.columns = cols;
    }

    /**
     * Removes each column not in cols from the column set and from both maps, iterating a copy so
     * removal is allowed. setColumns must have been called first: otherwise columns is null and
     * remove throws NullPointerException.
     */
    public void removeColumnsOtherThan(String[] cols) {
        List<String> keep = Arrays.asList(cols);
        for (String col : new ArrayList<String>(columns())) {
            if (!keep.contains(col)) {
                columns.remove(col);
                original.remove(col);
                changes.remove(col);
            }
        }
    }

    /**
     * Caches the SweetField per name, so repeated calls return the same object; fieldInstance
     * decides which type is created.
     */
    final public SweetField field(String fieldName) {
        SweetField field = _fields.get(fieldName);

        if (field == null) {
            field = fieldInstance(fieldName);
            _fields.put(fieldName, field);
        }

        return field;
    }

    protected SweetField fieldInstance(String fieldName) {
        return new SweetField(this, fieldName);
    }

    /**
     * Maps a position to a name through the column set's iteration order. It needs setColumns and
     * an idx below the column count; otherwise a RuntimeException names the index.
     */
    public SweetField fieldByIndex(int idx) {
        if (columns != null && columns.size() > 0 && idx < columns.size()) {
            final String[] array = columns.toArray(new String[0]);
            final SweetField result = field(array[idx]);
            return result;
        } else {
            throw new RuntimeException("Field #" + idx + " is not available in " + this);
        }
    }

    protected boolean isVerifyFieldExists() {
        return true;
    }

    public boolean hasField(String fieldName) {
        return (columns() == null || columns().contains(fieldName));
    }

    /**
     * Drops the value from both maps but keeps the name in the column set.
     */
    public void removeField(String fieldName) {
        original.remove(fieldName);
        changes.remove(fieldName);
    }

    public String getField(String fieldName) {
        return field(fieldName).get();
    }

    public String onGetFieldValue(String fieldName, String result) {
        return result;
    }

    /**
     * Drops every cached formatted value, not only this field's, before the field stores the new
     * value.
     */
    public void setField(String fieldName, String newValue) {
        cache().clearFormatOfAllFields();
        field(fieldName).set(newValue);
    }

    public boolean isChangingField(String fieldName) {
        if (_changingFields.containsKey(fieldName)) {
            int depth = _changingFields.get(fieldName);
            return depth > 0;
        }

        return false;
    }

    protected boolean isChanging() {
        return _changingFields.size() > 0;
    }

    public void startChangingField(String fieldName) {
        updateChangingFieldCount(fieldName, 1);
    }

    public void stopChangingField(String fieldName) {
        updateChangingFieldCount(fieldName, -1);
    }

    /**
     * Creates the entry at zero, adds delta, and removes the entry when the result is zero. For
     * example, start, start, stop leaves depth 1. A stop without a matching start stores -1, which
     * isChangingField reports as false while isChanging reports true.
     */
    protected void updateChangingFieldCount(String fieldName, int delta) {
        if (!_changingFields.containsKey(fieldName)) {
            _changingFields.put(fieldName, 0);
        }

        int depth = _changingFields.get(fieldName);
        depth = depth + delta;

        if (depth == 0) {
            _changingFields.remove(fieldName);
        } else {
            _changingFields.put(fieldName, depth);
        }
    }

    public void onFieldChanged(String fieldName, String oldValue, String value) {
    }

    /**
     * After this, values() is unchanged but isChanged becomes false.
     */
    public void applyChanges() {
        for (Map.Entry<String, String> entry : changes().entrySet()) {
            original().put(entry.getKey(), entry.getValue());
        }

        resetChanges();
    }

    /* CopyFields */
    public EntityValues originalsForChangedFields() {
        EntityValues result = new EntityValues();
        for (String key : changes().keySet()) {
            result.put(key, original().get(key));
        }
        return result;
    }

    /**
     * Each value is read back as a string and applied through setField.
     */
    public void copyFields(ContentValues values) {
        if (values != null) {
            for (Map.Entry<String, Object> entry : values.valueSet()) {
                final String key = entry.getKey();
                final String value = values.getAsString(key);
                setField(key, value);
            }
        }
    }

    public void copyFields(Entity e) {
        copyFields(e, null);
    }
    public void copyFields(Entity e, String... fields) {
        copyFields(e.values(), fields);
    }

    public void copyFields(EntityValues v) {
        copyFields(v, null);
    }
    /**
     * With fields null, every key of v is copied. Listed names that are absent from v are still
     * set, to whatever v returns for them.
     */
    public void copyFields(EntityValues v, String[] fields) {
        if (v != null) {
            Collection<String> sourceSet = null;
            if (fields != null) { sourceSet = Arrays.asList(fields); }
            else { sourceSet = v.keySet(); }

            for (String key : sourceSet) {
                final String value = v.get(key);
                setField(key, value);
            }
        }
    }

    /**
     * Same as copyFields, except that listed names absent from v are skipped.
     */
    public void copyFieldsIgnoreMissing(EntityValues v, String[] fields) {
        if (v != null) {
            Collection<String> sourceSet = null;
            if (fields != null) { sourceSet = Arrays.asList(fields); }
            else { sourceSet = v.keySet(); }

            for (String key : sourceSet) {
                if (v.containsKey(key)) {
                    final String value = v.get(key);
                    setField(key, value);
                }
            }
        }
    }

    /**
     * Writes straight into changes, bypassing setField, so cached formats are not cleared.
     * onAfterCopyFieldsUnsafe runs once, after all keys are written.
     */
    public void copyFieldsUnsafe(ContentValues values) {
        if (values != null) {
            for (Map.Entry<String, Object> entry : values.valueSet()) {
                final String key = entry.getKey();
                final String value = values.getAsString(key);
                changes().put(key, value);
            }

            onAfterCopyFieldsUnsafe();
        }
    }

    public void copyFieldsUnsafe(EntityValues v) {
        for (String key : v.keySet()) {
            changes().put(key, v.get(key));
        }

        onAfterCopyFieldsUnsafe();
    }

    /**
     * fields must not be null here, unlike in copyFields.
     */
    public void copyFieldsUnsafe(EntityValues v, String[] fields) {
        // populate only desired fields
        for (String key : fields) {
            if (v.containsKey(key)) {
                changes().put(key, v.get(key));
            }
        }

        onAfterCopyFieldsUnsafe();
    }

    protected void onAfterCopyFieldsUnsafe() {
    }

    /* Formatting */
    public String formatField(String fieldName) {
        String value;
        if (cache().hasFormatOf(fieldName)) {
            value = cache().getFormatOf(fieldName);
        } else {
            value = field(fieldName).isSupported() ? getField(fieldName) : "";
            value = format(fieldName, _fieldFormatting.containsKey(fieldName) ? FormatHelper.formatAs(_fieldFormatting.get(fieldName), value) : value);

            cache().putFormatOf(fieldName, value);
        }

        return value;
    }

    protected String format(String fieldName, String value) {
        return value;
    }

    public void setFieldFormatting(String fieldName, String format) {
        _fieldFormatting.put(fieldName, format);
    }

    /**
     * Only the formats currency, float and percent count as numeric; a field with no format is not
     * numeric.
     */
    public boolean isNumeric(String fieldName) {
        if (_fieldFormatting.containsKey(fieldName)) {
            final String formatName = _fieldFormatting.get(fieldName);
            return "currency".equals(formatName) || "float".equals(formatName) || "percent".equals(formatName);
        } else {
            return false;
        }
    }

    /**
     * Writes the string value of each non-null merged field. If putOpt throws a JSONException, it
     * is printed and that key is left out.
     */
    public JSONObject asJSON() {
        final JSONObject result = new JSONObject();
        for (String col : values().keySet()) {
            if (false == field(col).isNull()) {
                try {
                    result.putOpt(col, getField(col));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /* Cache */
    public static class BaseEntityCache<T extends BaseEntity> {

        protected final Map<String, String> formatCache = new HashMap<String, String>();
        Set<String> mCacheFields = new HashSet<String>();
        T mEntity;

        public BaseEntityCache(T e) {
            mEntity = e;
        }

        public T entity() {
            return mEntity;
        }

        @SuppressWarnings("unused")
        public void shouldCacheFields(Collection<String> fields) {
        }

        /**
         * Formats each name in mCacheFields through the entity's formatField.
         */
        public void load() {
            for (String fieldName : mCacheFields) {
                entity().formatField(fieldName);
            }
        }

        public void clear() {
            clearFormatOfAllFields();
        }

        public void clearFormatOfAllFields() {
            formatCache.clear();
        }

        public void clearFormatOf(String fieldName) {
            formatCache.remove(fieldName);
        }

        public boolean hasFormatOf(String fieldName) {
            return formatCache.containsKey(fieldName);
        }

        public String getFormatOf(String fieldName) {
            return formatCache.get(fieldName);
        }

        public void putFormatOf(String fieldName, String value) {
        }

    }

    /* Cache:: Implementation */
    public void clear() {
        original().clear();
        changes().clear();
        cache().clear();
    }

    /**
     * Created on first use; subclasses choose the cache type by overriding onCreateCache.
     */
    public BaseEntityCache<?> cache() {
        if (mCache == null) {
            mCache = onCreateCache();
        }

        return mCache;
    }

    public BaseEntityCache<?> onCreateCache() {
        return new BaseEntityCache<BaseEntity>(this);
    }

}
