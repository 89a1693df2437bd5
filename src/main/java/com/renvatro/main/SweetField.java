/*
 * Reads and writes one named value of a BaseEntity as text, preferring a pending change over the
 * original value. Typed getters parse that text and fall back to null or a default. Typed setters
 * turn their values into text and funnel into set(String), which brackets the write with
 * startChangingField and stopChangingField. Inside that bracket, subclasses can adjust the value
 * in onBeforeChange and react in onAfterChange before the entity's onFieldChanged fires. A field
 * holding JSON can be treated as a nested FieldAsEntity, whose edits are written back into the
 * field as JSON text.
 */
package com.renvatro.main;

import android.text.TextUtils;

import com.fentavik.grocery.ui.FormatHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class SweetField {	

	protected BaseEntity entity;
    protected String fieldName;
  
    FieldAsEntity fieldAsEntity;
    
    public SweetField(BaseEntity entity, String fieldName) {
        this.entity = entity;
        this.fieldName = fieldName;
    }

    protected void verifyFieldExists() { }

	public final String toString() {
		return get();
	}
	
    public BaseEntity entity() {
    	return entity;
    }
	
	public String fieldName() {
		return fieldName;
	}

	public String get() {
		// A key present in changes wins even when its value is null, so a field set through
		// setNull reads as null instead of falling back to the original.
		boolean isFieldChanged = entity.changes().containsKey(fieldName);
		String result = (isFieldChanged ? entity.changes() : entity.original()).get(fieldName);
		return entity.onGetFieldValue(fieldName, result);
	}
	
	public String get(String def) {
		String result = get();
		// Both null and the empty string yield def.
		return (!TextUtils.isEmpty(result)) ? result : def;
	}
	
	public Long getLong() {
		String value = get();
		Long l = null;
		try {
			// Any parse failure, including a null value, leaves the result null.
			l = Long.parseLong(value);
		} catch (Exception e) {
		}
		return l;
	}
	
	public long getLong(long def) {
		Long result = getLong();
		if (result == null) {
			result = def; 
		}
		return result;
	}
	
	public Float getFloat() {
		String value = get();
		Float f = null;
		try {
			f = Float.parseFloat(value);
		} catch (Exception e) {
		}
		return f;
	}
	
	public float getFloat(float def) {
		Float result = getFloat(); 
		if (result == null) {
			result = def;
		}
		return result;
	}
	
	public boolean getBool() {
		// Only the exact text "1" counts as true; "0", "true" or null all read as false.
		return TextUtils.equals(get(), "1");
	}
	
	public Date getDate() {
		final String value = get();
		return parseDbDate(value);
	}
	
	public static Date parseDbDate(String value) {
		Date date;
		if (value == null) {
			date = null;
		} else {		
			// Tries the full date-time pattern first and falls back to the date-only pattern. Each
			// call builds its own formatter, so no formatter is shared between threads.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			try {
				date = dateFormatter.parse(value);
			} catch (ParseException e) {
				date = parseDbDateOnly(value);
			}
		}
		
		return date;
	}

	public static Date parseDbDateOnly(String value) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date date = null;
		try {
			date = dateFormatter.parse(value);
		} catch (ParseException e) {				
		}
		return date;
	}
	
	public boolean isNull() {
		final String v = get();
		return TextUtils.isEmpty(v);
	}
	
	/**
	 * Override to make only existing fields accessible, throw Exception otherwise
	 */
	public boolean hasField() {
		return true;
	}
	
	public boolean hasValue() {
		// True when the key exists in either map, even if the stored value is null or empty, which
		// differs from isNull.
		return entity.changes().containsKey(fieldName) || entity.original().containsKey(fieldName);
	}
	
	public void clearValue() {
		final String oldValue = get();
		// Removing the key from both maps makes hasValue false afterwards, whereas setNull leaves
		// a null entry in changes.
		entity.changes().remove(fieldName);
		entity.original().remove(fieldName);
		entity.onFieldChanged(fieldName, oldValue, null);
	}
	
	public void set(String value) {
		final String oldValue = get();
		
		// The finally block ensures stopChangingField runs even if onBeforeChange throws, so the
		// entity is not left marked as changing.
		entity.startChangingField(fieldName);
		try {
			String s = onBeforeChange(oldValue, value);
			entity.changes().put(fieldName, s);
			onAfterChange(oldValue, s);
			entity.onFieldChanged(fieldName, oldValue, s);
		} finally {
			entity.stopChangingField(fieldName);
		}
	}
	
	public void update(String value) { 
		set(value);
	}
	
	/**
	 * Failure should result in exception
	 */
	protected String onBeforeChange(String oldValue, String value) {
		return value;
	}
	
	protected void onAfterChange(String oldValue, String value) {		
	}
	
	public final void set(Long value) {
		if (value == null) {
			setNull();
		} else {
			set(String.valueOf(value));			
		}
	}
	
	public final void set(Integer value) {
		if (value == null) {
			setNull();
		} else {
			set(String.valueOf(value));			
		}
	}
	
	public final void set(Float value) { 
		if (value == null) {
			setNull();
		} else {
			set(String.valueOf(value));
		}
	}
	
	public final void set(Date value) { 
		set(FormatHelper.formatDbDate(value));
	}
	
	/**
	 * Stored as "1" or "0", which matches what getBool reads.
	 */
	public final void set(boolean value) { 
		set((long) (value ? 1 : 0));
	}
	
	public void toggle() {
		set(!getBool());
	}
	
	public final void set(Entity value) { 
		set(value.getId());
	}
	
	public final void set(SweetField value) {
		set(value.get());
	}
	
	public final void setObject(Object value) {
		// A Long gets the null handling of set(Long). Anything else, including null, goes through
		// String.valueOf, so a null value becomes the text "null".
		if (value instanceof Long) {
			set((Long)value);
		} else {
			set(String.valueOf(value));
		}
	}

	public final void setNull() {
		set((String) null);
	}
	
	protected boolean _isCalculated;
	
	public SweetField setIsCalculated(boolean value) {
		_isCalculated = value;
		return this;
	}	
	
	public boolean isSupported() {
		return hasField() || _isCalculated;
	}

	public SweetField subfield(String fieldName) {
		return asEntity().field(fieldName);
	}

	public FieldAsEntity asEntity() {
		// The nested entity is built once and cached. If the text is not valid JSON, setOriginal
		// is skipped and the exception is swallowed.
		if (fieldAsEntity == null) {
			fieldAsEntity = new FieldAsEntity(this);
            final String jsonText = get();
            try {
                final JSONObject obj = new JSONObject(jsonText);
                fieldAsEntity.setOriginal(obj);
            } catch (Exception e) {
            }
		}
		return fieldAsEntity;
	}

	public static class FieldAsEntity extends BaseEntity {
		
		protected SweetField containerField;
		
		public FieldAsEntity(SweetField containerField) {
			this.containerField = containerField;
		}
		
		@Override
		public void onFieldChanged(String fieldName, String oldValue, String value) {
			super.onFieldChanged(fieldName, oldValue, value);
			// Every nested change rewrites the whole container field as serialized JSON, which
			// runs the container's own set path and its change callbacks.
			containerField.set(asJSON().toString());
		}
		
		@Override
		protected void onAfterCopyFieldsUnsafe() {
			super.onAfterCopyFieldsUnsafe();
			containerField.set(asJSON().toString());
		}

		@Override
		public void clear() {
			super.clear();
			containerField.setNull();
		}

	}
}
