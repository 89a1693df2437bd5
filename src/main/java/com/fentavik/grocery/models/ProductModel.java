/*
 * Keeps the products table, the product catalog, in step with list items and history items of the
 * same fullname, and keeps the products_ft full-text table matching it. Product updates mark
 * renamed names unsearchable, drop full-text rows for the old and new names, and register a lazy
 * stat update; onLazyStatUpdates then deletes orphaned full-text rows and inserts rows for
 * products that lack one. refreshProductCatalogForName creates an automatic pick from an existing
 * item or history record when no product has the name. It removes automatic picks that nothing
 * links to, unless the keep-automatic-picks setting is on. Bulk deletes, moves, conversions and
 * CSV imports run inside UndoManager batches. The CSV import creates aisles and products row by
 * row and commits the open database transaction in chunks.
 */
package com.fentavik.grocery.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.taltalio.lib.SimpleCSVParser;
import com.taltalio.lib.SortingOptionsDialog;
import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.db.DataSetSelector;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.db.MightyDB;
import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.MightyLog;

import java.util.List;

public class ProductModel extends AbsItemModel {
	/**
	 * Source ids stored in source_id: preset products are the default target of importCSV(int) and
	 * count as linked in the catalog query even without items.
	 */
	public static final long PRESET_SOURCE_ID = 1;
	/**
	 * Default source on insert, and the only source that deleteAutoPickProductsFor removes.
	 */
	public static final long AUTOMATIC_SOURCE_ID = 4;
	/**
	 * CSV import leaves an existing product with this source unchanged unless the import asks to
	 * override.
	 */
	public static final long MYPICKS_SOURCE_ID = 5;
	/**
	 * Sentinel that deleteCheckedProducts and moveCheckedToMyPicks read as "no source filter".
	 */
	public static final long ANY_SOURCE_ID = -1;

	public static final String TABLE_NAME = "products";
	public static final String DEFAULT_NAME = "default_name";
	/**
	 * Calculated fields with no column of their own; onFormatValue derives them as "0" or "1"
	 * strings.
	 */
	public static final String CALC_VISIBILITY_DEFAULT_NAME = "calc_visibility_default_name";
	public static final String CALC_STRIKEOUT_SEARCHABLE = "calc_strikeout_searchable";
	public static final String SOURCE_ID = "source_id";
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String getDefaultOrderBy() {
		return "order_idx";
	}

	@Override
	public String getParentFieldName() {
		return SOURCE_ID;
	}
	
	@Override
	public AbsListingModel getParentModel() {
		return new PickSourceModel();
	}

	@Override
	public ItemModelFeatures features() {
		ItemModelFeatures features = super.features();
		features.isPriceCompare = false;
		features.isDoneItemStrikeout = false;
		return features;
	}
	
	public DataSet openForAisle(long aisle_id, boolean isEditing) {
		DataSetSelector selector = new ProductModelSelector.ProductModelForAisleSelector(this, aisle_id, isEditing);
		return open(selector);
	}

	/**
	 * The context list id is set to the source id so that getTotalCount and getCheckedCount count
	 * products of this source only.
	 */
	public DataSet openForEditing(long aisleconfig_id, long sourceId) {
		setContextListId(sourceId);
		DataSetSelector selector = new ProductModelSelector.ProductModelForEditingSelector(this, aisleconfig_id, sourceId);
		return open(selector);
	}

	@Override
	protected void onBeforeInsert(ContentValues values) {
		// Fills the linked, list, searchable and source fields before the parent's insert handling
		// runs, with the source defaulting to AUTOMATIC_SOURCE_ID.
		ensureFieldValue(values, IS_LINKED, 1L);
		ensureFieldValue(values, LIST_ID, 1L);
		ensureFieldValue(values, IS_SEARCHABLE, 1L);
		ensureFieldValue(values, "source_id", ProductModel.AUTOMATIC_SOURCE_ID);
		super.onBeforeInsert(values);
	}

	@Override
	protected void onAfterUpdate(UndoStep undoStep, Uri uri, ContentValues values) {
		super.onAfterUpdate(undoStep, uri, values);
		
		// Runs before the full-text refresh; both compare the new values with the rows' saved old
		// values.
		updateSearchableForFullnameChange(undoStep, values);

		refreshFullTextIndexForProduct(undoStep, values);
	}

	@Override
	public void onAfterUndo(UndoStep undoStep, ContentValues values) {
		super.onAfterUndo(undoStep, values);
		
		// Notifies AisleModel observers as well, so aisle listings are refreshed after a product
		// change is undone.
		new AisleModel().notifyDataChanges();
	}
	
	@Override
	public void notifyNestedDataChanges(Uri nestedUri) {
		super.notifyNestedDataChanges(nestedUri);
		new AisleModel().notifyDataChanges();
	}
	
