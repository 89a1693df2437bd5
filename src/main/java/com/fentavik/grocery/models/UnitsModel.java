/*
 * Manages the units table. Insert hooks fill in the name, fullname and synonyms. Renames are
 * pushed to every table that stores unit names and to units that use the old name as their base.
 * Calc fields are mapped for display, and base units and base ratio are kept set or cleared
 * together while editing. A static cache holds an open DataSet of all units plus a map from each
 * uppercase name or synonym to the unit name; units() builds it lazily and every change or undo
 * clears it, so lookups normalize a name through the map and then find its row. importCSV loads
 * units from a CSV resource in one undo batch and marks the first imported row as the system
 * default, which sanityCheck re-imports when no system row exists.
 */
package com.fentavik.grocery.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.taltalio.lib.SimpleCSVParser;
import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.db.MightyDB;
import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.MightyLog;

import java.util.Collection;
import java.util.HashMap;

public class UnitsModel extends BaseModelSortable {
	
	public final static String TABLE_NAME = "units";
	
	public static final String BASE_UNITS = "base_units";
	public static final String BASE_RATIO = "base_ratio";
	public static final String IS_SYSTEM = "is_system";
	public static final String INCREMENT = "increment";
	public static final String SYNONYMS = "synonyms";
	public static final String IS_VISIBLE = "is_visible";
	public static final String FULLNAME = "fullname";
	public static final String ORDER_IDX = "order_idx";
	public static final String NAME = "name";
	
	public static final String CALC_BASE_UNITS = "calc_base_units";
	public static final String CALC_BASE_RATIO = "calc_base_ratio";
	public static final String CALC_IS_VISIBLE_RESOURCE = "calc_is_visible_resid";
	public static final String CALC_SYSTEM_DEFAULT = "calc_system_default";
	
	public static final String NUMBER_OF_PIECES = "*piece";
	
    /**
     * Cached set shared by all static lookups; each find moves its cursor, so field reads must
     * follow their own find.
     */
    private static UnitsModel _units = null;
    
    /**
     * Keys are uppercased names and synonyms, values the trimmed unit name, e.g. unit "kg" with
     * synonyms "kilo,kilogram" gives "KG", "KILO" and "KILOGRAM", each mapping to "kg".
     */
    protected static HashMap<String,String> _mapping = new HashMap<String, String>();
	
	public UnitsModel() {
		super();
		
		setFieldFormatting(INCREMENT, "float");
		setFieldFormatting(BASE_RATIO, "float");
	}
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
	@Override
	public String getDefaultOrderBy() {
		// Rows with equal order_idx fall back to insertion order by _id.
		return ORDER_IDX+", _id";
	}
	
	@Override
	protected String[] getRequiredUndoFields() {
		// The rename handling below reads NAME from the undo step's saved values to learn the old
		// name.
		return new String[]{ "_id", NAME };
	}
	
	@Override
	protected void onBeforeInsert(ContentValues cv) {
		super.onBeforeInsert(cv);
		
		// Every unit must have name
		ensureFieldValue(cv, NAME, getString(R.string.title_new_units));
		// Read after defaulting, so it holds the default title when the caller gave no name.
		final String name = cv.getAsString(NAME);
		
	    // Lowercase name if fullname has not been explicitly set
	    if ( !cv.containsKey(FULLNAME) ) {
	    	// Example: inserting "Kg" with no fullname stores name "kg", fullname "Kg" (the local
	    	// still has the typed case) and synonyms "kg".
	    	cv.put(NAME, name.toLowerCase());
	    }
	    
	    // Fullname should be whatever user typed in
	    ensureFieldValue(cv, FULLNAME, name);
	    
	    // By default, synonims are the name in lowercase
	    ensureFieldValue(cv, SYNONYMS, name.toLowerCase());
	}
	
	@Override
	protected void onAfterChange(UndoStep undo, Uri uri, final ContentValues cv) {
		super.onAfterChange(undo, uri, cv);
		
		// Cleared first so the next static lookup reloads names and synonyms from the table.
		clearUnitsCache();
		
		// If units was renamed, update other tables too
		if ( undo instanceof UndoUpdateStep && cv != null && cv.containsKey(NAME) ) {
			Collection<ContentValues> values = undo.getSavedValues().values();
			// One saved row per updated record; all of them are renamed to the same new name.
			for ( ContentValues oldValues : values ) {
				String newName = cv.getAsString(NAME);
				if ( oldValues.containsKey(NAME) ) {
					String oldName = oldValues.getAsString(NAME);
					onAfterRename(oldName, newName);
					
					// Update parent units
					ContentValues almostDone = new ContentValues();
					almostDone.put(BASE_UNITS, newName);
					// Base units are stored by name, not id, so children of the renamed unit must
					// be rewritten too.
					update(getUri(), almostDone, "base_units = ?", new String[]{ oldName } );
				}
			}
		}
	}
	
