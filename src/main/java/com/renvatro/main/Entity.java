/*
 * Wraps one database row as a set of named string fields, with stored values kept apart from
 * pending changes, and builds on that change notification, auto-save, cloud-sync copies, content
 * URIs, CSV output and ordering support. Each field is read and written through an
 * EntitySweetField. A write normalizes the value, rejects blanks in not-null fields and skips
 * values that have not changed, then saves at once or queues the save until the current ORM
 * transaction ends. Field change callbacks reach weakly held observers at once, while listeners
 * get one batched notification posted to the app handler. EntityService reorders sortable lists by
 * rewriting order_idx values spaced 1024 apart.
 */
package com.renvatro.main;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.fentavik.grocery.GroceryProvider;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.models.BaseModelFeatures;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.JSONUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.ThisApp;
import com.renvatro.cursors.MutableCursor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Entity class supports:
// - JSON de-serialization
// - cursors
// - change tracking
// - auto-update functionality
// - auto-generated UID
// - account support
// - cloud sync
// - revisions
// - UID caching
public class Entity extends BaseEntity implements JSONUtils.JSONAble, EntityFields, EntityFieldsProvider {
	
	/**
	 * Set by the constructor or setORM; orm() throws while this is still null.
	 */
	private RenvaTro _orm;

	public Entity(RenvaTro orm) {
		_orm = orm;
	}
	
	public RenvaTro orm() {
		if (_orm == null) throw new RuntimeException("Entities should be created using ORM.newEntity()");
		return _orm;
	}
	
	protected void setORM(RenvaTro orm) {
		_orm = orm;
	}
	
	@Override
	protected SweetField fieldInstance(String fieldName) {
		return new EntitySweetField(this, fieldName);
	}
	
	public SweetField id() { return field("_id"); }
	
	public SweetField name() { return field("name"); }
	public SweetField fullname() { return field("fullname"); }
	
	public SweetField orderIdx() { return field("order_idx"); }
	
	/**
	 * Both conditions are needed: the entity must have a photos column and must also implement the
	 * Photos marker interface.
	 */
	public boolean isPhotoSupported() {
		return hasField("photos") && this instanceof Photos;
	}
	public SweetField photos() { return field("photos"); }
	public boolean hasPhoto() { return !photos().isNull(); }
	/**
	 * Takes the first line of the newline-separated photos value, so "a.jpg\nb.jpg" gives "a.jpg";
	 * a null field or an empty split result gives null.
	 */
	public String photoName() {
		String s = null;
		if (!photos().isNull()) {
			String[] rows = TextUtils.split(photos().get(), "\n");
			if (rows != null && rows.length >= 1) s = rows[0];
		}
		return s;
	}
	
	public void setPhotoName(String value) {
		// Replaces the whole photos value, so any later lines are dropped.
		photos().set(value);
	}
	
	public String getName() {
		return getField("name");
	}
	
	public String getNameForUI() {
		return formatField("name");
	}
	
	public void setName(String name) {
		setField("name", name);
	}
	
	public String getUID() {
		return getField("uid");
	}
	
	public String getAccountId() {
		return getField("account_id");
	}

	public static class FieldNotNullException extends RuntimeException {
		public static final long serialVersionUID = 1391265084727101570L;

		public FieldNotNullException(String string) {
			super(string);
		}
	}

	public SweetField accountId() { return field("account_id"); }

	/**
	 * Always true, so onBeforeChangeField always runs the blank check.
	 */
	protected static final boolean SAFE_NULL_FIELDS = true;
	/**
	 * Called from internalSetValue after empty strings have become null, so "blank" means null
	 * here. Subclasses may override to change the value; whatever is returned is what gets stored.
	 */
	public String onBeforeChangeField(String fieldName, String value) {
		if (SAFE_NULL_FIELDS) {
			// check for null values in not-null fields
			if (isNotNullField(fieldName) && TextUtils.isEmpty(value)) {
				String source = String.format("%s.%s", getClass().getSimpleName(), fieldName);
				MightyLog.e("Field cannot be null: %s\n%s", source, GenericUtils.stacktrace());
				throw new FieldNotNullException(source + " cannot be blank.");
			}
		}
		
		return value;
	}

	/**
	 * Base entities have no required fields; subclasses override this to turn on the blank check
	 * in onBeforeChangeField.
	 */
	public boolean isNotNullField(String fieldName) {
		return false;
	}