	/**
	 * For each updated row, if the update sets FULLNAME to a different name, every items,
	 * history_items and products row with the old name becomes unsearchable; renaming "Milk" to
	 * "Oat milk" sets is_searchable = 0 on all rows still named "Milk".
	 */
	private void updateSearchableForFullnameChange(UndoStep undoStep, ContentValues values) {
		for (ContentValues oldValues: undoStep.getSavedValues().values()) {
			if (values.containsKey(FULLNAME)) {
				String newFullname = values.getAsString(FULLNAME);
				String oldFullname = oldValues.getAsString(FULLNAME);
				
				if (!TextUtils.equals(newFullname, oldFullname)) {
					// On rename, all records with the old name are made unsearchable
					setSearchableForName(oldFullname, false);
				}
			}
		}
	}

	/**
	 * Only deletes full-text rows for the new and old names; the rows come back when
	 * onLazyStatUpdates inserts products that have no products_ft row.
	 */
	private void refreshFullTextIndexForProduct(UndoStep undoStep,	ContentValues values) {
		if (values.containsKey(FULLNAME)) {
			refreshFullTextIndexForProduct(values.getAsString(FULLNAME));
		}
		
		for (ContentValues oldValues: undoStep.getSavedValues().values()) {
			if (oldValues.containsKey(FULLNAME)) {
				refreshFullTextIndexForProduct(oldValues.getAsString(FULLNAME));
			}
		}
		
		registerLazyStatUpdate(getUri(), null);
	}

	@Override
	protected void onUpdateProductFromOutside(UndoStep undoStep, ContentValues values, boolean isUndoing) {
		registerLazyStatUpdate(getUri(), null);
	}

	
	@Override
	public void onLazyStatUpdates(List<Long> itemsUpdated) {
		super.onLazyStatUpdates(itemsUpdated);
		
		String sql = "DELETE FROM products_ft WHERE docid IN ( \r\n" +
				"	SELECT docid \r\n" +
				"	FROM products_ft FT LEFT JOIN \r\n" + 
				"		 " + TABLE_NAME + " P ON FT.docid = P._id \r\n" +
				"	WHERE P._id IS NULL ) ";
		getDB().execSQL(sql );
		
		sql = "INSERT INTO products_ft (docid, product_name, name, details) " +
				"SELECT _id, fullname, name, details FROM " + TABLE_NAME + " WHERE " + 
				"_id IN ( \r\n" +
				"	SELECT P._id \r\n" +
				"	FROM " + TABLE_NAME + " P LEFT JOIN \r\n" + 
				"		 products_ft FT ON P._id = FT.docid \r\n" +
				"	WHERE FT.docid IS NULL )";

		getDB().execSQL(sql);
		
	}


	@Override
	public boolean getIsSearchable() {
		// Any stored value other than exactly 1 counts as not searchable.
		return getFieldLong(IS_SEARCHABLE) == 1;
	}

	@Override
	public void setIsSearchable(boolean value) {
		setField(IS_SEARCHABLE, value ? 1 : 0);
	}

	/**
	 * When undoing, the flag and name come from the saved old values, which restores the earlier
	 * state; otherwise they come from the new values, with the name falling back to the old row.
	 * Rows without IS_SEARCHABLE are skipped. A plain update {is_searchable: 0} on a row whose old
	 * fullname is "Eggs" sets 0 on every items, history_items and products row named "Eggs".
	 */
	protected static void updateSearchableForProduct(UndoStep undoStep, ContentValues values, boolean isUndoing) {
		for (ContentValues oldValues: undoStep.getSavedValues().values()) {
			boolean isSearchable = false;
			String fullname = null;
			if (isUndoing) {
				if (!oldValues.containsKey(IS_SEARCHABLE))
					continue;
				isSearchable = oldValues.getAsLong(IS_SEARCHABLE) == 1; 
				if (oldValues.containsKey(FULLNAME))
					fullname = oldValues.getAsString(FULLNAME);
			} else {
				if (!values.containsKey(IS_SEARCHABLE))
					continue;
				isSearchable = values.getAsLong(IS_SEARCHABLE) == 1; 
				if (values.containsKey(FULLNAME))
					fullname = values.getAsString(FULLNAME);
				else if (oldValues.containsKey(FULLNAME))
					fullname = oldValues.getAsString(FULLNAME);
			}
			if (fullname != null)
				setSearchableForName(fullname, isSearchable);
		}
	}