	@Override
	public void onAfterUndo(UndoStep undo, final ContentValues cv) {
		super.onAfterUndo(undo, cv);
		
		clearUnitsCache();
		
		// If units was renamed, update other tables too
		if ( undo instanceof UndoUpdateStep && cv != null && cv.containsKey(NAME) ) {
			Collection<ContentValues> values = undo.getSavedValues().values();
			for ( ContentValues oldValues : values ) {
				String newName = cv.getAsString(NAME);
				if ( oldValues.containsKey(NAME) ) {
					String oldName = oldValues.getAsString(NAME);
					// Arguments are reversed from onAfterChange, moving references from the name
					// in cv back to the saved name.
					onAfterRename(newName, oldName);
				}
			}
		}
	}
	
	// Update the "units" field in all tables that reference units
	private void onAfterRename(String oldName, String newName) {
		// Each of these tables stores a unit name in a column called "units".
		String[] tables = new String[] { 
			new ItemModel().getTableName(), 
			new ProductModel().getTableName(), 
			new RecipeItemModel().getTableName(), 
			new HistoryItemModel().getTableName()
		};

		for ( String tbl : tables ) {
			// Only the table name is formatted in; both unit names are bound as parameters.
			String sql = String.format("UPDATE %s SET units = ? WHERE units = ?", tbl);
			getDB().execSQL(sql, new String[]{ newName, oldName });
		}
	}
	
	@Override
	public void onPopulateBindings(DataSetBinding binds) {
		super.onPopulateBindings(binds);
		
		// The inherited NAME binding is removed before NAME is rebound to text3 and EditName.
		binds.removeBinding(NAME);
		binds.addBinding(FULLNAME, android.R.id.text1); 
		binds.addBinding(CALC_SYSTEM_DEFAULT, android.R.id.text2); 
		binds.addBinding(NAME, R.id.text3);
		binds.addBinding("calc_empty", R.id.text4);
		binds.addBinding(CALC_IS_VISIBLE_RESOURCE, R.id.ImageButtonCheckbox);
		
		binds.addBinding(NAME, R.id.EditName);
		binds.addBinding(FULLNAME, R.id.EditFullname);
		binds.addBinding(SYNONYMS, R.id.EditSynonyms);
		binds.addBinding(INCREMENT, R.id.EditTextIncrement);
		binds.addBinding(CALC_BASE_UNITS, R.id.EditBaseUnits);
		binds.addBinding(CALC_BASE_RATIO, R.id.EditTextBaseRatio);

		binds.addBinding(CALC_IS_VISIBLE_RESOURCE, R.id.VisibleImage);
	}
	
	@Override
	public String onFormatValue(DataSet dataset, String fieldName, String value) {
		
		// Calc fields have no column of their own; the value comes from the real column, with "-"
		// when empty, and otherwise goes on to the base formatter.
		if ( CALC_BASE_UNITS.equalsIgnoreCase(fieldName) ) {
			value = dataset.getField(BASE_UNITS);
			if ( TextUtils.isEmpty(value) )
				return "-";
		}
		
		if ( CALC_BASE_RATIO.equalsIgnoreCase(fieldName) ) {
			value = dataset.getField(BASE_RATIO);
			if ( TextUtils.isEmpty(dataset.getField(BASE_RATIO)) )
				return "-";
		}
		
		if ( CALC_IS_VISIBLE_RESOURCE.equalsIgnoreCase(fieldName) ) {
			return UIHelperMG.getCheckResourceString(dataset.getFieldLong(IS_VISIBLE)==1);
		}
		
		if ( CALC_SYSTEM_DEFAULT.equalsIgnoreCase(fieldName) ) {
			// Reads IS_SYSTEM from this model's current row rather than from the dataset argument.
			return isSystem() ? getString(R.string.title_system_default) : "";
		}
		
		return super.onFormatValue(dataset, fieldName, value);
	}
	
