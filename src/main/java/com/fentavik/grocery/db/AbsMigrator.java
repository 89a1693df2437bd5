/*
 * Copies and checks app data table by table. The constructor registers a fixed set of models, and
 * allowAccountModel adds the accounts model. readAllTables queries each model's content URI and
 * keeps the source cursors. truncateAllTables lets each model prepare the destination database.
 * verifyAllTables compares each kept source cursor, row by row and column by column, with the same
 * table read from the destination database. It stops at the first mismatch, leaving a message and
 * two text dumps. readAllTables must run first: verifyAllTables, getTableCount and closeAllTables
 * only see tables whose cursors it stored.
 */
package com.fentavik.grocery.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.fentavik.grocery.models.AccountModel;
import com.fentavik.grocery.models.AisleModel;
import com.fentavik.grocery.models.BarcodeModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.DatabaseGuest;
import com.fentavik.grocery.models.HistoryItemModel;
import com.fentavik.grocery.models.ItemModel;
import com.fentavik.grocery.models.ListLinkModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.OptionsModel;
import com.fentavik.grocery.models.PreferencesModel;
import com.fentavik.grocery.models.ProductModel;
import com.fentavik.grocery.models.ReceiptModel;
import com.fentavik.grocery.models.RecipeItemModel;
import com.fentavik.grocery.models.RecipeModel;
import com.fentavik.grocery.models.UnitsModel;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;

import java.util.ArrayList;
import java.util.HashMap;

public class AbsMigrator extends DatabaseGuest {
	/**
	 * Source cursors keyed by model, filled by readAllTables and closed by closeAllTables.
	 */
	protected HashMap<BaseModel, Cursor> _cursors = new HashMap<BaseModel, Cursor>();
	protected ArrayList<BaseModel> _models = new ArrayList<BaseModel>();
	private String _errorMessage = "";
	private String _errorDump1 = "";
	private String _errorDump2 = "";
	
	/**
	 * _sortField copies "_id" when the object is built, so later assigning _keyField does not
	 * change the sort order.
	 */
	public String _keyField = "_id";
	public String _sortField = _keyField;
	
	public AbsMigrator() {
		addModel( new ListModel() );
		addModel( new ListLinkModel() );
		addModel( new ItemModel() );
		addModel( new ProductModel() );
		addModel( new ReceiptModel() );
		addModel( new HistoryItemModel() );
		addModel( new AisleModel() );
		addModel( new UnitsModel() );
		addModel( new OptionsModel() );
		addModel( new PreferencesModel() );
		addModel( new RecipeModel() );
		addModel( new RecipeItemModel() );
		addModel( new BarcodeModel() );
	}
	
	protected void addModel( BaseModel model_ ) {
		// Models are unique by exact class, so calling allowAccountModel twice adds the accounts
		// model only once.
		for (BaseModel m : _models) if (model_.getClass() == m.getClass()) return;
		_models.add(model_);
	}

	
	public void allowAccountModel() {
		addModel(new AccountModel());
	}
	
	
	public void readAllTables() throws Exception {
		for (BaseModel model : _models) {
			Cursor c = readTable(model);
			// The exception names both the table and the URI. Cursors stored for earlier models
			// stay in _cursors.
			if (c == null) throw new Exception("Cursor is null for table: " + model.getTableName() + ", uri: " + getModelUri(model));
			_cursors.put(model, c);
		}
	}


	public void truncateAllTables() {
		// All models' beforeRestoreValues hooks run inside one transaction, which is marked
		// successful only after every hook has returned.
		getDestinationDB().beginTransaction();
		for (BaseModel model : _models) {
			model.getBackupRestorer().beforeRestoreValues(getDestinationDB());
		}
		getDestinationDB().setTransactionSuccessful();
		getDestinationDB().endTransaction();
	}	
	
	
	public void closeAllTables() {
		for (HashMap.Entry<BaseModel, Cursor> e : _cursors.entrySet()) {
			Cursor c = e.getValue();
			c.close();
		}
	}

	
	public int getTableCount() {
		return _cursors.size();
	}