	/**
	 * Branches on the undo step type: an insert refreshes the inserted name, an update refreshes
	 * both the new and old names and then propagates the searchable flag, and a delete refreshes
	 * each deleted row's name.
	 */
	protected static void updateProductFromOutside(UndoStep undoStep, ContentValues values, boolean isUndoing) {
		if (undoStep instanceof UndoInsertStep) {
			if (values != null) {
				String fullname = values.getAsString(FULLNAME);
				refreshProductCatalogForName(fullname);
			}
		}
		
		if (undoStep instanceof UndoUpdateStep) {
			if (values.containsKey(FULLNAME)) {
				String fullname = values.getAsString(FULLNAME);
				refreshProductCatalogForName(fullname);
			}
			
			for (ContentValues oldValues: undoStep.getSavedValues().values()) {
				if (oldValues.containsKey(FULLNAME)) {
					String fullname = oldValues.getAsString(FULLNAME);
					refreshProductCatalogForName(fullname);
				}
			}
			
			updateSearchableForProduct(undoStep, values, isUndoing);
		}
		
		if (undoStep instanceof UndoDeleteStep) {
			for (ContentValues deletedValues: undoStep.getSavedValues().values()) {
				if (deletedValues.containsKey(FULLNAME)) {
					String fullname = deletedValues.getAsString(FULLNAME);
					refreshProductCatalogForName(fullname);
				}
			}
		}
	}
	
	// Syncs the product catalog with the items, history and recipe records of this fullname
	public static void refreshProductCatalogForName(String fullname) {
		refreshProductCatalogForName(fullname, AUTOMATIC_SOURCE_ID);
	}
	
	/**
	 * An empty or null name does nothing. While undoing, only the full-text table is resynced.
	 * Otherwise the catalog may gain an automatic pick, have its searchable flag corrected, or
	 * lose its automatic picks. isDirty records whether products_ft must then be filled for new or
	 * changed products.
	 */
	public static void refreshProductCatalogForName(String fullname, long sourceId) {
		if (!TextUtils.isEmpty(fullname)) {
			boolean shouldDeleteAutoPicks = false;
			boolean isDirty = false;
			
			if (UndoManager.isUndoing()) {
				// While undoing, only resync the full-text index
				String sql = "DELETE FROM products_ft WHERE docid IN ( \r\n" +
						"	SELECT docid \r\n" +
						"	FROM products_ft FT LEFT JOIN \r\n" + 
						"		 " + TABLE_NAME + " P ON FT.docid = P._id \r\n" +
						"	WHERE P._id IS NULL ) ";
				getDB().execSQL(sql);
				
				sql = "INSERT INTO products_ft (docid, product_name, name, details) " +
						"SELECT _id, fullname, name, details FROM " + TABLE_NAME + " WHERE " + 
						"_id IN ( \r\n" +
						"	SELECT P._id \r\n" +
						"	FROM " + TABLE_NAME + " P LEFT JOIN \r\n" + 
						"		 products_ft FT ON P._id = FT.docid \r\n" +
						"	WHERE FT.docid IS NULL )";
				getDB().execSQL(sql);
			} else {
				MightyLog.d("propagate", "Enter refreshProductCatalogForName: fullname = " + fullname );
				// Insert Product (Automatic Picks)
				long productCountForName = getProductCountFor(fullname);
				MightyLog.d("propagate", "productCountForName = " + productCountForName);
				if (productCountForName == 0) {
					long newProductId = insertProductFor(new AbsItemModel(), fullname, sourceId);
					// insertProductFor returns 0 when the item model has no record with the name,
					// so history items are tried next; if both are empty the id stays 0 but
					// isDirty is still set.
					if (newProductId <= 0) {
						newProductId = insertProductFor(new HistoryItemModel(), fullname, sourceId);
						MightyLog.d("propagate", "Creating product from history");
					}
					MightyLog.d("propagate", "newProductId = " + newProductId);
					isDirty = true;
					ProductModel pm = new ProductModel();
					pm.notifyNestedDataChanges(pm.getUri());
				} else if (productCountForName > 1) {
					// More than one product with the same fullname,
					// so delete the Automatic Picks from the product catalog
					shouldDeleteAutoPicks = true;
				}
				
				// Delete Product if it doesn't have matching items or history items
				// Only do this for auto-generated products
				// Don't do this when the setting is Keep Automatic Picks
				boolean isDeleteAutoPicks = !SettingsWrapper.isKeepAutomaticPicks();
				
				if (isDeleteAutoPicks) {
					if (!shouldDeleteAutoPicks) {
						// Joins each product row of the name to its items and history rows,
						// keeping only linked rows or preset products. linked_count is the number
						// of joined rows. searchables adds 1 for any searchable preset product to
						// the number of searchable item and history rows. Example: an automatic
						// "Apples" product with is_searchable 0, one unsearchable item and one
						// searchable history row gives linked_count 1 and searchables 0 + 0 + 1 =
						// 1.
						String sql = 
								"SELECT COUNT(*) AS linked_count,\r\n" + 
								" MAX(CASE WHEN P.source_id = " + PRESET_SOURCE_ID + " AND P.is_searchable = 1 THEN 1 ELSE 0 END) \r\n" + 
								" + SUM(CASE WHEN I.is_searchable = 1 THEN 1 ELSE 0 END) \r\n" + 
								" + SUM(CASE WHEN H.is_searchable = 1 THEN 1 ELSE 0 END) AS searchables, \r\n" +
								" MAX(P.is_searchable) AS is_product_searchable," +
								"	MAX(P.source_id) AS source_id\r\n" + 
								"FROM " + ProductModel.TABLE_NAME + " P LEFT JOIN \r\n" +
								"	items I ON I.fullname = P.fullname LEFT JOIN \r\n" +
								"	history_items H ON H.fullname = P.fullname \r\n" +
								"WHERE P.fullname = ? \r\n" +
								"	AND (I.`_id` is not null OR H.`_id` IS NOT NULL OR P.source_id = " + PRESET_SOURCE_ID + ")";
						Cursor c = getDB().rawQuery(sql, new String[] { fullname });
						try {
							if (c.moveToFirst()) {
								long searchables = DataSet.getFieldLong(c, "searchables");
								long linked_count = DataSet.getFieldLong(c, "linked_count");
								boolean is_product_searchable = DataSet.getFieldLong(c, "is_product_searchable") > 0;
								boolean is_searchables = searchables > 0;
								// The flag is only corrected when something links to the product.
								// In the example, true differs from the product's 0, so
								// setSearchableFor("Apples", true) runs and isDirty is set.
								if (linked_count > 0 && is_product_searchable != is_searchables) {
									setSearchableFor(fullname, is_searchables);
									isDirty = true;
								}
								// Nothing links to the name: no item, no history row and no preset
								// product, so its automatic picks are removed.
								shouldDeleteAutoPicks = linked_count == 0; 
							} else {
								// Throw Away the Automatic Pick
								shouldDeleteAutoPicks = true;
							}
						} finally {
							c.close();
						}
					}
					
					if (shouldDeleteAutoPicks) {
						MightyLog.d("propagate", "Delete Automatic Picks");						
						deleteAutoPickProductsFor(fullname);
						isDirty = false; // Since deleting will clean-up the Full Text Search table, too
						ProductModel pm = new ProductModel();
						pm.notifyNestedDataChanges(pm.getUri());
					}
				}
				if (isDirty) {
					// rebuild full-text record for product
					String sql = "INSERT INTO products_ft (docid, product_name, name, details) " +
							"SELECT _id, fullname, name, details FROM " + TABLE_NAME + " WHERE " + 
							"_id IN ( \r\n" +
							"	SELECT P._id \r\n" +
							"	FROM " + TABLE_NAME + " P LEFT JOIN \r\n" + 
							"		 products_ft FT ON P._id = FT.docid " +
							"\r\n" +
							"	WHERE FT.docid IS NULL )";
					
					getDB().execSQL(sql);
					
				}
				MightyLog.d("propagate", "Exit refreshProductCatalogForName." );
			}
		}
	}
	
