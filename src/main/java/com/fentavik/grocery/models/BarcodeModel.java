/*
 * Model for rows of the barcodes table: column names, view bindings, display formatting and
 * barcode lookup. onGetFieldValue derives calc_fullname from the stored fullname, or from product
 * name plus size when fullname is empty, and onFormatValue fills empty fields with placeholders.
 * onFieldChanged keeps fullname empty while it matches the product-derived name and marks the row
 * modified. getExistingOrNewBarcodeId looks the code up locally, and otherwise calls the remote
 * lookup and inserts a new row inside an undo batch. BarcodeLookupRunnable wraps that lookup and
 * then opens an activity with the result.
 */
package com.fentavik.grocery.models;

import android.app.Activity;
import android.content.ContentValues;
import android.text.TextUtils;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.R;
import com.fentavik.grocery.rpc.BarCodeLookupRemoteCall;
import com.fentavik.grocery.rpc.BarCodeSuggestRemoteCall;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.grocery.ui.MightyRunnable;

public class BarcodeModel extends BaseModel
{
	static final String TABLE_NAME = "barcodes";
	
	public static final String PRODUCT_NAME = "product_name";
	public static final String PRODUCT_SIZE = "product_size";
	public static final String BARCODE = "barcode";

	public static final String DETAILS = "details";
	
	public static final String COMMENTS = "comments";

	public static final String FULLNAME = "fullname";
	public static final String CREATED = "created";
	public static final String UPDATED = "updated";	
	public static final String IS_MODIFIED = "is_modified";
	