	/**
	 * Names listed here pass the isSave test in internalSetValue even when the new value equals
	 * the old one.
	 */
	protected Set<String> _ensureChangedFields = new HashSet<String>();
	/**
	 * Writes the current value back to itself. Because the name is now in _ensureChangedFields,
	 * the equal value is still stored, so onFieldChanged runs and observers and listeners are
	 * told. It does nothing while the field is already mid-change.
	 */
	public void ensureChangeOf(String fieldName) {
		if (!isChangingField(fieldName)) {
			// some field changes require property change events and observers/listeners notifications
			_ensureChangedFields.add(fieldName);
			String value = field(fieldName).get();
			field(fieldName).set(value); // set to cause update in listeners 
		}
	}
	
	/**
	 * Observers are called synchronously on each change and receive the old value; they are held
	 * weakly, so a caller must keep its own strong reference or the observer is dropped.
	 */
	protected Set<WeakReference<OnFieldChangeObserver>> internalFieldChangeObservers = 
			new HashSet<WeakReference<OnFieldChangeObserver>>();
	/**
	 * Listeners are held weakly as well, but they are called only from the batched runnable posted
	 * by updateUI.
	 */
	protected Set<WeakReference<OnFieldChangeListener>> fieldChangeListeners = 
			new HashSet<WeakReference<OnFieldChangeListener>>();
	
	public void addFieldChangeObserver(OnFieldChangeObserver weakObserver) {
		// There is no duplicate check here: WeakReference compares by identity, so adding the same
		// observer twice stores two references and it is called twice.
		WeakReference<OnFieldChangeObserver> ref = new WeakReference<OnFieldChangeObserver>(weakObserver);
		internalFieldChangeObservers.add(ref);
	}
	public void removeFieldChangeObserver(OnFieldChangeObserver o) {
		removeReferencesTo(internalFieldChangeObservers, o);
	}
	
	public void addFieldChangeListener(OnFieldChangeListener listener) {
		// A HashSet of weak references cannot detect duplicates by itself, so the referent is
		// compared explicitly.
		if (!isSubscribed(listener)) {
			WeakReference<OnFieldChangeListener> ref = new WeakReference<OnFieldChangeListener>(listener);
			fieldChangeListeners.add(ref);
		}
	}
	boolean isSubscribed(OnFieldChangeListener listener) { // prevents subscribe to the same listener many times
		// Linear scan by identity; references that are already cleared return null and never
		// match.
		for (WeakReference<OnFieldChangeListener> ref : fieldChangeListeners) {
			OnFieldChangeListener test = ref.get();
			if (test == listener) return true;
		}
		return false;
	}
	public void removeFieldChangeListener(OnFieldChangeListener listener) {
		removeReferencesTo(fieldChangeListeners, listener);
		// The same object is also removed from the observer set, so an object registered as both
		// stops getting either callback.
		removeReferencesTo(internalFieldChangeObservers, listener);
	}
	
	// Sets hold weak references, so entries are matched by their referent.
	private static void removeReferencesTo(Set<? extends WeakReference<?>> refs, Object target) {
		// Removal goes through the iterator so the set is not changed under a running for-each
		// loop.
		Iterator<? extends WeakReference<?>> it = refs.iterator();
		while (it.hasNext()) {
			if (it.next().get() == target) it.remove();
		}
	}
	
	@Override
	public void onFieldChanged(String fieldName, String oldValue, String value) {
		// Observers run first and at once with the old value; listener delivery is only scheduled
		// here and runs later.
		internalCallObservers(fieldName, oldValue);
		notifyShowField(fieldName);
	}

	/**
	 * Register field changed for proper UI updating. 
	 */
	public void notifyShowField(String fieldName) {	
		// With no listeners, nothing is recorded and nothing is posted to the handler.
		if (fieldChangeListeners.size() > 0) {
			changedFields.put(fieldName, field(fieldName));
			updateUI();
		}
	}
	
	/**
	 * Keyed by field name, so several writes to one field before the post runs collapse into one
	 * entry. It is a concurrent map because setters fill it while the posted runnable reads and
	 * clears it on the handler's thread.
	 */
	Map<String, SweetField> changedFields = new ConcurrentHashMap<String, SweetField>();
	Runnable notifyChangedFieldsToListener = new Runnable() {
		@Override
		public void run() {
			// Listeners receive the live map, which is cleared as soon as they return, so a
			// listener that keeps the map must copy it.
			internalCallListeners(fieldChangeListeners, changedFields);
			changedFields.clear();
		}
	};

	public void updateUI() {
		// Removing before posting coalesces a burst of changes into one delivery; for example,
		// five setters in a row lead to one listener call with five fields.
		ThisApp.handler().removeCallbacks(notifyChangedFieldsToListener);
		ThisApp.handler().post(notifyChangedFieldsToListener);
	}
	
