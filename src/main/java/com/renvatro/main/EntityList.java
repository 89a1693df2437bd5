/*
 * Holds loaded entities as an ordinary list and adds in-memory search, export and paging on top of
 * it. Searches walk the elements through a Matcher, and each search returns a new list bound to
 * the same ORM. The selector and column set are kept so reloaded() can run the same query again
 * and toCursor() can choose its columns. In this base class, fetch() models paging: the first call
 * reports that the list already holds its data, and every later call empties it, so a fetch loop
 * sees the contents exactly once.
 */
package com.renvatro.main;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import com.fentavik.lib.JSONUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.TestHelper;
import com.renvatro.cursors.SweetSelector;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class EntityList<T extends Entity> extends ArrayList<T> implements JSONUtils.JSONAble {
	private static final long serialVersionUID = 8171976493977572381L;
	/**
	 * Shared by every list; fetch() with no argument passes this as the page size.
	 */
	public static long FETCH_SIZE = 30;
	protected long fetchRequestsCount = 0;
	/**
	 * Zero means no limit; a fetching subclass caps the total number of rows it reads only when
	 * this is above zero.
	 */
	protected long mMaxFetchSize = 0;
	private RenvaTro _orm;

	public EntityList(){};
	public EntityList(RenvaTro orm){
		_orm = orm;
	}
	
	public RenvaTro orm(){
		return _orm;
	}
	
	@Override
	public String toString() {
		// With the TestHelper flag off, only the size is printed, so logging a large list stays
		// short.
		return TestHelper.isToStringFull? toStringFull() : ("EntityList size of "+sizeTotal());
	}
	


	public String toStringFull() {
		return super.toString();
	}

	/**
	 * Linear scan over the elements; see findAll(String, String[]) for how the columns and values
	 * are matched.
	 */
	public boolean exists(String columnsSeparatedWithSemicolon, String[] values) {
		return count(columnsSeparatedWithSemicolon, values)>0;
	}

	public int count(String columnsSeparatedWithSemicolon, String[] values) {
		return findAll(columnsSeparatedWithSemicolon, values).size();
	}

	private SweetSelector<T> _selector;

	public SweetSelector<T> selector() {
		return _selector;
	}

	public void setSelector(SweetSelector<T> selector) {
		this._selector = selector;
	}
	
	/**
	 * The copy must be of the same runtime class, so that class needs a public no-argument
	 * constructor; if it can't be created, the stack trace is printed and null is returned.
	 * Elements are shared with this list, not cloned.
	 */
	public EntityList<T> copy() {
		EntityList<T> result = null;
		try{
			result = getClass().newInstance();
			result._selector = selector();
			result._columns = _columns;
			result.addAll(this);
		}catch (Exception e){
			e.printStackTrace();
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public Promise<EntityList<T>> reloaded() {
		// Reloading replays the stored selector through the ORM, so a list created without one
		// cannot reload.
		if (orm()==null){
			throw new RuntimeException("Cannot reload: ORM should be opened using selector.");
		}
		EntityList<T> newInstance;
		try{
			// A subclass keeps its own type when it declares a constructor taking the ORM;
			// otherwise a plain EntityList is filled instead.
			Constructor<? extends EntityList<T>> constructor = (Constructor<? extends EntityList<T>>)(Constructor<?>)getClass().getDeclaredConstructor(RenvaTro.class);
			newInstance = constructor.newInstance(orm());
		}catch (Exception e){
			newInstance = new EntityList<T>(orm());
		}
		return orm().loadList(newInstance, selector()); 
	}
	
	public EntityList<T> findAllEx(final Matcher<? extends Entity> matcher) {
		return findAll((Matcher<T>)matcher);
	}

	public EntityList<T> findAll(final Matcher<T> matcher) {
		EntityList<T> result = new EntityList<T>(orm());
		// reset() runs before the scan so stateful matchers such as TopNMatcher start from zero on
		// every search.
		matcher.reset();
		for (T e : this){
			if (matcher.isMatching(e)){
				result.add(e);
			}
		}
		return result;
	}

	/**
	 * Columns are split on ";" and paired with values by position, up to the shorter of the two,
	 * so "a;b" with {"1"} tests only a. A repeated column keeps its first position but the last
	 * value. With no pairs at all, every entity matches.
	 */
	public EntityList<T> findAll(final String columnsSeparatedWithSemicolon, final String[] values) {
		final String[] columns = TextUtils.split(columnsSeparatedWithSemicolon, ";");
		final Map<String, String> searchCondition = new LinkedHashMap<String, String>();
		for (int i=0; i<Math.min(columns.length, values.length); i++){
			searchCondition.put(columns[i], values[i]);
		}
		final ArrayList<String> keys = new ArrayList<String>(searchCondition.keySet());
		return findAll(new SimpleMatcher<T>(){
			public boolean isMatching(T e) {
				boolean matches = true;
				for (int idx=0; idx<keys.size(); idx++){
					String fieldName = keys.get(idx);
					String expectedValue = searchCondition.get(fieldName);
					// An entity that lacks a requested field never matches, even when the expected
					// value is empty.
					if(!e.hasField(fieldName)){
						matches = false;
						break;
					}
					String entityFieldValue = e.getField(fieldName);
					// Null and "" count as equal here, so a search for "" also finds entities
					// whose field is null.
					boolean isBothEmpty = TextUtils.isEmpty(expectedValue) && TextUtils.isEmpty(entityFieldValue);
					boolean isEqual = TextUtils.equals(expectedValue, entityFieldValue);
					matches = isBothEmpty || isEqual;
					if (!matches)
						break;
				}
				return matches;
			}
		});
	}

	public EntityList<T> subtract(final EntityList<T> collection) {
		return findAll(new SimpleMatcher<T>(){
			public boolean isMatching(T entity){
				// Uses contains(), so the result depends on how the entities define equals().
				return !collection.contains(entity);
			}
		});
	}

	public T find(String columnName, String value) {
		return find(columnName, new String[]{value});
	}

	public T findById(long id) {
		return find("_id", String.valueOf(id));
	}

	Map<String, Entity> uidCache;

	public Entity findByUID(String uid) {
		// After buildUIDCache() this is a map lookup on the snapshot taken then; otherwise it is a
		// linear search on the "uid" field.
		return uidCache!=null? uidCache.get(uid) : find("uid", uid);
	}

	/**
	 * Keeps only the entities for which as(type) gives a non-null value, and adds that converted
	 * value.
	 */
	public <TT extends Entity> EntityList<TT> findAll(Class<TT> type) {
		EntityList<TT> result = new EntityList<TT>(orm());
		for (T e : this){
			if (e.as(type) != null)
				result.add(e.as(type));
		}
		return result;
	}


	public EntityList<T> findAll(String fieldName, final String fieldValue) {
		return findAll(new SimpleMatcher<T>() {

			@Override
			public boolean isMatching(T entity) {
				// Unlike the column search, this compares exactly, so null and "" do not match
				// each other.
				return TextUtils.equals(fieldValue, entity.field(fieldName).get());
			}
		});
	} 

	public static interface Matcher<T extends Entity>{

		void reset();

		boolean isMatching(T entity);
	}

	public static class SimpleMatcher<T extends Entity> implements Matcher<T>{
		public void reset() {
		}

		public boolean isMatching(T entity) {
			return false;
		}
	}

	/**
	 * Matches the first top entities it is asked about since the last reset; with top=2, counters
	 * 0 and 1 match and counter 2 fails.
	 */
	public static class TopNMatcher<T extends Entity> extends SimpleMatcher<T>{
		long top, counter;
		public TopNMatcher(long top){
			this.top = top;
		}
		@Override
		public void reset() {
			counter = 0;
		}
		@Override
		public boolean isMatching(T entity) {
			return counter++<top;
		}
	}

	public <TT extends Entity> TT find(Class<TT> type, String columnName, String value) {
		T v = find(columnName, new String[]{value});
		return v!=null ? v.as(type) : null;
	}

	/**
	 * Returns the first match in list order, or null when nothing matches.
	 */
	public T find(String columnsSeparatedWithSemicolon, String[] values) {
		EntityList<T> list = findAll(columnsSeparatedWithSemicolon, values);
		return list.size()>0 ? list.get(0) : null;
	}

	public int findPosition(String columnName, String value) {
		T found = find(columnName, value);
		// indexOf uses equals(), so with equal duplicates it returns the first equal element's
		// position.
		return found==null ? -1 : indexOf(found);
	}

	/**
	 * Returns the index of the first element whose id is in newIds, or -1 when the set is empty or
	 * no element matches.
	 */
	public int findTopPositionOfIds(String fieldName, Set<Long> newIds) {
		if (newIds.size()>0){
			for (int idx=0; idx<size(); idx++){
				T e = get(idx);
				if (newIds.contains(e.id().getLong()))
					return idx;
			}
			return -1;
		}
		return -1;
	}

	public interface ForEach<T> {
		void foreach(T rec); 
	}

	/**
	 * Iterate foreach over the list.
	 */
	public void forEach(ForEach<T> foreach) {
		for (T e : this){
			foreach.foreach(e);
		}
	}

	public EntityList<T> fetchAll() {
		return this;
	}

	/**
	 * The base list already holds all its rows: the first call returns true, and every later call
	 * clears the list and returns false, which ends a fetch loop after one pass.
	 */
	public boolean fetch(long count) {
		fetchRequestsCount++;
		if (fetchRequestsCount == 1){
			return true;
		}else
		{
			clear();
			return false;
		}
	}

	public boolean fetch() {
		return fetch(FETCH_SIZE);
	}

	public boolean isFetchable() {
		return false;
	}

	public long getMaxFetchSize() {
		return mMaxFetchSize;
	}

	public void setMaxFetchSize(long mMaxFetchSize) {
		this.mMaxFetchSize = mMaxFetchSize;
	}

	protected boolean isAddCSVColumns(){
		return true;
	}

	public void close() {
	}

	public long sizeTotal() {
		return size();
	}

	public void dragDrop(int from, int to) {
		// to is an index into the list after removal: [A,B,C] with dragDrop(0,2) gives [B,C,A].
		T e = remove(from);
		add(to, e);
	}

	public void addUnique(T e) {
		if (!contains(e)){
			add(e);
		}
	}

	public void addUniqueByTypeAndId(T e) {
		if (!containsTypeAndId(e)){
			add(e);
		}
	}

	private boolean containsTypeAndId(T e) {
		for (T t : this){
			// Needs the exact same runtime class; a subclass instance does not count as a match.
			if (t.getClass() == e.getClass() && t.getId() == e.getId()){
				return true;
			}
		}
		return false;
	}

	public List<Long> asIdListing() {
		List<Long> result = new ArrayList<Long>();
		for (T e : this){
			// Entities with a null id are left out, so the result can be shorter than the list.
			if (!e.id().isNull())
				result.add(e.id().getLong());
		}
		return result;
	}

	public List<String> asListingOf(String fieldName) {
		return asListingOf(fieldName, true);
	}

	public List<String> asListingOf(String fieldName, boolean isSkipNulls) {
		List<String> result = new ArrayList<String>();
		for (T e : this){
			// With isSkipNulls false, a null field still adds an entry, so positions match the
			// list.
			if (isSkipNulls && e.field(fieldName).isNull())
				continue;
			String v = e.field(fieldName).get();
			result.add(v);
		}
		return result;
	}

	public List<String> asListingForUIOf(String fieldName) {
		List<String> result = new ArrayList<String>();
		for (T e : this){
			if (!e.field(fieldName).isNull())
			{
				// formatField gives the display form; null fields are always skipped here.
				String v = e.formatField(fieldName);
				result.add(v);
			}
		}
		return result;
	}
	
	public JSONArray asJSON() {
		JSONArray result = new JSONArray();
		for (T e : this){
			result.put(e.asJSON());
		}
		return result;
	}

	public String asCSV() {
		return asCSV(isAddCSVColumns());
	}

	public String asCSV(boolean isSaveColumns) {
		String csv;
		// An empty list gives "", with no header, even when columns were requested.
		if (this.size() <= 0){
			csv = "";
		}
		else {
			List<String> result = new ArrayList<String>();
			T entity = get(0);
			if (isSaveColumns)
				result.add(entity.asCSVColumns());
			for (T e : this){
				// Every row uses the first entity's columns, so rows line up under the header even
				// if later entities have other fields.
				String row = e.asCSV(entity.columns());
				result.add(row);
			}
			// The empty last element makes the joined text end with a newline.
			result.add("");
			csv = TextUtils.join("\n", result);
		}
		return csv;
	}

	public List<EntityValues> asListOfEntityValues() {
		List<EntityValues> rows = new ArrayList<EntityValues>();
		for (T e : this){
			rows.add(e.values());
		}
		return rows;
	}

	@SuppressWarnings("unchecked")
	public Map<String, EntityList<Entity>> groupedByTableName(
			boolean makeSyncable) {
		// A HashMap, so the order of the groups is undefined; each group is a new list bound to
		// this ORM.
		Map<String, EntityList<Entity>> groupedEntities = new HashMap<String, EntityList<Entity>>();
		for (T e : this) {
			String key = e.getTableName();
			EntityList<Entity> collection;
			if (groupedEntities.containsKey(key)) {
				collection = groupedEntities.get(key);
			} else {
				collection = new EntityList<Entity>(orm());
				groupedEntities.put(key, collection);
			}
			if (makeSyncable) {
				// The syncable form is stored only in the group; this list keeps the original
				// entity.
				e = (T) e.syncable();
			}
			collection.add(e);
		}
		return groupedEntities;
	}

	private Set<String> _columns;

	public Set<String> columns() {
		return _columns;
	}

	public void setColumns(Set<String> columns) {
		_columns = columns;
	}

	public void setField(String fieldName, String value) {
		for (T e : this){
			e.field(fieldName).set(value);
		}		
	}

	public Cursor toCursor() {
		// Without stored columns, the first entity's value keys are used; being a HashSet, the
		// cursor's column order is not defined.
		Set<String> columns = _columns;
		if (_columns==null){
			if (this.size()>0){
				T e = get(0);
				columns = new HashSet<String>(e.values().keySet());
			}else
				throw new RuntimeException("EntityList.toCursor: Can't get columns from empty dataset.");
		}
		String[] projection = columns.toArray(new String[0]);
		MatrixCursor cursor = new MatrixCursor(projection);
		for (T e : this){
			MatrixCursor.RowBuilder builder = cursor.newRow();
			for (String column : projection)
				builder.add(e.field(column).get());
		}
		return cursor;
	}

	public Set<String> distinct(String fieldName) {
		Set<String> result = new HashSet<String>();
		for (T e : this){
			// A null field value goes into the set as one null entry.
			result.add(e.field(fieldName).get());
		}
		return result;
	}

	public void buildUIDCache() {
		// Rebuilt from scratch on each call; with duplicate uids, the last entity in list order
		// wins.
		uidCache = new HashMap<String, Entity>();
		for (T e : this){
			uidCache.put(e.uid().get(), e);
		}
	}

	public void logRecords(String[] fields) {
		MightyLog.i("Records: "+this.size());
		MightyLog.i("Columns: "+TextUtils.join("|", fields));
		int counter = 1;
		for (T row : this){
			List<String> values = new ArrayList<String>();
			for (String field : fields){
				// Missing fields print as "-"; rows are numbered from 1.
				values.add(row.hasField(field) ? row.getField(field) : "-");
			}
			MightyLog.i((counter++)+". "+TextUtils.join("|", values));
		}
	}

}