	private static void setSearchableFor(String fullname, boolean isSearchable) {
		// Goes through the model's update on the products table only, storing "1" or "0", whereas
		// setSearchableForName writes raw SQL to three tables.
		ContentValues values = new ContentValues();
		values.put(IS_SEARCHABLE, isSearchable ? "1" : "0");
		ProductModel pm = new ProductModel();
		pm.update(pm.getUri(), values, FULLNAME + " = ?", new String[] { fullname });
	}

	@Override
	public void onPopulateBindings(DataSetBinding binding) {
		// Replaces the parent's checked strikeout binding with the searchable strikeout and
		// declares the field dependencies IS_SEARCHABLE to CALC_IS_SEARCHABLE_RESID and NAME to
		// DEFAULT_NAME.
		super.onPopulateBindings(binding);
		binding.addBinding(NAME, R.id.EditName);
		binding.addBinding(AISLE_ID, R.id.LookupAisle);
		binding.addBinding(CALC_IS_SEARCHABLE_RESID, R.id.ImageButtonCheckbox);
		binding.removeBinding(CALC_STRIKEOUT_CHECKED);
		binding.addBinding(CALC_STRIKEOUT_SEARCHABLE, android.R.id.text1);
		addFieldDependency(IS_SEARCHABLE, CALC_IS_SEARCHABLE_RESID);
		addFieldDependency(NAME, DEFAULT_NAME);		
	}
	
