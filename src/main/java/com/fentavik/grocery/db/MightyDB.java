/*
 * Seeds and repairs the app's SQLite data. A flag in the options table decides whether the product
 * catalog must be rebuilt. When it does, doInitialization imports units and products from raw
 * resources chosen by the device language, and populateCatalog clears the flag only as its last
 * step, so an import that throws leaves the flag set and the rebuild runs again. sanityChecks
 * recreates missing system rows, and onUpgrade runs data and settings steps gated by version.
 */
package com.fentavik.grocery.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.fentavik.grocery.GroceryProvider;
import com.fentavik.grocery.R;
import com.fentavik.grocery.models.AisleModel;
import com.fentavik.grocery.models.DatabaseGuest;
import com.fentavik.grocery.models.ItemModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.OptionsModel;
import com.fentavik.grocery.models.PantryListModel;
import com.fentavik.grocery.models.ProductModel;
import com.fentavik.grocery.models.ReceiptModel;
import com.fentavik.grocery.models.TodoListModel;
import com.fentavik.grocery.models.UndoManager;
import com.fentavik.grocery.models.UnitsModel;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MightyDB extends DatabaseGuest {

	/**
	 * Tasks waiting for the application to exist; runUpgradeRunnablesAfterApplicationCreated posts
	 * them and then empties the list.
	 */
	protected static List<Runnable> _upgradeRunnables = new ArrayList<Runnable>();
	
	/**
	 * Returns false both when the catalog is still flagged and when the check throws.
	 */
	public static boolean isReadyToGo() {
		boolean result = false;
		try {
			result = !isPendingInitialization();
		}
		catch(Exception e) {
		}
		return result;
	}

    public static boolean isPendingInitialization() {
        return isCatalogInvalidated();
    }
    
    /**
     * MAX over all options rows means any single row holding 1 marks the catalog invalidated. A
     * failing query is logged and leaves the result true, so an unreadable options table is
     * treated as needing a rebuild.
     */
    public static boolean isCatalogInvalidated() {
        boolean result = true;
        try {
        	long longResult = DatabaseHelper.queryLong("SELECT MAX(is_catalog_invalidated) FROM options", null, 1L);
        	result = (longResult == 1);
        }
        catch(Exception e) {
			MightyLog.i("ERROR: IsCatalogInvalidated: " + e.getStackTrace());
        }
        return result;
    }
    
    /**
     * The catalog import and the recognition reset run only while the flag is set. The default
     * list is added whenever no shopping list exists, whatever the flag says.
     */
    public static void doInitialization() {
        if(isCatalogInvalidated()) {
            populateCatalog();
            SettingsWrapper.resetRecognitionSettings();
        }
        if(!ListModel.hasAnyShoppingList()) {
        	populateListsByLocaleCountry();
        }
    }

    /**
     * Creates one list titled with the localized groceries string and an order_idx of -1024, then
     * commits it.
     */
    protected static void populateListsByLocaleCountry() {
    	ListModel list = new ListModel();
    	list.setName(Rx.string(R.string.title_groceries));
    	list.setField("order_idx", -1024L);
    	list.commit();
    }

    protected static void populateListsByLocaleCountryOld() {

    	final String _us[] = new String[] { "Whole Foods", "Walmart", "Costco", "Kroger", "Safeway", "Target" };
    	final String _canada[] = new String[] { "Whole Foods", "Walmart", "Loblaws", "Sobeys", "Metro" };
    	final String _uk[] = new String[] { "Tesco", "Asda", "Sainsbury\'s", "Morrisons" };
    	final String _australia[] = new String[] { "Woolworths", "Coles" };
    	final String _brasil[] = new String[] { "Carrefour", "Pão de Açucar", "WalMart", "Makro" };
    	final String _france[] = new String[] { "Carrefour", "Auchan", "Leclerc", "Intermarché" };
    	final String _germany[] = new String[] { "Metro", "Schwarz", "Rewe", "Aldi" };
    	final String _italy[] = new String[] { "Coop", "Conad", "Eurospin", "Penny Market", "Esselunga", "Lidl", "Dico" };
    	final String _polish[] = new String[] { "Tesco", "Real", "Biedronka", "Carrefour", "Żabka" };
    	final String _russian[] = new String[] { "Хозтовары" };
    	final String _sweden[] = new String[] { "LIDL", "Willys", "ICA", "KF", "Hemköp" };
    	final String _finland[] = new String[] { "S-Market", "K-Kauppa", "Valintatalo", "Siwa", "Lidl" };
    	final String _spain[] = new String[] { "Carrefour", "Mercadona", "Día", "Hipercor", "Eroski" };

    	final String _general[] = new String[] { "Favorite store" };
    	
    	HashMap<String, String[]> listMapping = new HashMap<String, String[]>();
    	listMapping.put("USA", _us);
    	listMapping.put("CAN", _canada);
    	listMapping.put("GBR", _uk);
    	listMapping.put("AUS", _australia);
    	listMapping.put("BRA", _brasil);
    	listMapping.put("FRA", _france);
    	listMapping.put("ITA", _italy);
    	listMapping.put("DEU", _germany);
    	listMapping.put("RUS", _russian);
    	listMapping.put("SWE", _sweden);
    	listMapping.put("FIN", _finland);
    	listMapping.put("ESP", _spain);
    	listMapping.put("POL", _polish);
    	
    	String[] curListArray;
    	
    	Locale locale = Locale.getDefault();
    	String countryCode = locale.getISO3Country();
    	boolean isSupportedCountry = listMapping.containsKey(countryCode);
    	if(isSupportedCountry)
    		curListArray = listMapping.get(countryCode);
    	else
    		curListArray = _general;

		List<String> storeLists = Arrays.asList(curListArray);
		ArrayList<String> storeListsResult = new ArrayList<String>(storeLists);
		storeListsResult.add(0, getString(R.string.title_groceries));
    	
    	populateLists(storeListsResult);
    }
    
    /**
     * Inserts one row per name through a single reused model; names are not checked for
     * duplicates.
     */
    protected static void populateLists(List<String> lists) {
    	ListModel model = new ListModel();
    	for(String s : lists) {
    		ContentValues v = new ContentValues();
    		v.put("name", s);
    		model.insert(v);
    	}
    }
	
	/**
	 * Every product row is deleted before the import, whatever its source_id. After the import all
	 * products are moved to list 1 and marked linked, the aisles of list 1 are sorted by name, and
	 * the invalidation flag is cleared last.
	 */
	public static void populateCatalog() {
		SQLiteDatabase db = DatabaseHelper.getDB();
		db.execSQL("DELETE FROM products");
		
		insertUnits();
		insertProducts();
		
		db.execSQL("UPDATE products SET list_id = 1, \tis_linked = 1");

		AisleModel.sortByName(1L);
		insertDefaultFavorites();
		setCatalogInvalidated(db, false);
	}
	
	/**
	 * Picks a units resource by the default locale's three-letter ISO 639-2 language code and
	 * falls back to units_eng. For example, "spa" selects units_esp. "tur" has a product catalog
	 * in insertProducts but no units entry here, so it gets the English units.
	 */
	public static int getUnitsResId() {
		int unitsResId = R.raw.units_eng;
		
		HashMap<String, Integer> unitsLanguages = new HashMap<String, Integer>();
		unitsLanguages.put("deu", R.raw.units_deu);
		unitsLanguages.put("fra", R.raw.units_fra);
		unitsLanguages.put("ita", R.raw.units_ita);
		unitsLanguages.put("pol", R.raw.units_pol);
		unitsLanguages.put("por", R.raw.units_por);
		unitsLanguages.put("rus", R.raw.units_rus);
		unitsLanguages.put("swe", R.raw.units_swe);
		unitsLanguages.put("fin", R.raw.units_fin);
		unitsLanguages.put("spa", R.raw.units_esp);

		Locale locale = Locale.getDefault();
		String language = locale.getISO3Language();
		if(unitsLanguages.containsKey(language))
			unitsResId = unitsLanguages.get(language);
		return unitsResId;
	}
	
	static void insertUnits() {
		int unitsResId = getUnitsResId();
		// The undo batch is closed in finally even when the import throws. clearUndo comes after
		// it and runs only on success, so a finished import leaves nothing to undo.
		UndoManager.startUndoBatch("Import Units");
		try {
			UnitsModel model = new UnitsModel();
			model.importUnits(unitsResId, false);
		}
		finally {
			UndoManager.endUndoBatch();
		}
		UndoManager.clearUndo();
	}
	
    public static void setCatalogInvalidated(SQLiteDatabase db, boolean isInvalidated) {
        // There is no WHERE clause, so every options row gets the same flag, which is what the MAX
        // read in isCatalogInvalidated expects.
        db.execSQL("UPDATE options SET is_catalog_invalidated = ?", new String[]{ isInvalidated ? "1" : "0" });
    }

	/**
	 * Chooses the catalog resource the same way getUnitsResId does, with Turkish added and
	 * product_catalog as the fallback.
	 */
	static void insertProducts() {
		int productsResId = R.raw.product_catalog;

		HashMap<String, Integer> productsLanguages = new HashMap<String, Integer>();
		productsLanguages.put("deu", R.raw.product_catalog_deu);
		productsLanguages.put("fra", R.raw.product_catalog_fra);
		productsLanguages.put("ita", R.raw.product_catalog_ita);
		productsLanguages.put("pol", R.raw.product_catalog_pol);
		productsLanguages.put("por", R.raw.product_catalog_por);
		productsLanguages.put("rus", R.raw.product_catalog_rus);
		productsLanguages.put("swe", R.raw.product_catalog_swe);
		productsLanguages.put("fin", R.raw.product_catalog_fin);
		productsLanguages.put("tur", R.raw.product_catalog_tur);
		productsLanguages.put("spa", R.raw.product_catalog_esp);

		Locale locale = Locale.getDefault();
		String language = locale.getISO3Language();
		if(productsLanguages.containsKey(language))
			productsResId = productsLanguages.get(language);

		UndoManager.startUndoBatch("Import products");
		try {
			ProductModel model = new ProductModel();
			model.importCSV(productsResId);

			String value;
			AisleModel aisleModel = new AisleModel();
			// After the CSV import, the system aisle and the system unit are renamed to localized
			// strings within the same undo batch, which overwrites whatever names the import gave
			// those rows.
			value = getString(R.string.title_other_aisle);
			aisleModel.update("name", value, "is_system = 1", null);
			
			UnitsModel unitsModel = new UnitsModel();
			value = getString(R.string.title_each_short);
			unitsModel.update("name", value, "is_system = 1", null);
			
			value = getString(R.string.title_each);
			unitsModel.update("fullname", value, "is_system = 1", null);
		}
		finally {
			UndoManager.endUndoBatch();
		}
		UndoManager.clearUndo();
	}
	
	public static void insertDefaultFavorites() {
	}
	
	/**
	 * Rebuilds the derived products. Rows with source_id 2, 3 or 4 and their full-text entries are
	 * removed. Products are then regenerated from items (source 4) and history_items (source 3)
	 * for each fullname that has no product yet, and the regenerated rows are indexed. GROUP BY
	 * merges duplicate names into one product, taking the largest aisle_id and is_searchable.
	 */
	public static void internalHardcoreRefreshFullTextIndex() {
		SQLiteDatabase db = DatabaseHelper.getDB();
		
		db.beginTransaction();
		// This must run before the products delete, because its subquery finds the full-text rows
		// through the product ids.
		db.execSQL("DELETE FROM products_ft WHERE docid IN ( \tSELECT _id FROM products \tWHERE source_id IN (2,3,4) )");
		db.execSQL(String.format("DELETE FROM products WHERE source_id IN (2, 3, 4) %s ", ""));

		// Copy items from shopping lists and history that are missing from products
		db.execSQL(String.format("INSERT INTO products(name, details, fullname, aisle_id, source_id, is_searchable, is_linked) " +
								 "SELECT I.name, I.details, I.fullname, MAX(I.aisle_id) AS aisle_id, " + 
								 "\t4 AS source_id, MAX(I.is_searchable), 1 FROM items I LEFT JOIN " +
								 "\tproducts P ON P.fullname = I.fullname WHERE P._id IS NULL %s GROUP BY I.name, I.details, I.fullname", 
								 ""));
		// This runs after the items copy, so a fullname found in both tables already has a product
		// and stays at source 4.
		db.execSQL(String.format("INSERT INTO products(name, details, fullname, aisle_id, source_id, is_searchable, is_linked) " +
								 "SELECT I.name, I.details, I.fullname, MAX(I.aisle_id) AS aisle_id, " + 
								 "\t3 AS source_id, MAX(I.is_searchable), 1 FROM history_items I LEFT JOIN " +
								 "\tproducts P ON P.fullname = I.fullname WHERE P._id IS NULL %s GROUP BY I.name, I.details, I.fullname", 
								 ""));
		
		db.execSQL("INSERT INTO products_ft (docid, product_name, name, details) " +
				"SELECT _id, fullname, name, details FROM products WHERE source_id IN (2,3,4) ");

		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Posting hands each task to the app handler, so the tasks run after this call returns. The
	 * list is cleared right away.
	 */
	public static void runUpgradeRunnablesAfterApplicationCreated() {
		for(Runnable r : _upgradeRunnables) {
			ThisApp.handler().post(r);
		}
		_upgradeRunnables.clear();
	}
	
	/**
	 * Pushes current values from linked shopping items onto the linked products that have the same
	 * fullname, inside one transaction. Only non-empty fields from
	 * ItemModel.HISTORY_AND_LINK_COPY_FIELDS are copied, so blank item fields never overwrite
	 * product data. Items with no such fields or an empty fullname are skipped, and a failed
	 * update is printed while the loop moves on.
	 */
	public static void populatePickListFromShoppingList(SQLiteDatabase db) {
		db.beginTransaction();
		Cursor items = db.rawQuery("SELECT * FROM items WHERE is_linked = 1", null);
		while(items.moveToNext()) {
			String fullname = DataSet.getField(items, "fullname");
			
			ContentValues values = new ContentValues();
			for(String columnName : ItemModel.HISTORY_AND_LINK_COPY_FIELDS) {
				String fieldValue = DataSet.getField(items, columnName);
				if(!TextUtils.isEmpty(fieldValue)) {
					values.put(columnName, fieldValue);
				}
			}

			if(values.size() > 0 && fullname != null && !TextUtils.isEmpty(fullname)) {
				try {
					ProductModel model = new ProductModel();
					String tableName = model.getTableName();
					db.update(tableName, values, "fullname = ? AND is_linked = 1", new String[] { fullname });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		items.close();
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Wipes the full-text table and reindexes every product, using its _id as the docid. It opens
	 * no transaction of its own.
	 */
	public static void recreateFullTextIndex(SQLiteDatabase db) {
		db.execSQL("DELETE FROM products_ft");
		db.execSQL("INSERT INTO products_ft (docid, product_name, name, details) " + 
				"SELECT _id, fullname, name, details FROM products");
	}
	
	/**
	 * Renames the lists with _id 1, 2 and 3, and the three receipts whose ids are stored in
	 * options, to the current locale's strings, all in one undo batch.
	 */
	public static void ensureLocaleSpecificDatabaseRecords() {
		UndoManager.startUndoBatch("Ensure locale-specific records");
		try {
			ListModel listModel = new ListModel();
			listModel.update("name", getString(R.string.title_any_list), "_id = 1", null);
			listModel.update("name", getString(R.string.title_favorites), "_id = 2", null);
			listModel.update("name", getString(R.string.title_history), "_id = 3", null);
			
			ReceiptModel freshReceiptModel = new ReceiptModel();
			freshReceiptModel.update("name", getString(R.string.title_recent_items), "_id IN (SELECT history_recent_id FROM options)", null);
			freshReceiptModel.update("name", getString(R.string.title_top_items), "_id IN (SELECT history_top_id FROM options)", null);
			freshReceiptModel.update("name", getString(R.string.title_all_history), "_id IN (SELECT history_all_id FROM options)", null);
		}
		finally {
			UndoManager.endUndoBatch();
		}
	}
	
	/**
	 * Recognition settings are reset only when voiceCurrency is empty or missing, so stored values
	 * survive.
	 */
	public static void ensureSpeechRecognitionSettings() {
		String speechCurrency = SettingsWrapper.getSettingString("voiceCurrency", "");
		if(TextUtils.isEmpty(speechCurrency)) {
			SettingsWrapper.resetRecognitionSettings();
		}
	}
	
    public static void sanityChecks(SQLiteDatabase db) {
		// check for broken Options
		int optionsCount = new OptionsModel().recordCount(null, null);
		if(optionsCount <= 0) {
			// The NOT EXISTS clause repeats the count check in SQL, so this insert adds at most
			// one row.
			db.execSQL("insert into options(currentlist_id, favorites_id, history_id) "
					+ "SELECT 4, 2, 3 FROM dual WHERE NOT EXISTS(SELECT * FROM options)");
		}

		// check for broken system aisle
		int aisleCount = new AisleModel().recordCount("_id = ?", new String[] { String.valueOf(1L) });
		if(aisleCount <= 0) {
			db.execSQL("INSERT INTO aisles (_id, name, default_name, is_system, list_id, uid) " + 
						"SELECT 1, 'Other', 'Other', 1, 1, '77485bfc-0ee3-11e0-bfcf-b264de2e49e6' " +
						"FROM dual WHERE NOT EXISTS(SELECT * FROM aisles WHERE _id = 1)");
		}
		
		UnitsModel unitsModel = new UnitsModel();
		unitsModel.sanityCheck();
		
		// This runs every time: each product whose fullname appears among the list 1 items gets
		// source_id 5, whatever its previous source.
		String sql = "UPDATE products SET source_id = 5 WHERE fullname IN ( " +
					 	"\tSELECT fullname FROM items " +
					 	"\tWHERE list_id = 1 )";
		db.execSQL(sql);

		if(!ListModel.hasAnyShoppingList()) {
			populateListsByLocaleCountry();
		}
		
		if(PantryListModel.systemPantryListId() <= 0) {
			PantryListModel pantryList = new PantryListModel();
			try {
				pantryList.setName(Rx.string(R.string.title_my_pantry));
				pantryList.setField("is_system", 1L);
				pantryList.commit();
			}
			finally {
				pantryList.close();
			}
		}
		
		if(TodoListModel.systemTodoListId() <= 0) {
			TodoListModel todoList = new TodoListModel();
			try {
				todoList.setName(Rx.string(R.string.title_my_todo));
				todoList.setField("is_system", 1L);
				todoList.commit();
			}
			finally {
				todoList.close();
			}
		}

		ItemModel itemModel = new ItemModel();
		itemModel.open(-1L);
		try {
			String[] columns = itemModel.columns();
			// The presence of the target_qty column is the test for whether R.raw.updates must be
			// run from 150.
			if(!Arrays.asList(columns).contains("target_qty")) {
				MightyLog.i("Ensuring database upgrade 150+");
				DatabaseHelper.executeFile(db, R.raw.updates, true, 150);
			}
		}
		finally {
			itemModel.close();
		}
	}
	
	/**
	 * Each block runs when the range from oldVersion to newVersion crosses its boundary, and
	 * blocks run in order. For example, 95 to 120 copies item values to products and then rebuilds
	 * the full-text index, while 97 to 120 runs only the rebuild because 97 is above 96.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// populate pick list from shopping list after upgrade
		if(oldVersion <= 96 && newVersion >= 97) {
			populatePickListFromShoppingList(db);
		}
		
		if(oldVersion <= 119 && newVersion >= 120) {
			recreateFullTextIndex(db);
		}

		if(oldVersion <= 139 && newVersion >= 140) {
			if(GroceryProvider.isLiteVersion()) {
				SettingsWrapper.setAskedIfWantAdsForPremiumFeatures(false);
			}
		}
		
		if(oldVersion <= 146 && newVersion >= 147) {
			// Automatic picks and sort-by-name are forced. cartSeparator and aisleGrouping are set
			// only when absent, so any value already stored is kept.
			SettingsWrapper.setKeepAutomaticPicks(false);
			
			if(!SettingsWrapper.containsSetting("cartSeparator")) {
				SettingsWrapper.setCartSeparator(false);
			}
			
			if(!SettingsWrapper.containsSetting("aisleGrouping")) {
				SettingsWrapper.setAisleGrouping(true);
			}

			SettingsWrapper.setSortByName(true);
		}
		
		if(oldVersion <= 147 && newVersion >= 148) {
			SettingsWrapper.setLastVersionCode(77);
		}
		
		// ensure correct default list type after upgrade
		if(GenericUtils.getManifestVersionCode() < 88) {
			// This is gated on the app's manifest version code rather than the database versions,
			// so it applies on any upgrade while that code is below 88.
			SettingsWrapper.setDefaultListType("shopping");
		}
	}
}