	protected void internalCallObservers(String fieldName, String oldValue) {
		Set<WeakReference<?>> remove = new HashSet<WeakReference<?>>();
		for (WeakReference<OnFieldChangeObserver> ref : internalFieldChangeObservers) {
			OnFieldChangeObserver listener = ref.get();
			if (listener == null) {
				remove.add(ref);
			} else {
				listener.onFieldChanged(field(fieldName), oldValue);
			}
		}
		internalFieldChangeObservers.removeAll(remove);
	}
	
	protected void internalCallListeners(Set<WeakReference<OnFieldChangeListener>> listeners,
			Map<String, SweetField> fields) {
		Set<WeakReference<?>> remove = new HashSet<WeakReference<?>>();
		for (WeakReference<OnFieldChangeListener> ref : listeners) {
			OnFieldChangeListener listener = ref.get();
			if (listener == null) {
				remove.add(ref);
			} else {
				listener.onFieldChanged(this, fields);
			}
		}
		listeners.removeAll(remove);
	}

	/* Gets long value of a field. */
	public long getFieldLong(String fieldName) {
		// A null or missing value reads as 0.
		return field(fieldName).getLong(0L);
	}
	
	public long getFieldLong(String fieldName, long def) {
		return field(fieldName).getLong(def);
	}
	
	public Float getFieldFloat(String fieldName) {
		return field(fieldName).getFloat(0f);
	}
	
	public float getFieldFloat(String fieldName, float def) {
		return field(fieldName).getFloat(def);
	}
	
	public boolean getFieldBool(String fieldName) {
		return field(fieldName).getBool();
	}
	
	public Date getFieldDate(String fieldName) {
		return field(fieldName).getDate();
	}
	
	public boolean isFieldNull(String fieldName) {
		return field(fieldName).isNull();
	}
	
	public boolean isNullField(String fieldName) {
		return field(fieldName).isNull();
	}
	
	public void setField(String fieldName, Long value) {
		field(fieldName).set(value);
	}
	
	public void setField(String fieldName, Float value) {
		field(fieldName).set(value);
	}
	
	public void setField(String fieldName, boolean value) {
		field(fieldName).set(value);
	}
	
	public void setField(String fieldName, Date value) {
		field(fieldName).set(value);
	}
	
	public void setField(String fieldName, Object value) {
		field(fieldName).setObject(value);
	}
	
	public void setFieldNull(String fieldName) {
		field(fieldName).setNull();
	}
	
	@Override
	public String getFieldForCopy(String fieldName, Object params) {
		return getField(fieldName);
	}
	
	/**
	 * Gets DB id, 0 if not set.
	 */
	public long getId() {
		// 0 means the id has not been set yet; a stored id of 0 cannot be told apart from that.
		long result = id().getLong(0L);
		return result;
	}
	
	// Sets DB-generated field
	public void setId(Long id) {
		// Written to the stored values, so isNew() turns false from now on. A null argument throws
		// NullPointerException when it is unboxed.
		original.put(idFieldName(), id.longValue());
	}
	
	public void setFutureId(Long futureId) {
		// Written to pending changes only, so the entity still counts as new until an id reaches
		// the stored values.
		changes.put(idFieldName(), futureId.longValue());
	}
	
	/**
	 * Gets uid field.
	 */
	public SweetField uid() { return field("uid"); }
	
	@Override
	public String toString() {
		// TestHelper.isToStringFull picks between the short form "Class [id]" and toStringFull,
		// which adds pending and all values.
		return TestHelper.isToStringFull
				? toStringFull()
				: "\n" + getClass().getSimpleName()
					+ " [" + (id().hasField() ? id().get() : "n/a")	+ "]";
	}
	
	public String toStringFull() {
		return "\n" + getClass().getSimpleName()
			+ " [" + (id().hasField() ? id().get() : "n/a") + "], "
			+ (isReceivedFromCloud() ? "CLOUD " : "") + "changes: ["
				+ changes().asContentValues() 
			+ "], all: "
				+ values().asContentValues();
	}
	
	/* 
	 * SQL table name. 
	 */
	public String getTableName() { return null; } 

	/* 
	 * SQL type name. Use when table is slightly differs from its presentation.
	 */
	public String getTypeName() { return getTableName(); } 
	
	/**
	 * For a type name "items" this yields {"items", "items/#"}, a path for the whole type and one
	 * for a single row.
	 */
	public String[] getSupportedUris() { String typeName = getTypeName(); return new String[] { typeName, typeName + "/#" }; }
	
	/*
	 * Relationships. Name value pairs where name is a field name which has a Foreign link behind, and value is a table name.
	 */
	public Map<String, String> references() { Map<String, String> result = new HashMap<String, String>(); return result; }
	