	@Override
	public String onFormatValue(DataSet dataset, String field, String value) {
		String result = null;
		if (CALC_IS_SEARCHABLE_RESID.equalsIgnoreCase(field)) {
			result = UIHelperMG.getCheckResourceString(dataset.getFieldLong(IS_SEARCHABLE) == 1);
		} else if (CALC_STRIKEOUT_SEARCHABLE.equalsIgnoreCase(field)) {
			// Inverted on purpose: an unsearchable product gets strikeout "1".
			result = dataset.getFieldLong(IS_SEARCHABLE) == 1 ? "0" : "1";			
		} else if (CALC_VISIBILITY_DEFAULT_NAME.equalsIgnoreCase(field)) {
			String fullname = dataset.getField(FULLNAME);
			String defaultName = dataset.getField(DEFAULT_NAME);			
			// "1" only when a default name exists and differs from the fullname; fullname "Milk
			// 2%" with default name "Milk" gives "1", and an equal or empty default gives "0".
			result = TextUtils.isEmpty(defaultName) || TextUtils.equals(fullname, defaultName) ? "0" : "1";
		} else {
			result = super.onFormatValue(dataset, field, value);
		}
		return result;
	}
	
	@Override
	protected String formatShoppingListName() {
		// Shows the first list holding an item of this fullname plus a count of the others; lists
		// [3, 7, 9] give the name of list 3 followed by ", +2". With no list it falls back to the
		// name of list 1.
		List<Long> result = ListModel.getListsOfItemByFullname(getFullName(), false);
		String retVal = "";
		if (result.size() > 0) {
			long listId = result.get(0);
			retVal = ListModel.getListName(listId);
			int count = result.size();
			if (count > 1) {
				retVal += String.format(", +%d", count - 1);
			}
		} else {
			retVal = ListModel.getListName(1L);
		}
		
		return retVal;
	}

	@Override
	public long copyToShoppingList(long item_id, long shopping_list_id) {
		// Stays -1 only if copyItemToShoppingList returns it; the product dataset is closed even
		// when the copy throws.
		long result = -1;
		ProductModel pm = new ProductModel();
		DataSet dsItem = pm.open(item_id);
		try {
			Analytics.trackAction("UI Action", "Add item", "Pick list");
			ItemModel model = new ItemModel();
			result = model.copyItemToShoppingList(dsItem, shopping_list_id);
		} finally {
			dsItem.close();
		}
		return result;
	}
	
	/**
	 * Removes every item with the product's fullname from the given list, not only one item.
	 */
	public void removeFromShoppingList(long itemId, long listId) {
		ProductModel pm = new ProductModel();
		DataSet dsItem = pm.open(itemId);
		ItemModel model = new ItemModel();
		String fullname = dsItem.getField(FULLNAME);
		model.removeByFullname(fullname, listId);
		dsItem.close();
	}

	private static void deleteAutoPickProductsFor(String fullname) {
		// Products to delete are of source 4: Automatic
		ProductModel pm = new ProductModel();
		// The where clause limits deletion to automatic picks of this name; after it, products_ft
		// rows whose product is gone are deleted.
		String where = SOURCE_ID + " IN (" + ProductModel.AUTOMATIC_SOURCE_ID + ")" +
				" AND " + FULLNAME + " = ?";
		pm.delete(pm.getUri(), where, new String[] { fullname });

		getDB().execSQL("DELETE FROM products_ft WHERE docid IN ( \r\n" +
				"	SELECT docid \r\n" +
				"	FROM products_ft FT LEFT JOIN \r\n" + 
				"		 " + TABLE_NAME + " P ON FT.docid = P._id \r\n" +
				"	WHERE P._id IS NULL ) ");
		
	}

	/**
	 * Copies HISTORY_AND_LINK_COPY_FIELDS from the first record that openItemsByFullnameIdDesc
	 * returns, using list 1 and the given source. Returns the new product id, or 0 when no record
	 * has the name.
	 */
	private static long insertProductFor(AbsItemModel srcModel, String fullname, long sourceId) {
		long result = 0;
		DataSet dsItem = srcModel.openItemsByFullnameIdDesc(fullname);
		if (dsItem.moveToFirst()) {
			ProductModel pm = new ProductModel();
			pm.setField(LIST_ID, 1L);
			pm.setField(SOURCE_ID, sourceId);
			pm.copyFields(dsItem, ItemModel.HISTORY_AND_LINK_COPY_FIELDS);
			pm.commit();
			result = pm.getId();
			pm.close();
		}
		dsItem.close();
		return result;
	}

	@Override
	protected String getPriceCompareSelector() {
		// Appended to the price comparison selector, this always-false condition makes it match no
		// products.
		return "AND 0=1";
	}

	@Override
	protected void internalUpdateLinkedItems(String fullname,
			ContentValues linkedValues, long list_id) {
		
	}

	public static long getProductCountFor(String fullname) {
		String sql = "SELECT COUNT(*) AS count_products FROM products WHERE fullname = ?";
		// Falls back to 0 when the query yields no value.
		long count_products = DatabaseHelper.queryLong(sql, new String [] { fullname }, 0);
		return count_products;
	}

