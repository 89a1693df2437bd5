/*
 * Defines the product entity kept in the products table, whose parent is a list through list_id,
 * plus its cache subclass and a service of product queries and bulk updates. Before insert a
 * product gets default linked, searchable and source_id values, and fixReferences moves it to the
 * account's any-list when its list row cannot be found. The service finds products by barcode or
 * name, rebuilds or patches the products_ft full text table from products, copies list, pantry and
 * history items into products when their fullname has no product yet, deletes or moves checked
 * products, and works out which list to switch to so a product's aisle can be shown. Most write
 * operations run inside orm().inTransaction and report through a Promise.
 */
package com.fentavik.grocery.entities;

import android.text.TextUtils;

import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.entities.distribution.PantryItemEntity;
import com.fentavik.grocery.models.ItemModelFeatures;
import com.fentavik.grocery.models.ListTypeModel;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.renvatro.main.BaseEntity;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.EntityValues;
import com.renvatro.main.ParameterProcessor;
import com.renvatro.main.SweetField;
import com.renvatro.main.RenvaTro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Item-style entity on the products table; the parent is a ListEntity through list_id, and
 * getDefaultParentId supplies orm().anyListId().
 */
public class ProductEntity extends AbsItemEntity implements 
	ModelFields.ProductModelFields, ModelFields.ProductModelConsts, Entity.SyncWithCloud {

	public ProductEntity(RenvaTro orm) {
		super(orm);
	}

	@Override
	public String getTableName() {
		return "products";
	}

	@Override
	protected Class<? extends AbsItemEntity> originalInstanceClass() {
		// Returns ProductEntity.class even when called on a ProductDistributionEntity, so both
		// share the product identity.
		return ProductEntity.class;
	}

	@Override
	public Class<? extends ListEntity> getParentClass() {
		return ListEntity.class;
	}

    @Override
    public String getParentFieldName() {
        return "list_id";
    }

    @Override
    protected Long getDefaultParentId() {
        return orm().anyListId();
    }

    @Override
	public ItemModelFeatures createFeatures() {
		// Starts from the base item features and turns off price compare, done-item strikeout,
		// automatic picks and lookup before insert, while turning on strikeout searchable.
		ItemModelFeatures features = super.createFeatures();
		features.isPriceCompare = false;
		features.isDoneItemStrikeout = false;
        features.isAutomaticPicks = false;
        features.isLookupProductBeforeInsert = false;
        features.isStrikeoutSearchable = true;
		return features;
	}

	@Override
	public SweetField fullname() {
		return field("fullname");
	}

	@Override
	public SweetField aisleId() {
		return field("aisle_id");
	}
	
	public SweetField sourceId() {
		return field("source_id");
	}

	/**
	 * Left empty, so a product adds nothing to the linked items collection.
	 */
	@Override
	protected void internalCollectLinkedItems(EntityList<AbsItemEntity> linkedItems) {
		
	}
	
	@Override
	public void onBeforeInsert() {
		// The super call runs first so base defaults are in place before the product-specific
		// ones.
		super.onBeforeInsert();

		// Defaults given to ensureFieldValue are is_linked 1, is_searchable 1 and source_id 4;
		// source_id 4 is also the value written by convertPresetProductsToAutomaticPicks.
		ensureFieldValue("is_linked", 1l);
		ensureFieldValue("is_searchable", 1l);
		ensureFieldValue("source_id", 4l);
	}
	
	@Override
	public boolean isDefaultSearchable() {
		return true;
	}
	
	@Override
	public String format(String name, String value) {
		// The virtual column calc_strikeout_searchable, matched without regard to case, is the
		// inverse of is_searchable: a searchable product formats as "0" and a hidden one as "1".
		// Every other name goes to the base formatter.
		if ("calc_strikeout_searchable".equalsIgnoreCase(name)) {
			boolean is = true;
			is = !isSearchable().getBool();
			return is ? "1" : "0";
		}
		return super.format(name, value);
	}
	
	@Override
	public BaseEntity.BaseEntityCache<?> onCreateCache() {
		// Gives products the ProductEntityCache, so cache().list() follows the product rule below.
		return new ProductEntityCache(this);
	}
	
	/**
	 * Adds no behavior; it is the row type that selectProductsOfAisle loads and whose caches it
	 * fills with a destination list.
	 */
	public static class ProductDistributionEntity extends ProductEntity {
		public ProductDistributionEntity(RenvaTro orm) {
			super(orm);
		}
	}
	
	public static class ProductEntityCache extends ItemEntityCache<AbsItemEntity> {
		public ProductEntityCache(AbsItemEntity entity) {
			super(entity);
		}

		@Override
		public ListEntity list() {
			// Uses the first list that contains the item; when no list contains it, falls back to
			// anyList().
			return listsWithItem().size() > 0 ? listsWithItem().get(0) : anyList();
		}
	}

    @Override
    @SuppressWarnings("unchecked")
    public void fixReferences() {
        super.fixReferences();

       	// A missing list_id reads as 0, which the count query below then fails to match.
       	long listId = listId().getLong(0l);
		Long listExists = orm().countOf(ListEntity.class).where("_id = ? AND account_id = ?", listId, accountId()).get();
    	// Any count other than exactly 1 (no such list, or a list of another account) replaces
    	// list_id with the account's any-list id and logs the change. Example: list_id 0 gives a
    	// count of 0, so the product is reattached.
    	if (listExists != 1l) {
            long anyListId = orm().listService().getAnylistId(accountId().getLong());
    		listId().set(anyListId);
    		MightyLog.g("Fixed [%s]: list_id = %s", this, anyListId);
    	}
    }

    //=========================================================================
    //    ProductService section
    //=========================================================================

    public static class ProductService extends MightyORMService {

        /**
         * Substituted for a null or empty barcode so the barcode branch still binds a non-empty
         * value and products whose barcode is empty are not picked up by it.
         */
        public static final String NON_EXISTING_BARCODE = "bc12372347";
        /**
         * Shared empty array used in place of null arguments in fullTextIndexUpdate.
         */
        Long[] blankLongArray = new Long[]{};

        /**
         * Filled by locateProduct: the product's aisle, the list owning that aisle, the current
         * list, the list switched to (set only on the switching path) and whether the product can
         * now be shown.
         */
        public static class LocateProductResult {
            public AisleEntity aisle;
            public ListEntity listOfAisle;
            public ListEntity currentList;
            public Long newListId;
            public boolean isSuccess;
        }

        public ProductService(RenvaTro orm) {
            super(orm);
        }

        public Promise<EntityList<ProductEntity>> findSimilarProduct(String barcode) {
            return findSimilarProduct("", barcode);
        }

        /**
         * Without a fullname only the barcode match for the current account is returned. With one,
         * three ranked matches are unioned (barcode 1, exact name 2, name prefix 3), filtered by
         * account outside the union and sorted by priority then fullname. Because priority is part
         * of each row, one product can appear twice: for "Milk", a product named "Milk" comes back
         * at priority 2 and again at 3, and "Milk chocolate" at 3.
         */
        public Promise<EntityList<ProductEntity>> findSimilarProduct(String fullname, String barcode) {
            if (TextUtils.isEmpty(barcode))
                barcode = NON_EXISTING_BARCODE;

            if (TextUtils.isEmpty(fullname)) {
                return orm().rawQuery(ProductEntity.class,
                        "SELECT P.*, 1 AS priority FROM products P WHERE P.barcode = ?  AND account_id = ?")
                        .where(barcode, orm().accountId()).promise();
            }
            else {
                String sql =
                        "SELECT * FROM (" +
                                "SELECT P.*, 1 AS priority FROM products P WHERE P.barcode = ? " +
                                "UNION " +
                                "SELECT P.*, 2 AS priority FROM products P WHERE P.fullname = ? " +
                                "UNION " +
                                "SELECT P.*, 3 AS priority FROM products P WHERE P.fullname LIKE ? || '%'" +
                                ") WHERE account_id = ? ORDER BY priority, fullname";
                return orm().rawQuery(ProductEntity.class, sql).where(barcode, fullname, fullname, orm().accountId()).promise();
            }
        }

        /**
         * A null name is never searchable. Otherwise the name is searchable only when no product
         * row with that fullname has is_searchable 0, so an unknown name counts as searchable.
         * Example: two "Eggs" rows, one hidden, give false.
         */
        public boolean getIsSearchable(String prodName) {
            boolean isSearchable;
            if (prodName != null) {
                Long countDisabled = orm().countOf(ProductEntity.class).where("fullname = ? AND is_searchable = 0", prodName).get();
                isSearchable = countDisabled == 0l;
            }
            else isSearchable = false;

            return isSearchable;
        }

        //------------------------------------------------------------------------
        //  -- Full text index
        //------------------------------------------------------------------------

        public Promise<Boolean> recreateFullTextIndex() {
            // Clears products_ft and refills it from every product in one transaction, using the
            // product _id as docid so later incremental updates can address index rows by product
            // id.
            return orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Recreate full text index") {
                @Override
                public void run() {
                    orm().execSQL("DELETE FROM products_ft");
                    orm().execSQL("INSERT INTO products_ft (docid, product_name, name, details) SELECT _id, fullname, name, details FROM products");
                }
            });
        }

        //------------------------------------------------------------------------
        //  -- Product Source
        //------------------------------------------------------------------------

        public Promise<Boolean> convertPresetProductsToAutomaticPicks() {
            new RuntimeException("Review product's source_id");
            // Products whose source_id is neither 4 nor 5 and whose fullname is used by any item,
            // history item or recipe item get source_id 4.
            return orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Convert Products to Automatic Picks") {
                @Override
                public void run() {
                    db().execSQL("UPDATE products SET source_id = 4 WHERE source_id NOT IN (4, 5)  " +
                            " AND fullname IN ( " +
                            "\t\tSELECT fullname FROM items " +
                            "\t\tUNION " +
                            "\t\tSELECT fullname FROM history_items " +
                            "\t\tUNION " +
                            "\t\tSELECT fullname FROM recipe_items " +
                            ")");
                }
            });
        }

        public Promise<Boolean> deletePresetProducts() {
            // Conversion runs first so products whose names are in use leave source 1 before every
            // remaining source 1 product is deleted.
            return orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Delete preset products") {
                @Override
                public void run() {
                    convertPresetProductsToAutomaticPicks();
                    deleteAllProductsFromSource(1l);
                }
            });
        }

        public Promise<Boolean> deleteAllProductsFromSource(final long sourceId) {
            // Deletes every product of the source, checked or not.
            return deleteCheckedProducts(sourceId, false);
        }

        public Promise<Boolean> deleteCheckedProducts(final long sourceId) {
            // Deletes only checked products of the source.
            return deleteCheckedProducts(sourceId, true);
        }

        protected Promise<Boolean> deleteCheckedProducts(final long sourceId, final boolean onlyChecked) {
            return orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Delete checked products") {
                @Override
                public void run() {
                    // The clause starts as "1=1" so each optional filter can be appended with AND.
                    // Example: source 1 with onlyChecked gives "1=1  AND source_id = 1  AND
                    // is_checked = 1"; ANY_SOURCE_ID drops the source filter. Locale.US keeps the
                    // formatted number in ASCII digits.
                    String whr = "1=1 ";
                    whr += sourceId != ANY_SOURCE_ID ? String.format(Locale.US, " AND source_id = %d ", sourceId) : "";
                    whr += onlyChecked ? " AND is_checked = 1" : "";

                    orm().delete(ProductEntity.class, whr, null);
                }
            });
        }

        /**
         * Runs three passes inside one transaction: items in master, shopping and favorites lists
         * of the account, pantry items in pantry lists, then history items. Each pass selects only
         * items whose fullname has no product in the account yet and inserts a product for each.
         * Because every insert is awaited, later passes already see products added by earlier
         * ones, so a name found in both a list and history is added once.
         */
        public Promise<Long> insertExistingProducts(final long sourceId) {
            return orm().inTransaction(new MightyORM.MightyTransactionRunnable<Long>("Insert products for existing items") {
                @Override
                public void run() {
                    long totalCount = 0;

                    // -- Insert items from lists
                    Object[] listtypesWithProducts = new Object[] {
                            "master", "shopping", "favorites"
                    };

                    // The listtype array is the first parameter and fills the ??1 list; the two
                    // account ids bind the remaining placeholders in order.
                    EntityList<AbsItemEntity> listing = orm().select(AbsItemEntity.class).from(ItemEntity.class)
                            .where("list_id IN (" +
                                    "\tSELECT _id FROM lists L " +
                                    "\tWHERE L.listtype IN (??1) " +
                                    "\t  AND account_id = ? " +
                                    ") AND  " +
                                    "fullname NOT IN ( " +
                                    "\tSELECT fullname FROM products " +
                                    "   WHERE fullname IS NOT NULL " +
                                    "     AND account_id = ?" +
                                    ")", listtypesWithProducts, orm().accountId(), orm().accountId())
                            .get();

                    insertProductsFor(listing);
                    totalCount += listing.size();
                    // ---

                    // -- Insert items from PANTRY
                    Object[] pantryTypes = new Object[] {
                            "pantry"
                    };

                    EntityList<AbsItemEntity> pantryListing = orm().select(AbsItemEntity.class).from(PantryItemEntity.class)
                            .where("list_id IN (" +
                                    "\tSELECT _id FROM lists L " +
                                    "\tWHERE L.listtype IN (??1) " +
                                    "\t  AND account_id = ? " +
                                    ") AND  " +
                                    "fullname NOT IN ( " +
                                    "\tSELECT fullname FROM products " +
                                    "   WHERE fullname IS NOT NULL " +
                                    "     AND account_id = ?" +
                                    ")", pantryTypes, orm().accountId(), orm().accountId())
                            .get();

                    insertProductsFor(pantryListing);
                    totalCount += pantryListing.size();
                    // ---

                    EntityList<AbsItemEntity> historyListing = orm().select(AbsItemEntity.class).from(HistoryItemEntity.class).where(
                            "fullname NOT IN ( " +
                                    "\tSELECT fullname FROM products " +
                                    "   WHERE fullname IS NOT NULL " +
                                    "     AND account_id = ?" +
                                    ")", orm().accountId())
                            .get();

                    // History items are taken from every list; only names already present in
                    // products for the account are skipped.
                    insertProductsFor(historyListing);
                    totalCount += historyListing.size();

                    // The total is the number of items selected over all three passes, set as the
                    // promise value.
                    promise().set(totalCount);
                }
            });
        }

        protected <T extends AbsItemEntity> void insertProductsFor(EntityList<T> listing) {
            for (final T entity : listing) {
                // Waits on each insert so products are created one at a time and in order.
                insertProductFor(entity).awaitSafe();
            }
        }

        /**
         * Pantry items fill the product through distributeFieldsFromItem and are forced onto the
         * any-list. Any other item has only the fields in HISTORY_AND_LINK_COPY_FIELDS copied from
         * its values.
         */
        protected Promise<ProductEntity> insertProductFor(final AbsItemEntity entity) {
            if (entity instanceof PantryItemEntity) {
                return orm().newEntity(ProductEntity.class, new RenvaTro.EntityCreator<ProductEntity>() {
                    @Override
                    public void populate(ProductEntity product) {
                        product.distributeFieldsFromItem(entity);
                        product.setField("list_id", ProductService.this.orm().anyListId());
                    }
                });
            }
            else {
                return orm().newEntity(ProductEntity.class, new RenvaTro.EntityCreator<ProductEntity>() {
                    @Override
                    public void populate(ProductEntity newEntity) {
                        newEntity.copyFields(entity.values(), ModelFields.ItemModelConsts.HISTORY_AND_LINK_COPY_FIELDS);
                    }
                });
            }
        }

        public void moveCheckedToAisle(final long sourceId, final long aisleId) {
    		orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Move checked items to aisle") {
    			@Override
    			public void run() {
    				EntityValues values = new EntityValues();
    				values.put("aisle_id", aisleId);
    				values.put("is_checked", 0l);
    				// Matching products are moved to the aisle and unchecked in one update. This
    				// method waits for the transaction to finish before it returns.
    				// A sourceId of -1 (any source) moves checked products of every source, as in
    				// moveCheckedToMyPicks and deleteCheckedProducts.
    				if (sourceId == ANY_SOURCE_ID)
    					orm().update(ProductEntity.class, values, "is_checked = 1", null);
    				else
    					orm().update(ProductEntity.class, values, "source_id = ? AND is_checked = 1", sourceId);
    			}
    		}).awaitSafe();
    	}

    	/**
    	 * Checked products of the source, or of every source for ANY_SOURCE_ID, get source_id 5
    	 * and are unchecked. Since convertPresetProductsToAutomaticPicks skips sources 4 and 5,
    	 * products moved here keep source 5 after a conversion.
    	 */
    	public Promise<Boolean> moveCheckedToMyPicks(final long sourceId) {
    		return orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Move checked products to My Picks") {
    			@Override
    			public void run() {
    				EntityValues values = new EntityValues();
    				values.put("source_id", 5l);
    				values.put("is_checked", 0l);
    				if (sourceId == ANY_SOURCE_ID)
    					orm().update(ProductEntity.class, values, "is_checked = 1", null);
    				else
    					orm().update(ProductEntity.class, values, "source_id = ? AND is_checked = 1", sourceId);
    			}
    		});
    	}

        /**
         * Reconciles the index in two statements without a transaction: first it removes index
         * rows whose docid has no product, then it adds rows for products lacking one. Rows of
         * products that still exist are left as they are, so edited names need
         * fullTextIndexUpdate.
         */
        public void fullTextIndexForceUpdate() {
            orm().db().execSQL("" +
                    "DELETE FROM products_ft WHERE docid IN ( " +
                    "\tSELECT docid " +
                    "\tFROM products_ft FT LEFT JOIN " +
                    "\t\t products P ON FT.docid = P._id " +
                    "\tWHERE P._id IS NULL " +
                    ") ");
            orm().db().execSQL("" +
                    "INSERT INTO products_ft (docid, product_name, name, details) " +
                    "SELECT _id, fullname, name, details " +
                    "FROM products " +
                    "WHERE _id IN ( " +
                    "\tSELECT P._id " +
                    "\tFROM products P LEFT JOIN " +
                    "\t\t products_ft FT ON P._id = FT.docid " +
                    "\tWHERE FT.docid IS NULL " +
                    ")");
        }

        public void fullTextIndexUpdate(Long[] insertedProducts, Long[] updatedProducts, Long[] deletedProducts) {
            // Null arrays count as empty lists.
            fullTextIndexUpdate(
                    Arrays.asList(insertedProducts == null ? blankLongArray : insertedProducts),
                    Arrays.asList(updatedProducts == null ? blankLongArray : updatedProducts),
                    Arrays.asList(deletedProducts == null ? blankLongArray : deletedProducts)
            );
        }
        
    	public void fullTextIndexUpdate(List<Long> insertedProducts, List<Long> updatedProducts, List<Long> deletedProducts) {
    		// Fresh lists are needed because Arrays.asList results are fixed-size, and addAll on
    		// them would throw. Updated ids go into both the delete and the insert sets, so their
    		// rows are dropped and rebuilt from the current product text. Example: inserted [7],
    		// updated [3], deleted [9] deletes docids 9 and 3, then inserts 7 and 3.
    		List<Long> idsToDelete = new ArrayList<Long>(deletedProducts);
    		idsToDelete.addAll(updatedProducts);

    		// Deleting before inserting keeps an updated product from ending up with two index
    		// rows.
    		if (idsToDelete.size() > 0) {
    			ParameterProcessor p = new ParameterProcessor(
    					"DELETE FROM products_ft WHERE docid IN (??1)", new Object[] {idsToDelete});
    			orm().execSQL(p.sql(), p.params());
    		}
    		
    		List<Long> idsToInsert = new ArrayList<Long>(insertedProducts);
    		idsToInsert.addAll(updatedProducts);
    		if (idsToInsert.size() > 0) {
    			ParameterProcessor p = new ParameterProcessor(
    					"INSERT INTO products_ft (docid, product_name, name, details) " +
    					"SELECT _id, fullname, name, details FROM products " +
    					"WHERE _id IN (??1)", new Object[] {idsToInsert});
    			orm().execSQL(p.sql(), p.params());
    		}
    	}

        /**
         * Returns id and name of items and history items in the account with the exact fullname;
         * UNION collapses identical id and name pairs.
         */
        public EntityList<Entity> getAnchorsForProduct(String fullname) {
            String q =
                    "SELECT _id, name FROM items WHERE fullname = ?  " +
                            " AND account_id = ? " +
                            "UNION SELECT _id, name FROM history_items WHERE fullname = ?  " +
                            " AND account_id = ? ";

            return orm().rawQuery(Entity.class, q).where(fullname, orm().accountId(), fullname, orm().accountId()).get();
        }

        public Promise<LocateProductResult> locateProduct(final ProductEntity product) {
            return orm().inTransaction(new MightyORM.MightyTransactionRunnable<LocateProductResult>("Locate product") {
                @Override
                public void run() {
                    LocateProductResult result = new LocateProductResult();

                    // A missing aisle_id reads as 0; when no aisle row is found, listId also stays
                    // 0.
                    long aisleId = product.aisleId().getLong(0l);
                    long listId;

                    result.aisle = orm().selectOne(AisleEntity.class, aisleId).get();
                    listId = result.aisle != null ? result.aisle.listId().getLong(0l) : 0l;
                    result.listOfAisle = orm().selectOne(ListEntity.class, listId).get();
                    result.currentList = orm().selectOne(ListEntity.class, orm().currentListId()).get();

                    // Locating needs a visible aisle, a searchable product, and both the aisle's
                    // list and the current list found.
                    boolean ok = result.aisle != null && result.aisle.isVisible().getBool() &&
                            product.isSearchable().getBool();
                    ok = ok && result.listOfAisle != null && result.currentList != null;

                    boolean shouldSwitchToList = false;
                    if (ok) {
                        // A current list without customized aisles can show an aisle that belongs
                        // to the any-list, so no switch is needed.
                        if (!result.currentList.isCustomizedAisles() && result.listOfAisle.isAnyList()) {
                            shouldSwitchToList = true;
                        }
                        else if (result.currentList.isCustomizedAisles()) {
                            // A current list with customized aisles can show the product only if
                            // it holds this aisle.
                            shouldSwitchToList = orm().aisleService().isListHasAisle(orm().currentListId(), aisleId);
                        }

                        // Otherwise switch to the aisle's list, or to a non-system list using the aisle's config
                        if (!shouldSwitchToList) {
                            // The aisle's own list is the default target.
                            result.newListId = listId;
                            if (result.listOfAisle.isAnyList()) {
                                // For an any-list aisle, the target becomes a non-system shopping
                                // or master list whose aislesconfig_id is the any-list id.
                                result.newListId = orm().valueOf("_id", ListEntity.class)
                                        .where("aislesconfig_id = ?  " +
                                                " AND listtype IN (??1) " +
                                                " AND is_system = 0",
                                                orm().anyListId(), ListTypeModel.LISTTYPES_SHOPPING_AND_MASTER).get().getLong();
                            }

                            // The current list changes only when a target id was found.
                            if (result.newListId != null) {
                                orm().setCurrentListId(result.newListId);
                                shouldSwitchToList = true;
                            }
                        }
                    }
                    // Success means the product can be shown, either in the current list as it is
                    // or after the switch. Example: a customized current list lacks the aisle, the
                    // aisle is on the any-list and a shopping list X uses the any-list config, so
                    // X becomes current and isSuccess is true.
                    result.isSuccess = shouldSwitchToList;

                    promise().set(result);
                }
            });
        }

        public Promise<EntityList<ProductDistributionEntity>> selectProductsOfAisle(long aisleId, boolean isEditMode, Long destinationListId, String orderBy) {
            // Edit mode also returns hidden products (is_searchable 0); otherwise only searchable
            // ones.
            Object[] searchables = isEditMode ?
                    new Object[] {"0", "1"} : new Object[] {"1"};

            // The first two values bind the aisle id placeholders and the array fills ??1.
            // Products match when their aisle_id is the aisle itself or that aisle's parent_id.
            Object[] params = new Object[] {
                    aisleId, aisleId, searchables
            };
            Promise<EntityList<ProductDistributionEntity>> p = orm().select(ProductEntity.ProductDistributionEntity.class)
                    .where("aisle_id IN (" +
                            "\tSELECT parent_id FROM aisles WHERE _id = ? " +
                            "\tUNION SELECT ?) AND is_searchable IN (??1)", params)
                    .orderBy(orderBy).promise();

            // Populate Cache
            EntityList<ProductDistributionEntity> productListing = p.get();

            // Blocks on the query result, then gives each product's cache the destination list and
            // one listing of it, loaded once and shared by all products, before the same promise
            // is returned, so its result already carries the filled caches.
            ListEntity.ListService listService = orm().listService();
            ListEntity destinationList = listService.selectList(destinationListId).get();
            EntityList<? extends AbsItemEntity> destinationListing = listService.selectListingOf(destinationList);
            for (ProductDistributionEntity e : productListing)
                e.cache().setDestinationList(destinationList, destinationListing);

            return p;
        }
    }

}