	/*
	 * UID Reference field for a given DB id field name. Default behavior is to replace _id with _uid: label_id -> label_uid
	 * You can override it for custom behavior.
	 */
	public String uidReferenceFieldFor(String name) {
		// Every "_id" substring is replaced, so "label_id" becomes "label_uid" and a plain "_id"
		// becomes "_uid".
		return name.replace("_id", "_uid");
	}

	/*
	 * SQL select orderBy statement
	 */
	public String orderBy() { return null; }
	/* 
	 * @returns DB id field name.
	 */
	public String idFieldName() { return "_id"; }
	
	/**
	 * @return Entity class able to be stored in database. 
	 * This method may be overridden by inherited classes.
	 */
	public Class<? extends Entity> getActualClass() { return null; }
	
	public String getCondition() {
		// Used together with getArgs; a new entity gives the argument "0", which matches only a
		// row whose id is 0.
		return idFieldName() + " = ?";
	}
	
	public String[] getArgs() {
		return new String[] { String.valueOf(getId()) };
	}

	/**
	 * Entity should has "uid" field and "synchronizable" interface implementation. 
	 * @return True if entity is able to be synchronized with cloud.
	 */
	public boolean isSyncWithCloud() {
		// Requires the SyncWithCloud marker, a uid column and a non-null uid value; any one
		// missing gives false.
		boolean hasUID = hasField("uid") && !uid().isNull();
		boolean isSyncWithCloud = this instanceof SyncWithCloud;
		return isSyncWithCloud && hasUID;
	}
	
	public interface SyncWithCloud {
		// marker entity interface for objects supporting synchronizing with cloud application. 
	} 
	
	public boolean isRevisionTracking() {
		// The marker interface is required; setRevisionTracking(false) can only turn tracking off,
		// never on for other types.
		return this instanceof SyncWithCloud && mRevisionTracking;
	}
	
	protected boolean mRevisionTracking = true;
	public void setRevisionTracking(boolean value) {
		mRevisionTracking = value; 
	}
	
	public SweetField revisionCode() { return field("revision_code"); }
	
	/**
	 * Only stored here; toStringFull shows it and copy() carries it over.
	 */
	boolean _isReceivedFromCloud = false;
	
	/**
	 * Marks entity as received from cloud. Such entity shouldn't be updated into cloud.   
	 * @return Whether entity was obtained from cloud. 
	 */
	public boolean isReceivedFromCloud() {
		return _isReceivedFromCloud;
	}
	
	public void setIsReceivedFromCloud(boolean value) {
		_isReceivedFromCloud = value;
	}
	
	public boolean canFilterByAccount() {
		return false;
	}
	
	boolean _isSkipSetDefaults;
	public boolean isSkipSetDefaults() {
		return _isSkipSetDefaults;
	}
	
	public void setIsSkipSetDefaults(boolean value) {
		_isSkipSetDefaults = value;
	}
	
	boolean _isCreateCemeteryRecordOnDelete = true;
	
	@Deprecated
	public boolean isCreateCemeteryRecordOnDelete() {
		return _isCreateCemeteryRecordOnDelete;
	}

	@Deprecated
	public void setIsCreateCemeteryRecordOnDelete(boolean value) {
		_isCreateCemeteryRecordOnDelete = value;
	}
	
	/**
	 * Synchronizable entity does not save current account_id.
	 * It should be used as internal representation class for synchronizing purposes.
	 *
	 */
	public static class SyncableEntity extends Entity {
		/**
		 * The sample records the type of the entity this sync copy came from; toString prints that
		 * type name with "*" and the uid, because the copy itself is always a SyncableEntity.
		 */
		public SyncableEntity(RenvaTro orm) { super(orm); }
		public Entity sample;
		
		@Override
		public String toString() {
			return sample != null
					? "\n" + sample.getClass().getSimpleName() + "*"
						+ " [" + (uid().hasField() ? uid().get() : "n/a") + "]"
					: super.toString();
		} 
	}

	/**
	 * Returns SyncableEntity instance with UIDs instead of local id references.
	 * @return Entity for synchronizing purposes.
	 */
	public Entity syncable() {
		// Builds a detached copy in which local id references become UIDs. All values are copied
		// first, then for each reference with a non-null id the uid is looked up under the key
		// "table-id", for example "labels-42". It is taken from uidReferenceCache when present,
		// otherwise queried from the ORM, then stored in the uid field while the id field is
		// removed. References whose id is null stay as they are.
		SyncableEntity e = orm().newEntity(SyncableEntity.class);
		
		e.copyFieldsUnsafe(values()); // common values -- to be the same in original local entity
		e.sample = orm().sampleOf(getClass());
		
		for (String refFieldName : references().keySet()) {
			String refTableName = references().get(refFieldName);
			Long linkId = field(refFieldName).getLong();
			if (linkId != null) {
				String uidFieldName = uidReferenceFieldFor(refFieldName);
				String uid;
				String key = refTableName + "-" + linkId;
				if (uidReferenceCache != null && uidReferenceCache.containsKey(key)) {
					uid = uidReferenceCache.get(key);
				} else {
					uid = orm().uidFromTable(refTableName, linkId);
				}
				e.field(uidFieldName).set(uid);
				
				e.removeField(refFieldName);
			}
		}
		
		// We should not sync original ids
		e.removeField("_id");
		e.removeField("revision_code");
		e.removeField("account_id");
		
		return e;
	}
	