	/**
	 * Applies the same flag to items, history_items and products rows with this exact fullname.
	 */
	public static void setSearchableForName(String fullname, boolean enabled) {
		String value = enabled ? "1" : "0";
		getDB().execSQL("UPDATE items SET is_searchable = ? WHERE fullname = ? ", new String[] {value, fullname});
		getDB().execSQL("UPDATE history_items SET is_searchable = ? WHERE fullname = ? ", new String[] {value, fullname});
		getDB().execSQL("UPDATE products SET is_searchable = ? WHERE fullname = ? ", new String[] {value, fullname});
	}

	public static void refreshFullTextIndexForProduct(String fullname) {
		// Only deletes; the rows are re-added by onLazyStatUpdates or the insert passes in
		// refreshProductCatalogForName.
		getDB().execSQL("DELETE FROM products_ft WHERE product_name = ? ", new String[] {fullname});
	}

	public static boolean getIsSearchable(String fullname) {
		boolean result = false;
		if (fullname != null) {
			// True when no product with the name has is_searchable = 0, which includes the case
			// where no product has the name at all; a null name gives false.
			result = DatabaseHelper.queryRecordCount(ProductModel.TABLE_NAME, FULLNAME + " = ? AND " + IS_SEARCHABLE + " = ?", new String[] { fullname, "0" }) == 0;
		}
		
		return result;
	}

	public static void cleanUpFullTextIndex() {
		getDB().execSQL("DELETE FROM products_ft WHERE docid IN ( \r\n" +
				"	SELECT docid \r\n" +
				"	FROM `products_ft` FT LEFT JOIN \r\n" + 
				"		 `" + TABLE_NAME + "`P on FT.docid = P._id \r\n" +
				"	WHERE P._id IS NULL ) ");
	}

	public static void deleteProduct(long id) {
		ProductModel pm = new ProductModel();
		pm.delete(id);
		AisleModel am = new AisleModel();
		am.notifyDataChanges();		
	}
	
	public static void toggleProductVisibility(Long id) {
		ProductModel pm = new ProductModel();
		pm.open(id.longValue());
		long is_searchable = pm.getFieldLong(IS_SEARCHABLE);
		// Flips 1 to 0 and any other value to 1.
		pm.setField(IS_SEARCHABLE, is_searchable == 1 ? 0 : 1);
		AisleModel am = new AisleModel();
		am.notifyDataChanges();
		pm.close();
	}
	
	public static void deletePresetProducts() {
		UndoManager.startUndoBatch("Delete preset products");
		try {
			// Preset products that are still linked to items are converted
			// to automatic picks first, so they are kept by the delete
			convertPresetProductsToAutomaticPicks();
			deleteAllProductsFromSource(PRESET_SOURCE_ID);
		} finally {
			UndoManager.endUndoBatch();
		}
	}

	public static void deleteAllProductsFromSource(long sourceId) {
		deleteCheckedProducts(sourceId, false);
	}
	
	public static void deleteCheckedProducts(long sourceId) {
		deleteCheckedProducts(sourceId, true);
	}
	
	/**
	 * Builds the where clause from optional filters: source 1 with isChecked gives "1=1  AND
	 * source_id = 1  AND is_checked = 1", while ANY_SOURCE_ID without isChecked leaves "1=1 " and
	 * deletes every product.
	 */
	protected static void deleteCheckedProducts(long sourceId, boolean isChecked) {
		UndoManager.startUndoBatch("Delete checked products");
		try {
			String where = "1=1 ";
			where += sourceId != ANY_SOURCE_ID ? String.format(" AND source_id = %d ", sourceId) : "";
			where += isChecked ? " AND " + IS_CHECKED + " = 1" : "";
			ProductModel pm = new ProductModel();
			pm.delete(where, null);
			AisleModel am = new AisleModel();
			am.notifyDataChanges();	
		} finally {
			UndoManager.endUndoBatch();
		}
	}
	
	public static void moveCheckedToMyPicks(long sourceId) {
		UndoManager.startUndoBatch("Move checked products to My Picks");
		try {
			ContentValues values = new ContentValues();		
			values.put("source_id", MYPICKS_SOURCE_ID);
			ProductModel pm = new ProductModel();
			// ANY_SOURCE_ID moves checked products of every source.
			if (sourceId == ANY_SOURCE_ID)
				pm.update(values, "is_checked = 1", null);
			else
				pm.update(values, "source_id = ? AND is_checked = 1", new String[] { String.valueOf(sourceId) });
			AisleModel am = new AisleModel();
			am.notifyDataChanges();		
		} finally {
			UndoManager.endUndoBatch();
		}
	}