	/**
	 * Computed fields: calc_fullname is produced in onGetFieldValue, and calc_is_checked_resid is
	 * forced to "0" in onFormatValue.
	 */
	public static final String CALC_FULLNAME = "calc_fullname";
	public static final String CALC_IS_CHECKED_RESOURCE = "calc_is_checked_resid";
	
	
	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}

	@Override
	public String getDefaultOrderBy()
	{
		return "product_name";
	}

	@Override
	public String getNameForUI()
	{
		return getField(CALC_FULLNAME);
	}

	@Override
	public void onPopulateBindings(DataSetBinding bindings)
	{
		// Several columns are bound to more than one view id, for example BARCODE to both text2
		// and TextHeader, so this single binding set serves both list rows and the edit screen.
		bindings.addBinding(PRODUCT_NAME, android.R.id.text1);
		bindings.addBinding(BARCODE, android.R.id.text2);
		
		bindings.addBinding(FULLNAME, R.id.text5);
		bindings.addBinding(CALC_IS_CHECKED_RESOURCE, R.id.ImageButtonCheckbox);
		
		bindings.addBinding(BARCODE, R.id.TextHeader);
		
		bindings.addBinding(PRODUCT_NAME, R.id.EditProductName);
		bindings.addBinding(PRODUCT_SIZE, R.id.EditProductComment);
		
		bindings.addBinding("name", R.id.EditItemName);
		bindings.addBinding(DETAILS, R.id.EditItemDetails);
		bindings.addBinding(COMMENTS, R.id.EditComments);
	}
	
	
	@Override
	public String onGetFieldValue(DataSet ds, String fieldName, String aliasName)
	{
		String fieldValue = null;
		if (CALC_FULLNAME.equals(fieldName))
		{
			// When no custom fullname is stored, the name is built from product name and size, so
			// a record still shows something.
			fieldValue = ds.getField(FULLNAME);
			if (TextUtils.isEmpty(fieldValue))
			{
				fieldValue = getFullnameFromProduct();
			}
		}
		else
		{
			fieldValue = super.onGetFieldValue(ds, fieldName, aliasName);
		}
		return fieldValue;
	}
	
	@Override
	public String onFormatValue(DataSet ds, String fieldName, String fieldValue) 
	{
		if (PRODUCT_NAME.equals(fieldName))
		{
			if (TextUtils.isEmpty(fieldValue))
			{
				fieldValue = "(Not Found)";
			}
		}
		else if (PRODUCT_SIZE.equals(fieldName))
		{
			if (TextUtils.isEmpty(fieldValue))
			{
				fieldValue = "-";
			}
		}
		else if ("name".equals(fieldName))
		{
			// "name" and DETAILS show the product name and size in place of their stored values
			// whenever no custom fullname is set.
			if (TextUtils.isEmpty(ds.getField(FULLNAME)))
			{
				fieldValue = ds.getField(PRODUCT_NAME); 
			}
		}
		else if (DETAILS.equals(fieldName))
		{
			if (TextUtils.isEmpty(ds.getField(FULLNAME)))
			{
				fieldValue = ds.getField(PRODUCT_SIZE);
			}
		}		
		else if (COMMENTS.equals(fieldName))
		{
			if (TextUtils.isEmpty(fieldValue))
			{
				fieldValue = "-";
			}
		}
		else if (BARCODE.equals(fieldName))
		{
			// For example, "12345678" becomes "1 234567 8", "036000291452" becomes "036000
			// 291452", and a 13-digit code gets a space before its last six digits plus a trailing
			// space.
			fieldValue = formatBarcode(fieldValue);
		}
		else if (CALC_IS_CHECKED_RESOURCE.equalsIgnoreCase(fieldName))
		{
			// Always return 0, as we don't show "checked" marker for a barcode
			fieldValue = "0";
		}
		else
		{
			fieldValue = super.onFormatValue(ds, fieldName, fieldValue);
		}
		return fieldValue;
	}	
	
	@Override
	protected boolean onFieldChanged(DataSet ds, String fieldName,
			String oldValue, String newValue) 
	{
		AbsItemModel.takeCareOfNameChanges(ds, fieldName, oldValue, newValue);
		
		if (FULLNAME.equals(fieldName) || PRODUCT_NAME.equals(fieldName) || PRODUCT_SIZE.equals(fieldName))
		{
			// When the change is to fullname itself, newValue is compared; otherwise the stored
			// fullname is. A fullname equal to the derived name is cleared to "", so calc_fullname
			// falls back to the derived value.
			String fullname = FULLNAME.equals(fieldName) ? newValue : getField(FULLNAME);
			if (TextUtils.equals(fullname, getFullnameFromProduct()))
			{
				setField(FULLNAME, "");
			}
		}

		// Every change except one to is_modified itself sets the flag to 1. clearModified is what
		// resets it.
		if (!IS_MODIFIED.equals(fieldName))
		{
			setField(IS_MODIFIED, 1L);
		}
		
		return true;
	}		
	
	protected String getFullnameFromProduct()
	{
		return AbsItemModel.concatFullname(getField(PRODUCT_NAME),
				getField(PRODUCT_SIZE)); 
	}

	/**
	 * Does not create record
	 */
	public static boolean isExisting(String code, boolean populatedNameOnly) 
	{
		 // Only reads the table; it is true when findBarcode returns an id above 0.
		 return findBarcode(code, populatedNameOnly) > 0;
	}
	
	public boolean isEmpty()
	{
		return isNullField(FULLNAME) && isNullField(PRODUCT_NAME);
	}

	public static String formatBarcode(String code)
	{
		// Codes of six characters or fewer are returned unchanged. For EAN-8, index 7 is inserted
		// first so that the later insert at index 1 does not shift it.
		if (!TextUtils.isEmpty(code) && 
			code.length() > 6)
		{
			StringBuffer buff = new StringBuffer(code);
			
			if (code.length() == 8)
			{
				// EAN-8
				buff.insert(7, " "); // before the last digit
				buff.insert(1, " "); // after a first digit
			}
			else 
			{
				buff.insert(code.length() - 6, " "); // before the last six digits
				if (code.length() > 12)
				{
					// also a trailing space
					buff.append(" "); 
				}
			}
			code = buff.toString();
		}
		return code;
	}
	
	public void clearModified()
	{
		// Writes straight to the database instead of going through setField, so onFieldChanged
		// does not run for this reset.
		DatabaseHelper.getDB().execSQL("UPDATE " + TABLE_NAME + " SET " + IS_MODIFIED + " = 0 WHERE _id = ?",
				new String[]{String.valueOf(getId())});
	}
	
	public boolean isModified()
	{
		return getFieldLong(IS_MODIFIED) == 1; 
	}

	public static long findBarcode(String code, boolean populatedNameOnly) 
	{
		// A result of 0 means not found, and an empty code returns 0 without any query.
		long id = 0;
		
		if (TextUtils.isEmpty(code)) return id;
		
		BarcodeModel bm = new BarcodeModel();
		bm.open(BARCODE + " = ?", new String[]{code});
		if(bm.moveToFirst())
		{
			id = bm.getId();
		}
		
		// With populatedNameOnly set, a row whose calc_fullname is blank after trimming counts as
		// not found. The cursor is closed in either case.
		if (id > 0 && populatedNameOnly)
		{
			String fullname = bm.getField(CALC_FULLNAME);
			fullname = fullname.trim();
			if (TextUtils.isEmpty(fullname))
			{
				id = 0;
			}
		}
		
		bm.close();
		return id;
	}
	

	/**
	 * Scenario:
	 * 1. if code exists in local database - return it immediately
	 * 2. If there's no such code - ask server
	 * 3. return id
	 */
	public static BarcodeRequestResult getExistingOrNewBarcodeId(String code)
	{
		BarcodeRequestResult result = new BarcodeRequestResult(); 
		
		result._barcodeId = BarcodeModel.findBarcode(code, false);
		if (result._barcodeId <= 0) 
		{
			 BarCodeLookupRemoteCall call = new BarCodeLookupRemoteCall(code);
			 // If the call fails or finds nothing, a row holding only the barcode is still
			 // created, and _barcodeFound stays false.
			 boolean isOK = call.run();
			 
			 // The undo batch wraps the insert, and the finally block ends it even if commit
			 // throws.
			 UndoManager.startUndoBatch("Create barcode record");
			 try
			 {
				 BarcodeModel bcm = new BarcodeModel();
					
				 bcm.setField(BarcodeModel.BARCODE, code);
				
				 if (isOK && call.isFound())
				 {
					 result._barcodeFound = true;
					 bcm.setField(BarcodeModel.PRODUCT_NAME, call.getValue(PRODUCT_NAME));
					 bcm.setField(BarcodeModel.PRODUCT_SIZE, call.getValue(PRODUCT_SIZE));
					 bcm.setField("name", call.getValue("name"));
					 bcm.setField(BarcodeModel.DETAILS, call.getValue(DETAILS));
					 bcm.setField(BarcodeModel.FULLNAME, call.getValue(FULLNAME));
					 bcm.setField(BarcodeModel.COMMENTS, call.getValue(COMMENTS));				
				 }
				 bcm.commit();
				 result._barcodeId = bcm.getId();
				
				 // Pre-populated fields are not to be saved. Let's just clear a flag
				 bcm.clearModified();
			
				 bcm.close();			 
			 }
			 finally
			 {
				 UndoManager.endUndoBatch();	
			 }
		}
		else
		{
			// A local hit always counts as found.
			result._barcodeFound = true;
		}
		return result;
	}
	
	
	public static class BarcodeSuggestRunnable extends MightyRunnable
	{
		private long _barcodeId;

		public BarcodeSuggestRunnable(long barcodeId)
		{
			_titleResId = R.string.msg_barcode_suggest;
			_barcodeId = barcodeId;
		}
		
		@Override
		protected void execute() 
		{
			// Reopens the record by id and sends it as a suggestion; _result holds the outcome of
			// that call.
			BarcodeModel cm = new BarcodeModel();
			cm.open(_barcodeId);
			
			// Send the barcode record to the server as a suggestion
			BarCodeSuggestRemoteCall suggest = new BarCodeSuggestRemoteCall(cm);
			_result = suggest.run();
			
			cm.close();
		}
	}


	public static class BarcodeLookupRunnable extends MightyRunnable
	{
		private Activity _activity;
		private String _barcode;
		private boolean _startForResult;
		private ContentValues _values;
		
		protected BarcodeRequestResult _barcodeResult;
		
		public BarcodeLookupRunnable(Activity activity, String barcode, ContentValues values, boolean startForResult)
		{
			_activity = activity;
			_barcode = barcode;
			_startForResult = startForResult;
			_values = values;
		}
		
		@Override
		protected void execute() 
		{
			// The lookup may include the remote call and the insert. _barcodeResult is set only
			// here and is read by postExecute.
			_barcodeResult = getExistingOrNewBarcodeId(_barcode);
		}
		
		@Override
		protected void postExecute() 
		{
			// For a result request, the whole result and the caller's values are passed on.
			// Otherwise the barcode record is opened by id, after _movingForward is set.
			if (_startForResult)
			{
				TaltaLioCommands.startActivityForBarcodeResult(_activity, _barcodeResult, _values);
			}
			else
			{
				TaltaLioCommands._movingForward = true;
				TaltaLioCommands.startActivityForModelAndId(_activity, new BarcodeModel(), _barcodeResult._barcodeId);
			}
		}

		@Override
		protected int getTitleResId()
		{
			return R.string.msg_barcode_lookup;
		}

		public static void lookupBarcode(Activity activity, String barcode, 
				ContentValues values, boolean startForResult) {
			BarcodeLookupRunnable r = new BarcodeLookupRunnable(activity, barcode, values, startForResult);
			r.runInUI(activity);
		}
	}

	/**
	 * Holds the lookup outcome: _barcodeFound is true for a local hit or a remote match, and
	 * _barcodeId is the id of the found or newly created row.
	 */
	public static class BarcodeRequestResult
	{
		public boolean _barcodeFound;
		public long _barcodeId;
	}
}