	/**
	 * May be null, in which case every reference lookup in syncable() goes to the ORM.
	 */
	protected Map<String, String> uidReferenceCache;
	
	public void setUIDCache(Map<String, String> uidReferenceCache) {
		this.uidReferenceCache = uidReferenceCache;
	}
	
	public static class DefaulterOfUID extends Defaulter {
		/**
		 * Provides generateUID, which evaluate() calls.
		 */
		private MightyORM orm;
		public DefaulterOfUID(MightyORM orm) {
			this.orm = orm;
		}

		@Override
		protected String evaluate() {
			// Resetting the flag undoes the caching in Defaulter.value(), so every value() call
			// yields a new UID.
			isEvaluated = false; // allows generating sequence
			return orm.generateUID();
		} 
	}
	
	/**
	 * Evaluates a value once and then returns the cached value.
	 */
	public static abstract class Defaulter {
		/**
		 * A null result from evaluate() is still treated as evaluated and is returned from then
		 * on.
		 */
		String cached;
		boolean isEvaluated; 
		public final String value() { 
			// The first call evaluates and caches; later calls return the cached value without
			// calling evaluate() again.
			if (!isEvaluated) { isEvaluated = true; cached = evaluate() ; }
			return cached;
		}
		protected abstract String evaluate();
	}
	
	/**
	 * Evaluates current time at once to then product same value for the same Defaulter instance. 
	 *
	 */
	public static class DefaulterOfCurrentTime extends Defaulter {
		@Override
		protected String evaluate() {
			// Evaluated once per instance, so fields defaulted from the same instance share one
			// timestamp.
			return FormatHelper.formatDbDate();
		}
	}
	
	/**
	 * @return Whether field changes are saved automatically.
	 */
	public boolean isAutoSaveEntity() {
		// Entities without a table name never auto-save, whatever the flag says.
		return isAutoSaveEntity && getTableName() != null;
	}
	private boolean isAutoSaveEntity = true;
	public void setIsAutoSaveEntity(boolean value) {
		isAutoSaveEntity = value;
	}
	
	private boolean hasTrailerFields = false;
	public boolean hasTrailerFields() {
		return hasTrailerFields;
	}
	public void setHasTrailerFields(boolean value) {
		hasTrailerFields = value;
	}
	
	/**
	 * @return Should Entity be checked for existing using UID. Do you need Entity.selectEntityWithAccountAndUID() be invoked?
	 */
	public boolean isCheckExistingEntityByUID() {
		// Only the marker interface is checked, not whether a uid value is present.
		return this instanceof SyncWithCloud;
	}
	
	public void loadCache() {
		cache().load();
	}
	
	public void clearCache() {
		cache().clear();
	}

	/* ============ Content Provider support ============ */ 
	protected Uri getContentUri() { return getTypeName() == null ? null : Uri.parse(GroceryProvider.formatUri(getTypeName())); }
	
	public Uri getUriOfClass() { return getContentUri(); } // Content URI of this entity TYPE. Override to set to different type value 
	public Uri getUri(long id) { Uri result = ContentUris.withAppendedId(getContentUri(), id); return result; }
	/**
	 * A null id gives the URI of the whole type; otherwise the id is appended, for example
	 * .../items/42.
	 */
	public Uri getUri() { return id().isNull() ? getUriOfClass() : getUri(getId()); }
	
	/**
	 * Notify listeners of this entity type's URI that data was changed.  
	 */
	public void notifyDataChange() {
		orm().notifyDataChange(getUriOfClass());
	}
	
	/**
	 * URI used to edit entity. It can differ from formal URI. 
	 */
	public Uri getEditUri() { return getUri(); }
	
	/**
	 * Cancels pending changes.
	 */
	public void cancel() { resetChanges(); }
	
	public boolean isNew() {
		// Only the presence of the id key in stored values counts, not its value; setFutureId does
		// not affect this.
		return !original().containsKey(idFieldName());
	}
	
	public void afterDeleted() {}
	