	public static void convertPresetProductsToAutomaticPicks() {
		UndoManager.startUndoBatch("Convert Products to Automatic Picks");
		try {
			// The literal 4 is AUTOMATIC_SOURCE_ID. Products from any source other than automatic
			// or my picks become automatic picks when their name appears in items, history_items
			// or recipe_items.
			String sql = "UPDATE products SET source_id = 4 WHERE source_id NOT IN (" +
					AUTOMATIC_SOURCE_ID + ", " + MYPICKS_SOURCE_ID + ") " +
					"  AND fullname IN ( \r\n" +
					"		SELECT fullname FROM `items` \r\n" +
					"		UNION \r\n" +
					"		SELECT fullname FROM `history_items` \r\n" +
					"		UNION \r\n" +
					"		SELECT fullname FROM `recipe_items`)";
			getDB().execSQL(sql);
		} finally {
			UndoManager.endUndoBatch();
		}
	}

	public static int insertExistingProducts(long sourceId) {
		// Insert all unique list, history and recipe items as products
		UndoManager.startUndoBatch("Insert existing products");
		int result = 0;
		try {
			// Collects distinct names from items on master, shopping or favorites lists, all
			// history items and all recipe items, excluding names already in products.
			String sql = "SELECT DISTINCT fullname FROM (\r\n" +
					"	SELECT I.fullname \r\n" + 
					"	FROM items I " +
								"\r\n		INNER JOIN lists L ON L._id = I.list_id \r\n" +
					"	WHERE L.listtype IN (?, ?, ?) \r\n" +
					"	UNION\r\n" +
					"	SELECT fullname FROM history_items\r\n" +
					"	UNION \r\n" +
					"	SELECT fullname FROM recipe_items \r\n" +
					")" + 
					"WHERE fullname NOT IN ( SELECT fullname FROM products )";
			Cursor ds = getDB().rawQuery(sql, new String[] { "master", "shopping", "favorites" });
			// The count is of names found, not of products created; refreshProductCatalogForName
			// copies only from item or history records, so a name found only in recipes gets no
			// product.
			result = ds.getCount();
			while (ds.moveToNext()) {
				String fullname = DataSet.getField(ds, "fullname");
				refreshProductCatalogForName(fullname, sourceId);
			}
			ds.close();
		} finally {
			UndoManager.endUndoBatch();
		}
		
		return result;
	}

	@Override
	public String sortOptionsValue() {
		// Sort options are stored in settings and parsed into a new reader on each sortOptions
		// call.
		return SettingsWrapper.getProductSortOptions();
	}
	
	@Override
	public void setSortOptionsValue(String value) {
		SettingsWrapper.saveProductSortOptions(value);
	}

	@Override
	public SortingOptionsDialog.SortOptionsReader sortOptions() {
		SortingOptionsDialog.SortOptionsReader result = new SortingOptionsDialog.SortOptionsReaderPickList();
		result.read(sortOptionsValue());
		return result;
	}

	public static void moveCheckedToAisle(long source_id, long aisle_id) {		
		UndoManager.startUndoBatch("Move checked items to aisle");
		try {
			ContentValues values = new ContentValues();		
			values.put(AISLE_ID, aisle_id);
			ProductModel pm = new ProductModel();
			// Filters by the exact source id given; ANY_SOURCE_ID gets no special handling here.
			pm.update(values, "source_id = ? AND is_checked = 1", new String[] { String.valueOf(source_id) });
			AisleModel am = new AisleModel();
			am.notifyDataChanges();		
		} finally {
			UndoManager.endUndoBatch();
		}
	}
	
	
	@Override
	public long getTotalCount() {
		// Scoped to the context list id, which openForEditing sets to the source id.
		return recordCount("source_id = ?", new String[] { String.valueOf(getContextListId()) });
	}

	@Override
	public long getCheckedCount() {
		return recordCount("source_id = ? AND is_checked = 1", new String[] { String.valueOf(getContextListId()) });
	}
	
	///////////////////////////////
	// Import CSV
	
	static boolean _overrideExistingAisle = false;
	
	public void importCSV(String cvsText, long aisleconfig_id, long sourceId, boolean overrideExistingAisle) {
		SimpleCSVParser parser = new SimpleCSVParser();
		parser.parse(cvsText);
		importCSV(parser, aisleconfig_id, sourceId, overrideExistingAisle);
	}

	/**
	 * Defaults to aisle configuration 1, the preset source and no aisle override.
	 */
	public void importCSV(int csvResourceId) {
		importCSV(csvResourceId, 1L, PRESET_SOURCE_ID, false);
	}
	
	public void importCSV(int csvResourceId, long aisleconfig_id, long sourceId, boolean overrideExistingAisle) {
		SimpleCSVParser parser = new SimpleCSVParser();
		parser.parse(DatabaseHelper.getContext().getResources(), csvResourceId);
		importCSV(parser, aisleconfig_id, sourceId, overrideExistingAisle);
	}
	