	@Override
	protected boolean onFieldChanged( final DataSet dataset, String fieldName, String oldValue, String newValue ) {
		// Example: giving unit "kg" base "g" while the ratio is empty sets the ratio to 1;
		// clearing the base units then sets the ratio to null.
		if ( BASE_UNITS.equalsIgnoreCase(fieldName) ) {
			String base_units = dataset.getField(BASE_UNITS);
			String units = dataset.getField(NAME);
			
			// If units equal base units or no ratio is defined, default the ratio to 1
			if ( TextUtils.equals(units, base_units) || TextUtils.isEmpty(dataset.getField(BASE_RATIO)) )
				dataset.setField(BASE_RATIO, 1L);
			
			if ( TextUtils.isEmpty(newValue) )
				dataset.setField(BASE_RATIO, null);
		}
		
		if ( BASE_RATIO.equalsIgnoreCase(fieldName) ) {
			String base_ratio = dataset.getField(BASE_RATIO);
			// Clearing the ratio also clears the base units, so the two are set or empty together.
			if ( TextUtils.isEmpty(base_ratio) )
				dataset.setField(BASE_UNITS, null);
		}
		
		return super.onFieldChanged(dataset, fieldName, oldValue, newValue);
	}
	
	// Just show all visible units
	public DataSet openAllVisible() {
		return open(getUri(), IS_VISIBLE+" = 1", null);
    }
	
	// -------- STATIC METHODS -----------

	private static String EACH = "ea";
	
	public static String getEach() {
		// Loads the cache so that EACH reflects the system unit in the table.
		ensureCache();
		return EACH;
	}
	
	public static DataSet units() {
		if ( _units == null ) {
			// The cache is rebuilt only when _units is null; clearUnitsCache resets that and
			// empties _mapping.
			_units = (UnitsModel) new UnitsModel().openAll();
			_mapping.clear();
			
			while ( _units.moveToNext() ) {
				String name = _units.getName().trim();
				String syn = _units.getField(SYNONYMS);
				
				_mapping.put(name.toUpperCase(), name);
				
				// Synonyms are comma separated; empty pieces are skipped, and a synonym shared by
				// two units maps to whichever unit is read later.
				String[] bits = syn.split(",");
				for ( String bit : bits ) {
					if ( bit == null )
						continue;
					
					bit = bit.trim().toUpperCase();
					
					if ( !TextUtils.isEmpty(bit) )
						_mapping.put(bit, name);
				}
				
				if ( _units.isSystem() )
					EACH = _units.getName();
			}
		}
		return _units;
	}
	
	public static Cursor cursor() {
		return units().getCursor();
	}
	
	protected static void ensureCache() {
		// Tests the mapping, not _units; clearUnitsCache empties the mapping, so this reloads
		// after it.
		if ( _mapping.size() <= 0 )
			units();
	}
	
	private static HashMap<String,String> mapping() {
		ensureCache();
		return _mapping;	
	}
	
	public static void clearUnitsCache() {
		if ( _units != null ) {
			// The cursor is closed before the reference is dropped.
			_units.close();
			_units = null;
		}
		_mapping.clear();
	}
	
	public static boolean isUnits(String name) {
		if ( name == null )
			return false;
		// Matching is case-insensitive because all keys are uppercased.
		return mapping().containsKey(name.toUpperCase());
	}
	
	public static String getNormalized(String unitsName ) {
		if ( isUnits(unitsName) )
			return mapping().get(unitsName.toUpperCase());
		return unitsName;		
	}
	
	public static boolean hasBaseUnits( String name ) {
		name = getNormalized(name);
		// getField reads the row that find has just positioned on in the shared set.
		if ( units().find(NAME,name) ) {
			String base_units = units().getField(BASE_UNITS);
			return !TextUtils.isEmpty(base_units);
		}
		return false;
	}
	
	public static String getBaseUnits( String name ) {
		// A unit without base units is its own base (normalized name); an unknown name is returned
		// exactly as given.
		if ( units().find(NAME,getNormalized(name)) ) {
			String base_units = units().getField(BASE_UNITS);
			if ( TextUtils.isEmpty(base_units) )
				return getNormalized(name);
			else
				return base_units;
		}
		return name;
	}
	
	public static float getBaseUnitsRatio( String name ) {
		name = getNormalized(name);
		if ( units().find(NAME,name) ) {
			float ratio = units().getFieldFloat(BASE_RATIO);
			// A missing or non-positive ratio yields 1, so a conversion never multiplies by zero.
			return ratio > 0 ? ratio : 1;
		}
		return 1;
	}
	