	public void fetchCursor(MutableCursor mc) {
		// Every column is copied into stored values as text and SQL NULL stays null; pending
		// changes are left alone.
		Cursor c = mc.original();
		for (int i = 0; i < c.getColumnCount(); i++) {
			String name = c.getColumnName(i);
			String value = null;
			if (!c.isNull(i)) value = c.getString(i);
			original().put(name, value);
		}
	}
	
	/*
	 * Unique CSV header. 
	 */
	public String asCSVColumns() {
		return TextUtils.join(",", columns());
	}
	/*
	 * Unique CSV row to save. 
	 */
	public String asCSV(Collection<String> columns) {
		// Each value is quoted and inner quotes are doubled, so say "6" becomes "say ""6""" and
		// null becomes "" in quotes. Column order follows the given collection.
		List<String> result = new ArrayList<String>();
		for (String fieldName : columns) {
			String value = getField(fieldName);
			if (value == null) value = "";
			value = value.replace("\"", "\"\""); 
			value = "\"" + value + "\"";
			result.add(value);
		}
		return TextUtils.join(",", result);
	}
	
	public Entity copy() {
		Entity entity = null;
		try {
			// Stored and pending values are copied into new value maps, but the columns set is
			// shared by reference with this entity.
			entity = orm().newEntity((Class<? extends Entity>)getClass());
			entity.original = new EntityValues(original());
			entity.changes = new EntityValues(changes());
			entity.columns = columns;
			entity.setIsReceivedFromCloud(isReceivedFromCloud());
		} catch (Exception e) {
			// On any failure the result is null, so callers must allow for null.
			e.printStackTrace(); // Not Expected to happen
			entity = null;
		}
		return entity;
	}

	public void onNewInstance() {
	}
	
	public void onBeforeInsert() {
		// The position is given only when the caller has not set order_idx already, as decided by
		// isEnsuredFieldValue.
		if (this instanceof Sortable) {
			ensureFieldValue("order_idx", getTailOrderIdx());
		}
	}

	protected long getTailOrderIdx() {
		// Places the new row after the current last one: if MAX(order_idx) is 3072 this gives
		// 4096; a maximum that reads as null counts as 0, giving 1024.
		return orm().valueOf("MAX(order_idx)", getClass()).getLong(0L) + 1024L;
	}

	@Deprecated
	public void onAfterUpdate() {
	};

	public static interface Photos {
		public SweetField photos(); // newline-separated photos
	}
	
	public static interface Sortable {
		public SweetField orderIdx();
	}

	/* ====================================================
	 * Ensure that set of properties is set during an Entity 
	 * is in "creating" state. 
	 * ==================================================== */
	protected boolean isEnsuredFieldValue(String fieldName) {
		// For a new entity only an explicit pending change counts as set, even a null one; for a
		// stored entity any non-null value counts.
		return isNew() ? changes().containsKey(fieldName) : !field(fieldName).isNull();
	}
	
	public void ensureFieldValue(String fieldName, String value, boolean updateRelatedFields) {
		if (!isEnsuredFieldValue(fieldName)) {
			// With updateRelatedFields the value goes through the full field write path (checks,
			// callbacks, auto-save); without it, it is put straight into pending changes with no
			// notification or save.
			if (updateRelatedFields) setField(fieldName, value);
			else changes().put(fieldName, value);
		}
	}

	public void ensureFieldValue(String fieldName, String value) {
		ensureFieldValue(fieldName, value, true);
	}

	public void ensureFieldValue(String fieldName, Long value) {
		ensureFieldValue(fieldName, value, true);
	}

	public void ensureFieldValue(String fieldName, Long value, boolean updateRelatedFields) {
		ensureFieldValue(fieldName, String.valueOf(value), updateRelatedFields);
	}
	
	public void ensureFieldValue(String fieldName, Defaulter defaulter) {
		ensureFieldValue(fieldName, defaulter, true);
	}

	public void ensureFieldValue(String fieldName, Defaulter defaulter, boolean updateRelatedFields) {
		// The defaulter is asked for its value before the check, so even when the field is already
		// set a DefaulterOfUID still generates a UID.
		ensureFieldValue(fieldName, defaulter.value(), updateRelatedFields);
	}
	
	/**
	 * @return whether core fields are set.
	 */
	public boolean ensureCoreFields() {
		return !uid().isNull();
	}
	
	/* ====================================================
	 * Field formatting. 
	 * ==================================================== */
	@Override
	public final String formatField(String fieldName) {
		String value = null;
		try {
			value = super.formatField(fieldName);
		}
		finally {
		}
		return value;
	}

	public boolean canDelete() {
		// A projection can be deleted when it has a related entity; any other entity needs a
		// non-empty table name.
		return (this instanceof EntityProjection && ((EntityProjection)this).relatedEntity() != null) || !TextUtils.isEmpty(getTableName());
	}
	