	/**
	 * Tables are visited in HashMap order, which is unspecified. The first failing table ends the
	 * check with false.
	 */
	public boolean verifyAllTables() {
		for (HashMap.Entry<BaseModel, Cursor> e : _cursors.entrySet()) {
			BaseModel model = e.getKey();
			Cursor c1 = e.getValue();  // source 	
			// The destination is queried with the same sort field as the source, so equal
			// positions should hold the same record.
			Cursor c2 = model.queryAllRecords( getDestinationDB(), getSortField() ); // destination
			
			MightyLog.d("debug", "----- TEST: Verifying table " + model.getTableName());
			
			if ( c1.getCount() != c2.getCount() ) {
				setErrorMessage(String.format("Record count does not match for table %s. Expected: %d. Actual: %d", model.getTableName(), c1.getCount(), c2.getCount()));
				saveDumps(c1, c2);
				c2.close();
				MightyLog.d( "debug", getErrorMessage() );
				return false;
			}
						
			// Rows are matched by position, not by key. A single missing or extra row therefore
			// also shows up as a count mismatch above.
			while ( c2.moveToNext() ) {
				if ( ! c1.moveToPosition( c2.getPosition() ) ) {
					setErrorMessage(String.format("Records do not match: %s, %d", model.getTableName(), c2.getPosition()));
					saveDumps(c1, c2);
					c2.close();
					MightyLog.d( "debug", getErrorMessage() );
					return false;
				}
				// Columns come from the source cursor; the destination value is looked up by the
				// same column name.
				for (int i = 0; i < c1.getColumnCount(); i++) {
					String columnName = c1.getColumnName(i);
					String value1 = DataSet.getField(c1, columnName);
					String value2 = DataSet.getField(c2, columnName);

					boolean ignoreDiff = ignoreFieldDifference(model.getTableName(), columnName, value1, value2, c1, c2);
					
					// The values count as equal in any of these cases: the texts match, or either
					// value equals the other after going through FormatHelper.parseFloat and back
					// to a string, or the sanitized source value equals the destination value.
					// Fields accepted by ignoreFieldDifference also pass.
					if ( ! ignoreDiff &&
							! TextUtils.equals(value1, value2) && 
							! TextUtils.equals(value1, String.valueOf(FormatHelper.parseFloat(value2))) &&
							! TextUtils.equals(value2, String.valueOf(FormatHelper.parseFloat(value1))) &&
							! TextUtils.equals(GenericUtils.sanitizeValue(value1), value2)  
					) {
						if ( "versionName".equals(columnName) ) continue; // version name differences are not reported
						setErrorMessage(String.format("Values do not match for %s.%s (id:%s/%s). Expected: %s. Actual: %s", model.getTableName(), columnName, 
								DataSet.getField(c1, getSortField()), DataSet.getField(c2, getSortField()), value1, value2));
						saveDumps(c1, c2);
						c2.close();
						MightyLog.d( "debug", getErrorMessage() );
						return false;
					}
				}
			}
			// Only the destination cursor is closed here; source cursors stay open for
			// closeAllTables.
			c2.close();
 		}
		
		return true;
	}

	private void saveDumps(Cursor c1, Cursor c2) {
		_errorDump1 = saveDump(c1);
		_errorDump2 = saveDump(c2);
	}	

	/**
	 * Produces a header line of column names followed by one line per row, with fields joined by
	 * ";" and lines by newlines. For example, columns _id and name with one row 1, Milk give
	 * "_id;name\n1;Milk".
	 */
	public String saveDump(Cursor c1) {
		String result;
		ArrayList<String> rows = new ArrayList<String>();
		ArrayList<String> columns = new ArrayList<String>();

		for (int i = 0; i < c1.getColumnCount(); i++) columns.add(c1.getColumnName(i));
		rows.add(TextUtils.join(";", columns));

		ArrayList<String> fields = new ArrayList<String>();

		// Rewinds first, so the dump covers every row no matter where verification stopped. The
		// cursor is left past the last row afterwards.
		c1.moveToPosition(-1);
		while ( c1.moveToNext() ) {
			fields.clear();

			for (int i = 0; i < columns.size(); i++) {
				fields.add(DataSet.getField(c1, columns.get(i)));
			}

			rows.add(TextUtils.join(";", fields));
		}
		result = TextUtils.join("\n", rows);

		return result;
	}	


	/**
	 * Fields that may legitimately differ after migration. revisionCode in preferences and
	 * backup_created in accounts are always ignored. versionCode in preferences and revision_code
	 * in the list table pass only if the destination value is at least the source value: source 5
	 * and destination 7 pass, while source 7 and destination 5 are reported.
	 */
	protected boolean ignoreFieldDifference(String tableName, String fieldName, String value1, String value2, Cursor c1, Cursor c2) {
		if ( tableName.equals( "preferences" ) ) {
			if ( fieldName.equals( "revisionCode" ) ) {
				return true;
			}
			if ( fieldName.equals( "versionCode" )) {
				// destination version is expected to be equal or higher
				return DataSet.getFieldLong(c1, fieldName) <= DataSet.getFieldLong(c2, fieldName); 
			}
		}
		if ( tableName.equals( new ListModel().getTableName() ) ) {
			if ( fieldName.equals( "revision_code" ) ) {
				return DataSet.getFieldLong(c1, fieldName) <= DataSet.getFieldLong(c2, fieldName); 
			}
		} 
		if ( tableName.equals( "accounts" ) ) {
			if ( fieldName.equals( "backup_created" ) ) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Verification and truncation both work on the app database from DatabaseHelper.
	 */
	public SQLiteDatabase getDestinationDB() {
		return DatabaseHelper.getDB();
	}

	
	/**
	 * Subclasses can override this to read a model from a different URI.
	 */
	protected Uri getModelUri(BaseModel model) {
		return model.getUri();
	}

	
	protected Cursor readTable(BaseModel model) {
		Uri uri = getModelUri(model);
		Cursor c = readTable(uri);
		return c;
	}

	
	protected Cursor readTable(Uri uri) {
		ContentResolver cr = DatabaseHelper.getContext().getContentResolver();
		// Requests every column, sorted by the current sort field; the query may return null,
		// which readAllTables turns into an exception.
		Cursor c = cr.query(uri, new String[] {"*"}, null, null, getSortField());
		return c;
	}


	public String getKeyField() {
		return _keyField;
	}


	public String getSortField() {
		return _sortField;
	}

	
	public String getErrorMessage() {
		return _errorMessage;
	}
	
	public String getErrorDump1() {
		return _errorDump1;
	}
	
	public String getErrorDump2() {
		return _errorDump2;
	}	

	public void setErrorMessage(String value) {
		_errorMessage = value;
	}


	/**
	 * Rebuilds the full-text index on the destination database.
	 */
	public void recreateFullTextIndex() {
		MightyDB.recreateFullTextIndex(getDestinationDB());
	}

}