	public void importCSV(SimpleCSVParser parser, long aisleconfig_id, long sourceId, boolean overrideExistingAisle) {
		// Stored in a static field so ensureProductExists can read it; each import overwrites it.
		_overrideExistingAisle = overrideExistingAisle;
		
		// Commit in batches
		int itemCount = 0;
		// The undo batch is started only when MightyDB reports it is ready, and ended under the
		// same condition.
		boolean hasUndo = MightyDB.isReadyToGo();
		if (hasUndo)
			UndoManager.startUndoBatch("Import CSV");
		try {
			AisleModel am = new AisleModel();
			ProductModel pm = new ProductModel();
			int lineNum = -1;
			for (String[] line: parser.lines) {
				// lineNum counts every parsed line, skipped ones included, so only a header on the
				// first line is recognised.
				++lineNum;
				// Columns: 0 aisle, 1 name, 2 details, then 3 to 7 comments, quantity, units, unit
				// price and price; lines lacking a non-empty aisle or name are ignored.
				if (line.length >= 2 && !TextUtils.isEmpty(line[0]) && !TextUtils.isEmpty(line[1]) ) {
					String aisle = line[0].trim();
					String fullname = line[1].trim();
					String details = line.length >= 3 && !TextUtils.isEmpty(line[2]) ? line[2].trim() : null;
					
					if (lineNum == 0 && TextUtils.equals(aisle, "Aisle") && TextUtils.equals(fullname, "Name")) {
						// Skip header line
						continue;
					}
					
					long aisle_id = am.ensureAisleExists(aisleconfig_id, aisle, true);
					pm.ensureProductExists(sourceId, aisle_id, fullname, details, line);
					
					// Requires a transaction already open on getDB(). The counter is incremented
					// before the test, so the 101st product reaches 101, commits and reopens the
					// transaction, and the count restarts at 0.
					if (++itemCount > 100) {
						getDB().setTransactionSuccessful();
						getDB().endTransaction();
						getDB().beginTransaction();
						itemCount = 0;
					}
				}
			}
			notifyDataChanges(new AisleModel().getUri());
		} finally {
			if (hasUndo)
				UndoManager.endUndoBatch();
		}
	}
	
	private String getField(int index, String[] line) {
		// Returns null for a column beyond the line's end, so only missing columns are skipped; an
		// empty column is still an empty string and gets written.
		return (index >= 0 && index < line.length) ? line[index] : null;
	}
	
	/**
	 * Looks up an existing product by the fullname built from name and details, whatever its
	 * source. A new product gets the source, aisle and any present columns. An existing one is
	 * updated with the same values unless it is a my-picks product and no override was requested;
	 * in that case only its id is returned.
	 */
	private long ensureProductExists(long sourceId, long aisle_id, String name, String details, String[] line) {
		long result = 0;
		String fullname = concatFullname(name, details);

		// Get remaining fields
		String comments = getField(3, line);
		String quantity = getField(4, line);
		String units = getField(5, line);
		String unit_price = getField(6, line);
		String price = getField(7, line);
		
		ProductModel product = new ProductModel();
		product.open(FULLNAME + " = ?", new String[] { fullname });
		try {
			if (product.isValidRecord()) {
				result = product.getId();
			}
			ProductModel pm = new ProductModel();
			try {
				if (result <= 0) {
					pm.setField(FULLNAME, fullname);
					pm.setField(SOURCE_ID, sourceId);
					pm.setField(AISLE_ID, aisle_id);
					if (comments != null)
						pm.setField(COMMENTS, comments);
					if (quantity != null)
						pm.setField(QUANTITY, quantity);
					if (units != null)
						pm.setField(UNITS, units);
					if (unit_price != null)
						pm.setField(UNIT_PRICE, unit_price);
					if (price != null)
						pm.setField(PRICE, price);					
					pm.commit();
					result = pm.getId();
				} else {
					// Don't update existing MyPicks source_id if we didn't
					// explicitly set to override aisle
					long existingSourceId = product.getFieldLong(SOURCE_ID);
					if (_overrideExistingAisle || existingSourceId != MYPICKS_SOURCE_ID) {
						ContentValues values = new ContentValues(); 
						values.put(SOURCE_ID, sourceId);
						values.put(AISLE_ID, aisle_id);
						if (comments != null)
							values.put(COMMENTS, comments);
						if (quantity != null)
							values.put(QUANTITY, quantity);
						if (units != null)
							values.put(UNITS, units);
						if (unit_price != null)
							values.put(UNIT_PRICE, unit_price);
						if (price != null)
							values.put(PRICE, price);					
						// pm holds no record here, so the update targets the existing product
						// through its id in the URI.
						pm.update(getUri(result), values, null, null);
					}
				}
			} finally {
				pm.close();
			}
		} finally {
			product.close();
		}
		return result;
	}
	
}