	/**
	 * Returns null rather than throwing when the entity is not of the given type.
	 */
	public <T extends Entity> T as(Class<T> type) { return type.isInstance(this) ? (T) this : null; }

	public Promise<Boolean> uiUpdate(String transactionName, Runnable changes) {
		return orm().uiUpdate(transactionName, changes);
	}
	
	public interface OnFieldChangeListener {
		public void onFieldChanged(Entity entity, Map<String, SweetField> affectedFields);
	}

	public interface OnFieldChangeObserver {
		/**
		 * Handle field change. 
		 * @param field Changed field.
		 * @param oldValue Value before the change.
		 */
		public boolean onFieldChanged(SweetField field, String oldValue);
	}
	
	public static class EntityService extends RenvaTroService implements DragDropService {
		public EntityService(RenvaTro orm) { super(orm); }
		@Override
		public Promise<Boolean> dragDrop(final EntityList<? extends Entity> listReturn, int from, int to) {
			Promise<Boolean> promise;
			// An out-of-range index finishes the promise at once and changes nothing.
			if (from >= listReturn.size() || to >= listReturn.size()) {
				promise = new Promise<Boolean>().finish();
			} else {
				// The copy keeps the original order, so the transaction can apply from and to
				// against the positions they referred to, while the caller's list is reordered
				// immediately for display.
				final EntityList<? extends Entity> list = listReturn.copy();
				listReturn.dragDrop(from, to);
				
				// The type only names the transaction.
				Class<? extends Entity> type = list.get(from).getClass();
				final int fromMoved = from; // async mode
				final int toMoved = to;
				String transactionName = "Drag-drop " + type.getSimpleName();
				promise = orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>(transactionName) {
					@Override
					public void run() {
						internalDragDrop(list, fromMoved, toMoved);
					}
				});
			}	
			return promise;
		}
		
		protected void internalDragDrop(EntityList<? extends Entity> list, int from, int to) {
			// Current order_idx values are fed to DragDrop in list order, a missing value counting
			// as 0; the new values it returns are then written back field by field.
			DragDrop<Entity> dd = new DragDrop<Entity>();
			for (Entity e : list) {
				dd.addRecord(e, e.orderIdx().getLong(0L));
			}
			dd.dragDrop(from, to);
			
			Map<Entity, String> orderIdxChanges = dd.resultOrderIdxValuesString();
			for (Map.Entry<Entity, String> rec : orderIdxChanges.entrySet()) {
				// These writes happen inside the transaction, so with auto-save each entity is
				// queued for saving at the end rather than saved one by one.
				rec.getKey().field("order_idx").set(rec.getValue());
			}
		}
		
