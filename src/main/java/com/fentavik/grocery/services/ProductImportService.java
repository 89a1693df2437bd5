/*
 * Loads a product catalog in CSV form into aisles and products within one bulk transaction.
 * importProducts picks a raw catalog by the device's ISO 639-2 language code, imports it, then
 * gives system aisles and units localized names. The four-argument importCSV stores the parser and
 * parameters in fields, and the no-argument importCSV runs four steps in order, each reading
 * fields the previous one filled: extract rows, find or create aisles, build products from a
 * template, then save or merge them by fullname.
 */
package com.fentavik.grocery.services;

import android.text.TextUtils;

import com.taltalio.lib.SimpleCSVParser;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.AisleEntity;
import com.fentavik.grocery.entities.ProductEntity;
import com.fentavik.grocery.entities.UnitEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.Timing;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ProductImportService extends MightyORMService implements
		ModelFields.AisleModelFields, ModelFields.ProductModelConsts, ModelFields.ProductModelFields {

	final int COMMIT_THRESHOLD = 100;
	/**
	 * Elapsed time in milliseconds since saving began that must pass before saveProductRecords
	 * flushes.
	 */
	final int COMMIT_THRESHOLD_MS = 2000;
	SimpleCSVParser parser;
	/**
	 * Distinct aisle names from the kept rows, filled by extractCSVRecords and read by
	 * saveAisleRecords.
	 */
	Set<String> aisleNames;
	long aisleconfigId;
	/**
	 * Untyped value holders, one per kept row, carrying a temporary aisle_name until
	 * prepareProductRecords swaps it for aisle_id.
	 */
	EntityList<Entity> productRecords;
	long sourceId;
	/**
	 * When false, stored products whose source id is 5 are left unchanged; when true, they are
	 * overwritten too.
	 */
	boolean overrideExistingAisle;
	/**
	 * Maps each CSV aisle name to the aisle its products point to, which may be the parent of the
	 * matched aisle.
	 */
	Map<String, AisleEntity> aisleEntities;
	EntityList<ProductEntity> products;

	public ProductImportService(RenvaTro db) {
		super(db);
	}

	public void importProducts() {
		// Used when the device language has no entry below; e.g. a Spanish locale gives "spa",
		// which maps to the esp catalog.
		int catalogId = R.raw.product_catalog;
		Map<String, Integer> mappings = new HashMap<String, Integer>();
		mappings.put("deu", R.raw.product_catalog_deu);
		mappings.put("fra", R.raw.product_catalog_fra);
		mappings.put("ita", R.raw.product_catalog_ita);
		mappings.put("pol", R.raw.product_catalog_pol);
		mappings.put("por", R.raw.product_catalog_por);
		mappings.put("rus", R.raw.product_catalog_rus);
		mappings.put("swe", R.raw.product_catalog_swe);
		mappings.put("fin", R.raw.product_catalog_fin);
		mappings.put("tur", R.raw.product_catalog_tur);
		mappings.put("spa", R.raw.product_catalog_esp);
		Locale locale = Locale.getDefault();
		String language = locale.getISO3Language();
		if (mappings.containsKey(language))
			catalogId = mappings.get(language);
		String csv = Rx.raw(catalogId);
		orm().productImportService().importCSV(csv);
		
		// Each system aisle gets the localized title for the other-aisle entry, and each system
		// unit below gets the localized each names.
		EntityList<AisleEntity> otherAisle = (EntityList) orm().select(AisleEntity.class)
			.where("is_system = 1").get();
		for (AisleEntity e : otherAisle) {
			e.setField("name", Rx.string(R.string.title_other_aisle));
		}
		
		EntityList<UnitEntity> eaUnits = (EntityList) orm().select(UnitEntity.class)
			.where("is_system = 1").get();
		for (UnitEntity e : eaUnits) {
			e.setField("name", Rx.string(R.string.title_each_short));
			e.setField("fullname", Rx.string(R.string.title_each));
		}
	}

	/**
	 * Imports CSV text into any list, with source id 1, keeping existing aisles of user products.
	 */
	public Promise<Boolean> importCSV(String csvText) {
		return importCSV(csvText, orm().anyListId(), 1, false);
	}

	/**
	 * Parses the CSV text and imports aisles and products into the given aisle configuration.
	 */
	public Promise<Boolean> importCSV(String importText, long aisleconfigId, long sourceId, boolean overrideExistingAisle) {		
		// A fresh parser per call; extractCSVRecords reads its lines later inside the transaction.
		parser = new SimpleCSVParser();
		parser.parse(importText);
		this.aisleconfigId = aisleconfigId;
		this.sourceId = sourceId;
		this.overrideExistingAisle = overrideExistingAisle;
		return importCSV();
	}

	/**
	 * Runs the import as one bulk transaction, flushing changes from time to time.
	 */
	public Promise<Boolean> importCSV() {
		return orm().inTransaction(new MightyORM.MightyTransactionRunnable<Boolean>("Import products CSV"){
			@Override
			public void run() 
			{
				// Bulk mode covers every save and the notifications below, and is cleared only
				// after them.
				transaction().setIsBulkChange(true);
				
				Timing t = new Timing();
				MightyLog.i("Import CSV products...");
				// The order matters: aisles need aisleNames, products need aisleEntities, and
				// saving needs products.
				extractCSVRecords();
				t.checkpoint();
				saveAisleRecords();
				t.checkpoint();
				prepareProductRecords();
				t.checkpoint();
				saveProductRecords();
				t.checkpoint();
				
				// notify listeners about changed aisles and products
				orm().notifyDataChange(AisleEntity.class);
				orm().notifyDataChange(ProductEntity.class);
				
				transaction().setIsBulkChange(false);
				
				MightyLog.i("Finished import CSV products in " + t + ", count: "
						+ products.size() + ", total: "
						+ ProductImportService.this.orm().countOf(ProductEntity.class));
			}
		});
	}

	/**
	 * Reads columns as 0 aisle, 1 name, 2 details, 3 comment, 4 quantity, 5 units, 6 unit price
	 * and 7 total price. Optional columns beyond the row's end come back null and are not set.
	 */
	private void extractCSVRecords() {
		aisleNames = new HashSet<String>();
		productRecords = new EntityList<Entity>();
		// Starts at -1 so the first line counts as 0; skipped short lines still count, so only the
		// very first parsed line can be taken as a header.
		int lineCount = -1;
		for (String[] line : parser.lines) {
			lineCount++;
			// skip short rows: aisle and product are only required columns
			if ((line.length < 2) || TextUtils.isEmpty(line[0]) || TextUtils.isEmpty(line[1]))
				continue;

			String aisleName, productName, details = null, fullname, comment, quantity, units, unit_price, total_price;
			aisleName = line[0].trim();
			productName = line[1].trim();
			if (line.length >= 3 && !TextUtils.isEmpty(line[2]))
				details = line[2].trim();
			fullname = AbsItemEntity.ItemEntityService.concatFullname(productName, details);
			comment = getField(3, line);
			quantity = getField(4, line);
			units = getField(5, line);
			unit_price = getField(6, line);
			total_price = getField(7, line);
			// skipping first row if it contains labels ("Aisle" and "Name" columns).
			if (lineCount == 0 && TextUtils.equals(aisleName, "Aisle") && TextUtils.equals(productName, "Name")
					// skip empty rows or rows with missing name
					|| TextUtils.isEmpty(fullname) || TextUtils.isEmpty(productName))							
				continue;
			aisleNames.add(aisleName);
			// Only a bag of values; its values are copied into a ProductEntity later and this
			// entity itself is not saved.
			Entity entity = orm().newEntity(Entity.class);
			entity.field("aisle_name").set(aisleName);
			entity.field("name").set(productName);
			entity.field("details").set(details);
			entity.field("fullname").set(fullname);
			// Optional fields stay unset when the column is missing, so they are absent from the
			// product's changes and do not overwrite template or stored values.
			if (comment != null) entity.field("comments").set(comment);
			if (quantity != null) entity.field("quantity").set(quantity);
			if (units != null) entity.field("units").set(units);
			if (unit_price != null) entity.field("unit_price").set(unit_price);
			if (total_price != null) entity.field("price").set(total_price);							
			productRecords.add(entity);
		}
	}

	private void saveAisleRecords() {
		aisleEntities = new HashMap<String, AisleEntity>();
		for (String aisleName : aisleNames) {
			AisleEntity aisle = ensureAisleExists(aisleName);
			aisleEntities.put(aisleName, aisle);
			// Only under tests does a missing aisle stop the import.
			if (TestHelper.isInTests() && aisle == null)
				throw new RuntimeException("Aisle should be created: " + aisleName);
		}
		
	}

	/**
	 * Matches by name within the current aisle configuration, creating a new aisle with that name
	 * and list id when none exists. An existing aisle with a parent_id resolves to its parent when
	 * that parent row is found. E.g. an existing aisle "Dairy" under parent "Fridge" makes
	 * products go to "Fridge".
	 */
	private AisleEntity ensureAisleExists(final String aisleName) {
		// query db for matching aisle
		AisleEntity result;
		AisleEntity existing = (AisleEntity) orm().selectOne(
				AisleEntity.class,
				"list_id = ? AND name = ?", new String[] {
						String.valueOf(this.aisleconfigId),
						aisleName}).get();
		if (existing == null) { 
			// create a new aisle
			return (AisleEntity) orm().newEntity(AisleEntity.class, new RenvaTro.EntityCreator<AisleEntity>(){
				@Override
				public void populate(AisleEntity newRecord) 
				{
					newRecord.setName(aisleName);
					newRecord.setField("list_id", Long.valueOf(aisleconfigId));
				}
			}).get();
		} else {
			result = existing; 
			if (!existing.isFieldNull("parent_id")) {
				AisleEntity parent = (AisleEntity) orm().selectOne(AisleEntity.class,
						Long.valueOf(existing.getFieldLong("parent_id"))).get();
				if (parent != null)
					result = parent;
			}
			return result;
		}
	}

	private void prepareProductRecords() {
		// A template product is created through the ORM and then deleted. Its stored values,
		// without _id and uid, are copied into an unsaved entity, and every product starts from
		// those values.
		ProductEntity templateProduct = (ProductEntity) orm().newEntity(ProductEntity.class, new RenvaTro.EntityCreator<ProductEntity>(){
			@Override
			public void populate(ProductEntity newRecord) 
			{
				newRecord.name().set("Template");
				newRecord.setField("source_id", Long.valueOf(sourceId));
			}
		}).get();
		
		// No cemetery record is kept for this throwaway row.
		templateProduct.setIsCreateCemeteryRecordOnDelete(false);
		orm().delete(templateProduct);
		ProductEntity template2 = orm().newEntity(ProductEntity.class);
		template2.original().putAll(templateProduct.original());
		// Removing _id and uid lets each product built from the template get its own identity when
		// saved.
		template2.removeField("_id");
		template2.removeField("uid");
		templateProduct = template2;

		products = new EntityList<ProductEntity>();
		for (Entity rec : productRecords) {
			String aisleName = rec.field("aisle_name").get();
			AisleEntity aisle = aisleEntities.get(aisleName);
			if (TestHelper.isInTests() && aisle == null)
				throw new RuntimeException("Aisle should be created: " + aisleName);
			// Products store the aisle id, so the name is replaced before the row's values become
			// the product's changes on top of the template values.
			rec.field("aisle_id").set(aisle.id());
			rec.removeField("aisle_name");
			ProductEntity product = orm().newEntity(ProductEntity.class);
			product.original().putAll(templateProduct.original());
			product.changes().putAll(rec.values());
			products.add(product);
		}
	}

	/**
	 * Checks every 100th row and flushes only when the timer, which is never reset, has passed
	 * COMMIT_THRESHOLD_MS. E.g. with rows saved at a steady rate and 2000 ms passed near row 150,
	 * the first flush happens at row 200 and then at every 100th row after.
	 */
	private void saveProductRecords() {
		Timing t = new Timing();
		int committedRows = 0;
		for (ProductEntity product : this.products) {
			ensureProductExists(product);
			committedRows++;
			// flush changes and report progress on large imports
			if (committedRows % 100 == 0 && t.duration() > COMMIT_THRESHOLD_MS)
			{
				orm().transaction().flushChanges();
				MightyLog.i("Imported " + committedRows + " of "
						+ this.productRecords.size());
			}
		}
	}

	/**
	 * Matches on fullname alone, across all stored products. A new product is saved with defaults
	 * skipped. A stored one takes the CSV changes unless its source id is 5 and
	 * overrideExistingAisle is false, and a missing source id reads as 0 and is overwritten.
	 */
	private ProductEntity ensureProductExists(ProductEntity product) {
		ProductEntity existingProduct = (ProductEntity) orm().selectOne(ProductEntity.class, "fullname = ?", new Object[]{product.fullname()}).get();

		if (existingProduct == null) {
			product.setIsSkipSetDefaults(true);
			orm().transaction().save(product);			
		} else {
			Long existingSourceId = existingProduct.sourceId().getLong(0L);
			if (overrideExistingAisle || existingSourceId != 5L) {			
				existingProduct.copyFields(product.changes());
				orm().transaction().save(existingProduct);
			}
			product = existingProduct; // return the stored record
		}		
		return product;
	}

	/**
	 * Returns null for an index outside the row, e.g. index 5 on a four-column row; an empty
	 * string inside the row is returned as it is.
	 */
	private String getField(int index, String[] line) {
		return index < 0 || index >= line.length ? null : line[index];
	}
}
