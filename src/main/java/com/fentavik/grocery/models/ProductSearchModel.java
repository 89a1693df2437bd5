/*
 * Serves search suggestions from the products_ft full-text table under a provider path named after
 * search_suggest_query. query prefix-matches the typed text against product names. Results are
 * limited to searchable products in visible aisles of the current list's aisle configuration,
 * ordered by name. When nothing matches, it returns one row offering the typed text as a new item.
 */
package com.fentavik.grocery.models;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.fentavik.grocery.GroceryProvider;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.R;

public class ProductSearchModel extends BaseModel {
	public static final String DOCUMENT_ID = "docid";
	public static final String DETAILS = "details";
	public static final String NAME = "name";
	public static final String PRODUCT_NAME = "product_name";
	

	public static final String TABLE_NAME = "products_ft";
	public static final String DEFAULT_SORT_ORDER = PRODUCT_NAME;
	public static final String SUGGEST_COLUMN_INTENT_DATA_ID = "suggest_intent_data_id";
	public static final String SUGGEST_COLUMN_TEXT_2 = "suggest_text_2";
	public static final String SUGGEST_COLUMN_TEXT_1 = "suggest_text_1";

	@Override
	protected void internalAddModels() {
		String CONTENT_TYPE = getContentType();
		GroceryProvider.addModel(this, GroceryProvider.getAuthority(), getTypeName(), CONTENT_TYPE);
        GroceryProvider.addModel(this, GroceryProvider.getAuthority(), getTypeName() + "/*", CONTENT_TYPE);
	}
	
	@Override
	public String getContentType() {
		return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.android.search.suggest";
	}
	
    @Override
    protected Uri getContentUri() {
        String CONTENT_URI_BASE = "content://";
		Uri CONTENT_URI = Uri.parse(CONTENT_URI_BASE + GroceryProvider.getAuthority() + "/" + getTypeName());
		return CONTENT_URI;
    }
    
    @Override
	protected String getTypeName() {
		return "productsft/search_suggest_query";
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
    		String[] selectionArgs, String sortOrder) {
   	
    	// The search text comes only from the first selection argument; projection, selection and
    	// sortOrder are ignored.
    	String text = "";
        if (selectionArgs != null && selectionArgs.length > 0) {
            text = selectionArgs[0];
        }
        
        String where = "";
        // With no text, the prefix turns the condition into "(1=1 OR ...)", so every searchable
        // product in the allowed aisles is suggested.
        if (TextUtils.isEmpty(text)) {
            where = "1=1 OR";
        } 
        
        String aislesConfig = String.valueOf(ListModel.getAislesConfigFor(ListModel.getCurrentListId()));
        String SQL = 
        		"SELECT FT.docid AS _id, " +
        		"\tFT.name AS suggest_text_1, " +
        		"\tFT.details AS suggest_text_2, " +
        		"\tFT.product_name AS suggest_intent_data_id " +
        		"" +
        		"FROM products_ft FT INNER JOIN " +
        		"\tproducts P ON FT.docid = P._id " +
        		"" +
        		"WHERE (%s FT.product_name match ?)" +
        		"\tAND P.is_searchable = 1 " +
        		"\tAND P.aisle_id IN (" +
        		"\t\t\tSELECT _id FROM aisles " +
        		"\t\t\tWHERE list_id = ? " +
        		"\t\t\t  AND is_visible = 1 " +
        		"\t\t\tUNION " +
        		"\t\t\tSELECT parent_id FROM aisles " +
        		"\t\t\tWHERE list_id = ? " +
        		"\t\t\t  AND is_visible = 1)" +
        		" ORDER BY " +
        		"suggest_text_1 COLLATE NOCASE ";
        SQL = String.format(SQL, where);
        // The trailing "*" makes it a prefix match, e.g. "mil" is bound as "mil*". The config id
        // is bound twice: once for aisles of the configuration and once for their parents.
        Cursor c = getDB().rawQuery(SQL, new String[]{text + "*", aislesConfig, aislesConfig});
        // Empty result: the cursor is closed and replaced by a single suggestion whose intent data
        // is the typed text, or a default item name when nothing was typed.
        if (c.getCount() == 0) {
        	c.close();
        	String detailedText = DatabaseHelper.getContext().getString(R.string.command_add_new_item);
        
	        if (TextUtils.isEmpty(text)) {
	        	text = getContext().getString(R.string.product_search_default_item);
	        }

            SQL = "" +
        		"SELECT 1 AS _id, \t? AS suggest_text_1, \t? AS suggest_text_2, \t? AS suggest_intent_data_id FROM dual";
        	c = getDB().rawQuery(SQL, new String[]{text, detailedText, text});
        }
        return c;
    }
}