		/**
		 * Sets order_idx in accordance with passed order
		 * @param sortables
		 */
		public void normalizeOrderIdx(EntityList<? extends Entity> sortables) {
			// Must run inside an ORM transaction. Three entities get 1024, 2048 and 3072, in the
			// list's order.
			orm().shouldBeInTransaction();
			long orderIdx = 1024L;
			for (Entity entity : sortables) {
				entity.field("order_idx").set(Long.valueOf(orderIdx));
				orderIdx += 1024L;
			}
		}
	}

	public static interface DragDropService {
		/**
		 * Makes ListView.DragDrop-like sorting operation. Use it for internal sorting needs and UI-related calls. 
		 * @param listReturn - list which returns for Adapter.getItem()
		 */
		public Promise<Boolean> dragDrop(EntityList<? extends Entity> listReturn, int from, int to);
	}
	
	public interface EntityProjection {
		/*
		 * Related entity for entity sample, to be edited instead of this projection. 
		 */
		public Entity relatedEntity();
	}
	
	public Entity selectEntityWithAccountAndUID() {
		// Looks up a stored row of the same class with this entity's account and uid.
		return orm().selectOne(getClass(), "account_id = ? AND uid = ?", new String[] { getAccountId(), getUID() }).get();
	}
	
	public BaseModelFeatures features() {
		return orm().featuresOfEntity(this);
	}
	
	public BaseModelFeatures createFeatures() {
		return new BaseModelFeatures();
	}

	/* Returns entity candidates to edit, without duplicates. */
	public final Promise<EntityList<Entity>> getCandidatesToEdit() {
		// Runs inside an ORM transaction: it collects through the overridable
		// internalGetCandidatesToEdit, removes duplicates, and sets the result on the
		// transaction's promise.
		Promise<EntityList<Entity>> promise = orm().inTransaction(new RenvaTro.TransactionRunnable<EntityList<Entity>>("Collect candidates to edit") {
			@Override
			public void run() {
				EntityList<Entity> result = new EntityList<Entity>();
				
				internalGetCandidatesToEdit(result);

				// Removes duplicates.
				RenvaTro.SweetSortService service = new RenvaTro.SweetSortService(orm());
				result = service.removeDuplicates(result);
				
				MightyLog.g("Entity.getCandidatesToEdit: [%s], ids: %s", toString(), result);

				promise().set(result);
			}
		});
		return promise;
	}

	public void internalGetCandidatesToEdit(Collection<Entity> result) {
		// By default the only candidate is the entity itself; subclasses add related entities.
		result.add(this);
	}

	public class EntitySweetField extends SweetField {

		public EntitySweetField(Entity entity, String fieldName) {
			super(entity, fieldName);
		}
		
		@Override
		public Entity entity() {
			return (Entity)super.entity();
		}
		
		@Override
		protected void verifyFieldExists() {
			// The check is skipped for calculated fields, when verification is off, or when the
			// column set is not yet known.
			if (!_isCalculated && Entity.this.isVerifyFieldExists() && Entity.this.columns != null && !Entity.this.columns.contains(fieldName))
				throw new RuntimeException("Entity field does not exist: " 
					+ entity.getClass().getSimpleName() + "." + fieldName);
		}
		
		@Override
		public String get() {
			verifyFieldExists();
			
			String result = super.get();
			
			boolean isEnforceIdFieldParse = false;
			if (isEnforceIdFieldParse && Entity.this.idFieldName().equals(fieldName)) {
				// Normalize numeric id
				try {
					if (result == null) {
						result = null;
					} else {
						Long longId = Long.parseLong(result);
						result = longId.toString();
					}
				} 
				catch (Exception e) {
					result = null;
				}
			}
			
			return result;
		}

		@Override
		public void set(String newValue) {
			// Outside a transaction, an auto-saving entity that is not already mid-change is saved
			// at once; inside one, internalSetValue queues the save instead.
			internalSetValue(newValue);
			if (Entity.this.isAutoSaveEntity() && !Entity.this.orm().isInTransaction() && !Entity.this.isChanging()) Entity.this.orm().save(entity()); 
		}
		
		protected void internalSetValue(String newValue) {
			Entity entity = entity();
			String value = newValue;
			
			// A write that re-enters while this field is already changing is ignored.
			if (!Entity.this.isChangingField(fieldName)) {
				// Empty strings become null, so "" and null count as the same value.
				if (TextUtils.isEmpty(value)) value = null;
				
				// Once an id exists it can only be set to the same value: with id 5, "5" passes
				// while "6" or null throws.
				if ("_id".equals(fieldName) && !Entity.this.id().isNull() && !String.valueOf(Entity.this.getId()).equals(value)) 
					throw new RuntimeException("Entity id must not change during lifetime.");
				
				// Numeric fields are normalized to use '.' as the decimal separator.
				if (Entity.this.isNumeric(fieldName)) value = FormatHelper.ensureDecimalSeparatorForFloat(value, '.');
				
				value = Entity.this.onBeforeChangeField(fieldName, value);
				
				// Start changing field
				boolean isSave = true;
				String oldValue = Entity.this.getField(fieldName);
				// Stores when the value differs, when the field was forced by ensureChangeOf, when
				// the field has no value entry yet, or when the entity is new, even if the value
				// is equal.
				isSave = !TextUtils.equals(oldValue, value) 
						|| Entity.this._ensureChangedFields.contains(fieldName)	
						|| !Entity.this.values().containsKey(fieldName)
						|| entity.isNew();
				if (isSave) {
					// Finish changing field
					Entity.this.cache().clearFormatOf(fieldName);
					super.set(value);
					if (Entity.this.isAutoSaveEntity() && Entity.this.orm().isInTransaction()) {
						Entity.this.orm().saveAtTheEndOfTransaction(entity);
					}
				}
			}
		}
		
		@Override
		protected String onBeforeChange(String oldValue, String value) {
			// Delegates to the ORM hook, which may return a different value.
			return Entity.this.orm().onBeforeChangeField(entity(), fieldName, oldValue, value);
		}
		
		@Override
		protected void onAfterChange(String oldValue, String value) {
			Entity.this.orm().onAfterChangeField(entity(), fieldName, oldValue, value);
		}
		
		@Override
		public boolean hasField() {
			return Entity.this.hasField(fieldName);
		}
		
		@Override
		public void update(String value) {
			EntityValues values = new EntityValues();
			values.put(fieldName(), value);
			// Writes this single column straight to the table by _id through updateNoUndo; this
			// method does not change the entity's in-memory values.
			Entity.this.orm().updateNoUndo(entity().getClass(), values, "_id = ?", new Object[] { entity().id() }, false);
		}
		
	}

}