	public static float getIncrementFor( String name ) {
		name = getNormalized(name);
		if ( units().find(NAME,name) ) {
			float increment = units().getFieldFloat(INCREMENT);
			// A missing or non-positive increment yields a step of 1.
			return increment > 0 ? increment : 1;
		}
		return 1;
	}
	
	public static int getMappingSize() {
		return mapping().size();
	}
	
	// ------------ INSTANCE METHODS -----------------
	
	// isVisible/setVisible
	public boolean isVisible() {
		return getFieldLong(IS_VISIBLE)==1;
	}
	
	public void setVisible(boolean visible) {
		setField(IS_VISIBLE,visible?1:0);
	}
	
	public void toggleVisibility() {
		// A system unit always stays in its current visibility.
		if ( isSystem() ) 
			return;
		setVisible(!isVisible());
	}
	
	// isSystem
	public boolean isSystem() {
		return getFieldLong(IS_SYSTEM)==1;
	}
	
    @Override
    public boolean canDelete() {
    	return !isSystem();
    }
    
    public void importUnits(int units_resid, boolean defaultOnly) {
    	SimpleCSVParser parser = new SimpleCSVParser();
    	parser.parse(DatabaseHelper.getContext().getResources(), units_resid);
    	
    	importCSV( parser, defaultOnly );
    }
    
    private void importCSV(SimpleCSVParser parser, boolean defaultOnly) {
    	UndoManager.startUndoBatch("Import units");
    	try {
    		// A full import replaces every unit; defaultOnly keeps the existing rows and adds one.
    		if ( !defaultOnly )
    			deleteAll();
    		
        	int lineNo = -1;
        	boolean defaultSet = false;
        	for ( String[] line : parser.lines ) {
        		UnitsModel units = new UnitsModel();
        		++lineNo;
        		// Rows with fewer than two columns or an empty name or fullname are skipped,
        		// though they still advance lineNo.
        		if ( line.length < 2 || TextUtils.isEmpty(line[0]) || TextUtils.isEmpty(line[1]) )
        			continue;
        		
        		String name = parser.getColumn(line, 0);
        		String fullname = parser.getColumn(line, 1);
        		String synonims = parser.getColumn(line, 2);
        		String baseUnits = parser.getColumn(line, 3);
        		String baseRatio = parser.getColumn(line, 4);
        		String increment = parser.getColumn(line, 5);
        	
        		// Skip column names
        		if ( lineNo == 0 && TextUtils.equals(name, "Name") )
        			continue;
        		// The CSV separates synonyms with ";" since "," splits columns, and they are
        		// stored with commas because units() splits on ",".
        		if ( !TextUtils.isEmpty(synonims) )
        			synonims = synonims.replace(";", ",");
        		
        		units.setField(NAME, name);
    			units.setField(FULLNAME, fullname);
        		units.setField(SYNONYMS, synonims);
        		units.setField(BASE_UNITS, baseUnits);
        		if ( !TextUtils.isEmpty(baseRatio) )
        			units.setField(BASE_RATIO, FormatHelper.parseFloat(baseRatio));
        		if ( !TextUtils.isEmpty(increment) )
        			units.setField(INCREMENT, FormatHelper.parseFloat(increment));
        		
        		if ( !defaultSet ) {
        			// The first row actually imported becomes the system default.
        			units.setField(UnitsModel.IS_SYSTEM, 1L);
        			defaultSet = true;
        		}
        		
        		units.commit();
        		MightyLog.d("debug", "New Units ID = "+units.getId());
        		units.close();
        		
        		// Insert only one default record
        		if ( defaultSet && defaultOnly )
        			break;
        	}
        	// A single change notification covers the whole import.
        	notifyDataChanges(new UnitsModel().getUri());
    	}
    	finally {
    		// The batch is closed even if an insert throws.
    		UndoManager.endUndoBatch();
    	}
    }
	
    // Sanity check
    public void sanityCheck() {
    	long cnt = recordCount(IS_SYSTEM+" = 1", null);
    	// Re-imports only the default row when no unit is flagged as system.
    	if ( cnt <= 0 ) {
    		// Re-insert the system default unit
    		importUnits(MightyDB.getUnitsResId(), true);
    	}
    }
}
