/*
 * Builds the rows shown for one shopping list and the totals and text derived from them.
 * ShoppingListSelector runs a single UNION query inside a transaction; it returns item rows, aisle
 * header rows, a cart separator row and an approve separator row, each tagged by its entity_class
 * column. ItemFetcher then swaps each item projection row for a fully loaded item entity, loading
 * them in batches by id. ShoppingList wraps one selector and creates the promise of the listing
 * lazily on the first promise() call; after that the selector can no longer be replaced. sql(),
 * sqlParams() and the totals all read mContextList, which onBeforeSelect loads at the start of
 * select().
 */
package com.fentavik.grocery.selectors;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.taltalio.lib.HashMapOfSet;
import com.taltalio.lib.SettingsNew;
import com.taltalio.lib.SortingOptionsDialog;
import com.taltalio.lib.SplittedSet;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyEntity;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.db.DetailsFormatter;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.AisleEntity;
import com.fentavik.grocery.entities.ItemEntity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.entities.ProductEntity;
import com.fentavik.grocery.models.ItemModelFeatures;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.Timing;
import com.renvatro.cursors.CursorBrowser;
import com.renvatro.cursors.CursorFetcher;
import com.renvatro.cursors.CursorHelper;
import com.renvatro.cursors.SweetSelector;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityFields;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

import java.util.List;
import java.util.Set;

/**
 * Owns one selector and the promise of its listing; most getters delegate to the selector or to
 * the context list it loaded.
 */
public class ShoppingList implements ModelFields.ListModelFields, EntityFields
{
    /**
     * Null until promise() first runs the selector or setPromise supplies one; reloadedThis
     * replaces it with a fresh selection.
     */
    protected Promise<EntityList<Entity>> promise;
    protected ShoppingListSelector _selector;

    private MightyORM _orm;

    /**
     * Marker row type; the approve separator row of the query carries this class's simple name in
     * entity_class.
     */
    public static class ApproveSeparatorEntity extends MightyEntity {
        public ApproveSeparatorEntity(RenvaTro orm) { super(orm); }
    }
    /**
     * Marker row type for the cart separator; ItemFetcher overwrites its placeholder name with the
     * completed-separator title from the item features.
     */
    public static class CartSeparatorEntity extends MightyEntity {
        public CartSeparatorEntity(RenvaTro orm) { super(orm); }
    }

    /**
     * Item rows of the query are tagged with this class's simple name; ItemFetcher never returns
     * these directly but swaps in an entity of the sample's class, loaded by the same id.
     */
    public static class ItemEntityProjection extends ItemEntity {
        public ItemEntityProjection(RenvaTro orm) {
            super(orm);
        }
    }

    /**
     * Type of the aisle header rows; it is returned as is, so its fields come straight from the
     * union row.
     */
    public static class AisleEntityProjection extends AisleEntity {
        public AisleEntityProjection(RenvaTro orm) {
            super(orm);
        }

        @Override
        protected boolean isVerifyFieldExists()
        {
            return false;
        }

        // The projection row carries the aisle's name in its aisle_name column
        @Override
        public String onGetFieldValue(String fieldName, String value) {
            // Only the "name" field is redirected to the aisle_name column; every other field
            // passes through with its own value.
            return super.onGetFieldValue(fieldName, "name".equals(fieldName) ? field(AISLE_NAME).get() : value);
        }

        /**
         * ShareTextFormatter also reads this column to print aisle headers.
         */
        private static final String AISLE_NAME = "aisle_name";
    }

    /**
     * Turns cursor rows into entities, replacing item projections with real item entities of the
     * sample's class.
     */
    public static class ItemFetcher extends CursorFetcher<Entity>
    {
        /**
         * Its class decides which table the replacement entities are loaded from, for example
         * ItemEntity by default.
         */
        AbsItemEntity mEntitySample;

        public ItemFetcher(AbsItemEntity entitySample) {
            mEntitySample = entitySample;
        }

        @Override
        protected Entity fetchEntity() {
            Entity entity = super.fetchEntity();
            // The query binds a fixed placeholder as the separator's name, so the visible title is
            // set here for each fetched row.
            if (entity instanceof CartSeparatorEntity) {
                String separatorTitle = entitySample().features().getCompletedSeparatorTitle();
                entity.name().set(separatorTitle);
            }
            // Each projection row reaching this point costs one selectOne query by id; buildCache
            // fills a range of positions in batches instead.
            if (isProjection(entity)) {
                return orm().selectOne(mEntitySample.getClass(), entity.getId()).get();
            }
            return entity;
        }

        protected AbsItemEntity entitySample() {
            return mEntitySample;
        }

        protected Class<? extends AbsItemEntity> entitySampleClass() {
            return mEntitySample.getClass();
        }

        /**
         * collectProjectionIds matches rows by the simple name of getProjectionClass, which must
         * equal the 'ItemEntityProjection' literal in the query; these two methods have to agree.
         */
        protected boolean isProjection(Entity entity) {
            return entity instanceof ItemEntityProjection;
        }

        protected Class<? extends Entity> getProjectionClass() {
            return ItemEntityProjection.class;
        }

        /**
         * Loads the real entities for positions from to from+size-1 in a few IN queries. Example:
         * positions 10, 11 and 12 hold ids 5, 5 and 7; the map becomes {5: {10, 11}, 7: {12}}, one
         * query returns entities 5 and 7, and the result maps 10 and 11 to entity 5 and 12 to
         * entity 7. Positions holding aisle headers or separators stay absent from the result.
         */
        @Override
        public Promise<SparseArray<Entity>> buildCache(int from, int size)
        {
            final Timing t = new Timing();
            final SparseArray<Entity> result = new SparseArray<>();
            // The ids are split into several sets, and the transaction runs one IN query per set.
            final SplittedSet<Long> idsSplitted = new SplittedSet<>(800);
            // One id can sit at several positions, so each id maps to a set of positions rather
            // than to a single one.
            final HashMapOfSet<Long, Integer> productIdToPosition = new HashMapOfSet<>();
            collectProjectionIds(from, size, idsSplitted, productIdToPosition);
            t.checkpoint();

            // The result is handed out through the transaction runnable's promise, which is set
            // only after every id set has been read.
            return orm().inTransaction(new RenvaTro.TransactionRunnable<SparseArray<Entity>>("Collect items") {
                @Override
                public void run() {
                    for (Set<Long> ids : idsSplitted.sets()) {
                        @SuppressWarnings("resource")
                        final CursorBrowser<? extends AbsItemEntity> products =
                                orm()
                                        .select(entitySampleClass()).where("_id IN (??1)", ids)
                                        .asBrowser();
                        t.checkpoint();
                        try {
                            for (AbsItemEntity entity : products) {
                                final long productId = entity.getId();
                                Set<Integer> set = productIdToPosition.get(productId);
                                // The same entity instance is stored at each position that shares
                                // this id.
                                for (Integer position : set) {
                                    result.put(position, entity);
                                }
                            }
                            t.checkpoint();
                        }
                        finally {
                            // Closing in finally frees the cursor even if mapping a row throws.
                            products.close();
                        }
                    }
                    promise().set(result);
                    t.checkpoint();
                    // Logs the checkpoints collected above together with the range size, to time
                    // the batch load.
                    MightyLog.e("Listing [%s] cache timing: %s for %s records", entitySampleClass().getSimpleName(), t, size);
                }
            });
        }

        /**
         * Reads the entity_class column of each row in the range and keeps only item projections,
         * so aisle headers and separators are never queried by id.
         */
        protected void collectProjectionIds(int from, int size, SplittedSet<Long> ids, HashMapOfSet<Long, Integer> itemIdToPosition) {
            for(int position = from; position < from + size; position++) {
                final CursorHelper.Record rec = browser().recordAt(position);
                final String projectionName = getProjectionClass().getSimpleName();
                if (!TextUtils.equals(projectionName, rec.field("entity_class").get())) continue;

                final long productId = rec.getId();
                ids.add(productId);
                itemIdToPosition.putValue(productId, position);
            }
        }
    }

    /**
     * Holds the two summary lines filled by formatStats; each is empty when the features hide list
     * stats.
     */
    public static class ListStats {
        public String line1;
        public String line2;
    }

    /**
     * Builds and runs the listing query for one list; sql() and sqlParams() both need
     * mContextList, so queries must go through select(), which loads it first.
     */
    @SuppressLint("UseSparseArrays")
    public static class ShoppingListSelector extends SweetSelector<Entity>
    {
        /**
         * These three flags are read only when _isReadSettings is false; otherwise the sort
         * options come from the context list.
         */
        protected boolean _isGroupByAisles = true;
        protected boolean _isCartSeparator = true;
        protected boolean _isSortByName = false;
        protected boolean _isReadSettings = true;
        protected Long _listId;
        protected AbsItemEntity mEntitySample_cover;
        /**
         * Filled by the first filterItems call and returned unchanged by every later call.
         */
        protected EntityList<? extends Entity> items;
        protected ShareTextFormatter _shareTextFormatter;
        /**
         * When null, ShoppingList.getContextListId falls back to _listId.
         */
        protected Long _contextListId;

        public ShoppingListSelector(RenvaTro orm, Long listId) {
            super(orm, Entity.class);
            _listId = listId;
            // Defaults to ItemEntity rows; setEntitySample can switch the item class, and with it
            // the parent list class used by onBeforeSelect.
            setEntitySample((AbsItemEntity) orm().sampleOf(ItemEntity.class));
            _shareTextFormatter = new ShareTextFormatter(orm);
        }

        @Override
        public MightyORM orm() {
            return (MightyORM) super.orm();
        }

        public void setIsReadSettings(boolean value) {
            _isReadSettings = value;
        }

        /**
         * The projection argument is ignored; columns and rows come entirely from sql() with the
         * values of sqlParams().
         */
        @Override
        protected Cursor queryForCursor(String[] projection) 
        {
            String sql = sql();
            return orm().openCursor( sql, sqlParams());
        }

        /**
         * Each browser gets its own fetcher, so projection rows are replaced as the browser reads
         * them.
         */
        @Override
        protected CursorBrowser<Entity> browserFor(Cursor c)
        {
            final CursorBrowser<Entity> cursorBrowser = super.browserFor(c);
            cursorBrowser.setFetcher(getFetcher());
            return cursorBrowser;
        }

        protected CursorFetcher<Entity> getFetcher() {
            return new ItemFetcher(sampleEntity());
        }

        /**
         * Runs in one transaction: it loads the context list, preloads every row through the
         * fetcher cache, converts the rows to a list, attaches the context list to each item and
         * resolves the promise.
         */
        @Override
        public Promise<EntityList<Entity>> select()
        {
            if (mIsFetchable) {
                throw new RuntimeException("Fetchable item List is not supported");
            }
            return orm().inTransaction(new RenvaTro.TransactionRunnable<EntityList<Entity>>("Select items for listing") {
                @Override
                public void run() {
                    final Timing t = new Timing();
                    // Must come first, because asBrowser below runs sql(), which reads
                    // mContextList.
                    onBeforeSelect();
                    t.checkpoint();

                    // A missing list yields an empty listing instead of an error, and the query is
                    // never run.
                    if (mContextList == null) {
                        MightyLog.e("List not found: %s", _listId);
                        final EntityList<Entity> thisList = new EntityList<>();
                        promise().set(thisList);
                        return;
                    }
                    if (GenericUtils.isDebugBuild()) {
                        final EntityList<? extends AbsItemEntity> children = mContextList.childItems();
                        MightyLog.e("Child items of list [%s]: %s, %s", _listId, children.size(), children);
                    }
                    @SuppressWarnings("resource")
                    final CursorBrowser<Entity> browser = asBrowser();
                    try {
                        // Asks for the whole range at once, so the fetcher loads all items in
                        // batches before toList reads them.
                        browser.onNeedCache(0, browser.size());
                        t.checkpoint();
                        EntityList<Entity> listing = browser.toList();
                        onAfterLoaded(listing);
                        promise().set(listing);
                        t.checkpoint();
                        MightyLog.g("Listing [%s] read timing: %s", getClass().getSimpleName(), t);
                    }
                    finally {
                        // Closing in finally frees the cursor even when loading or onAfterLoaded
                        // throws.
                        browser.close();
                    }

                }
            });
        }

        /**
         * The list entity class is the parent class of the item sample, so a different item type
         * reads its own list table.
         */
        protected void onBeforeSelect() {
            @SuppressWarnings("unchecked")
            final Class<? extends Entity> listingClass = (Class<? extends Entity>) getListEntitySample().getClass();
            mContextList = (ListEntity) orm().selectOne(listingClass, _listId).get();
        }

        /**
         * Gives each item a reference to the loaded list; rows for which as(AbsItemEntity.class)
         * returns null, such as headers, are skipped.
         */
        protected void onAfterLoaded(EntityList<Entity> thisList) 
        {
            for(Entity e : thisList) {
                AbsItemEntity item = e.as(AbsItemEntity.class);
                if (item != null)
                    item.cache().setContextList( mContextList);
            }
            final boolean isLogSelectedList = false;
            if (isLogSelectedList && SettingsNew.isDebug().get()) {
                final String[] fieldNames = new String[]{
                        "is_checked", "name", "aisle_name", "_id", "aisle_id", "aisle_order_idx"
                };
                thisList.logRecords(fieldNames);
            }
        }

        /**
         * Null before the first select(), and null again if the list id was not found.
         */
        protected ListEntity mContextList;

        /**
         * The argument is used only on the first call; later calls return the cached list even if
         * a different listing is passed.
         */
        public EntityList<? extends Entity> filterItems(EntityList<Entity> listing) 
        {
            if (items != null) return items;

            items = listing.findAllEx(new EntityList.SimpleMatcher<Entity>() {

                @Override
                public boolean isMatching(Entity entity) 
                {
                    return (entity instanceof AbsItemEntity);
                }
            });
            return items;
        }

        public ListEntity getListEntitySample() {
            return (ListEntity) orm().sampleOf(sampleEntity().getParentClass());
        }

        public AbsItemEntity sampleEntity() {
            return mEntitySample_cover;
        }

        /**
         * Also changes the entity type of the selector, so the sample and the selected type stay
         * in step.
         */
        public void setEntitySample(AbsItemEntity sample) {
            mEntitySample_cover = sample;
            setEntityType(sample.getClass());
        }

        /**
         * Builds the listing query by replacing %name% placeholders in one SQL template. Four
         * UNION parts give item rows, aisle headers, the cart separator and the approve separator.
         * Ordering columns place each kind: separator_sort is 0 for items and headers and 1 for
         * both separators, while aisle_sort is -1 for headers and 0 for items, so a header sorts
         * before the items of its aisle.
         */
        protected String sql() 
        {
            SortingOptionsDialog.SortOptionsReader sortOptions = sortOptions();
            boolean showCartSeparator = false;
            boolean isMasterList = mContextList.isSuperlist();
            // A forced no-separator feature wins over the sort option, leaving showCartSeparator
            // false.
            if (!sampleEntity().features().isForceNoSeparator()) {
                showCartSeparator = sortOptions.isCartSeparator();
            }
            Long listId = _listId;
            // Aisle grouping needs both the user option and a feature that allows it.
            boolean isGroupByAisles = sortOptions.isAisleGrouping() && sampleEntity().features().canGroupByAisles();
            String aisleNameField = "IFNULL(A2.name, A.name)";
            String aisleIdField = "MIN(IFNULL(A2._id, A._id))";
            String groupByExtra = "";
            String sortByExtra = "1";
            String sortby2 = "";
            // Outside a master list, rows sort by aisle order first, and headers are also grouped
            // by aisle order.
            if (isGroupByAisles && !isMasterList) {
                sortby2 = "aisle_order_idx, aisle_name, aisle_sort,";
                groupByExtra = "aisle_order_idx, ";
                sortByExtra = "IFNULL(A2.order_idx, A.order_idx)";
            }
            List<Long> multipleListsEnum = ListEntity.getInvolvedListsEnum(orm(), listId);
            // For a master list that spans other lists, rows are grouped under list names: the
            // list name fills the aisle_name column, and grouping is forced on.
            if (isMasterList && multipleListsEnum.size() > 0) {
                isGroupByAisles = true;
                sortby2 = "aisle_name, aisle_sort, ";
                aisleNameField = "L.name";
                aisleIdField = "MAX(L._id)";
            }
            String listsEnum = TextUtils.join(",", multipleListsEnum);
            String filter = "1=1";
            // The postponed filter selects only current items, only postponed items, or all items
            // for any other value.
            String filterCode = SettingsWrapper.getActiveFilterPostponed();
            if (TextUtils.equals(filterCode, "current")) {
                filter = "I.is_postponed = 0";
            }
            if (TextUtils.equals(filterCode, "postponed")) {
                filter = "I.is_postponed = 1";
            }
            // The cart separator also needs a context list that is not the favorites list.
            if (showCartSeparator && sortOptions.isCartSeparator() && mContextList != null && !mContextList.isFavorites()) {
                showCartSeparator = true;
            }
            else {
                showCartSeparator = false;
            }

            // Items are kept only when their list has no drafts or the item itself is a draft. A2
            // is a child of the item's aisle within the effective aisle configuration list, and
            // when it exists its name, order and id are preferred over A. Headers are grouped per
            // checked state, aisle name and, when set, aisle order.
            String sql = "SELECT I._id AS _id, I.name AS name, I.fullname AS fullname, I.comments AS comments, "
                    + "\t\t %aisle_field_name% AS aisle_name, IFNULL(A2.order_idx, A.order_idx) AS aisle_order_idx,"
                    + "       I.is_draft AS is_draft, I.is_checked AS is_checked,"
                    + "       0 AS separator_sort, 0 AS aisle_sort, IFNULL(A2._id, A._id) AS aisle_id,"
                    + "       I.quantity AS quantity, I.units AS units, I.details AS details,"
                    + "       I.unit_price AS unit_price, I.price AS price, I.best_price AS best_price,"
                    + "       I.tax_amount AS tax_amount, I.tax_percent AS tax_percent, I.increment AS increment,"
                    + "       I.coupon_type AS coupon_type, I.discount_amount AS discount_amount, I.coupon_expire AS coupon_expire, "
                    + "\t\t I.generic_name AS generic_name, I.coupon_comment AS coupon_comment, I.photos AS photos, "
                    + "\t\t I.is_postponed AS is_postponed, I.order_idx AS order_idx, I.target_qty AS target_qty, "
                    + " \t I.start_date AS start_date, I.consumption_rate AS consumption_rate, I.due_date AS due_date, "
                    + " \t I.list_id AS list_id, I.reorder_qty AS reorder_qty, I.is_linked AS is_linked, "
                    + " \t 'ItemEntityProjection' AS entity_class"
                    + " FROM items I INNER JOIN "
                    + "     lists L ON L._id = I.list_id"
                    + " LEFT JOIN "
                    + "     aisles A ON A._id = I.aisle_id"
                    + " LEFT JOIN "
                    + "     aisles A2 ON A2.parent_id = A._id AND A2.list_id = ?"
                    + " WHERE I.list_id IN (%listenum%) AND (L.total_draft = 0 OR I.is_draft = 1)"
                    + "   AND %filter%"
                    + " UNION ALL SELECT 0, ? AS name_here, null, null, "
                    + "\t\t  %aisle_field_name% AS aisle_name, %aisle_order_idx% AS aisle_order_idx,"
                    + "        0, %aisle_is_checked% AS is_checked_aisle,"
                    + "        0, -1, %aisle_id_field_name% AS aisle_id,"
                    + "        null, null, null, null, null, null,"
                    + "        null, null, null,"
                    + "        null, null, null, "
                    + "\t\t  null, null, null, "
                    + "\t\t  null, null, null, "
                    + "\t\t  null, null, null, "
                    + "\t\t  null, null, null, "
                    + " \t 'AisleEntityProjection' AS entity_class"
                    + " FROM Items I INNER JOIN "
                    + "     lists L ON L._id = I.list_id"
                    + " LEFT JOIN "
                    + "     aisles A ON I.aisle_id = A._id"
                    + " LEFT JOIN "
                    + "     aisles A2 ON A._id = A2.parent_id AND A2.list_id = ?"
                    + " WHERE %is_group_by_aisles%"
                    + "     AND I.list_id IN (%listenum%) AND (L.total_draft = 0 OR I.is_draft = 1)"
                    + "     AND %filter%"
                    + " GROUP BY is_checked_aisle, aisle_name, %aisles_group_by_order_idx% name_here"

                    + " UNION ALL SELECT 0, ?, null, null, null, null,"
                    + "        0, 0,"
                    + "        1, 0, 0,"
                    + "        null, null, null, null, null, null,"
                    + "        null, null, null,"
                    + "        null, null, null, "
                    + "\t\t  null, null, null, "
                    + "\t\t  null, null, null, "
                    + "\t\t  null, null, null, "
                    + "\t\t  null, null, null, "
                    + " \t 'CartSeparatorEntity' AS entity_class"
                    + " FROM lists"
                    + " WHERE %show_cart_separator%"
                    + " \tAND _id IN (%list%)"
                    + " AND total_checked > 0 AND total_draft = 0 "

                    // Approve separator
                    + " UNION ALL SELECT 0, ?, null, null, null, null,"
                    + "        1, 1,"
                    + "        1, 0, 0,"
                    + "        null, null, null, null, null, null,"
                    + "        null, null, null,"
                    + "        null, null, null, "
                    + "\t\t  null, null, null, "
                    + "\t\t  null, null, null, "
                    + "\t\t  null, null, null, "
                    + "\t\t  null, null, null, "
                    + " \t 'ApproveSeparatorEntity' AS entity_class"
                    + " FROM dual"
                    + " WHERE EXISTS(SELECT * FROM lists"
                    + " WHERE _id IN (%listenum%) AND total_draft > 0) > 0"

                    + " ORDER BY %order_by_checkbox% separator_sort, %sort_by_aisles% %sort_by_name_or_order_idx%, details";

            // String.replace swaps every occurrence, so a placeholder used in several UNION parts,
            // such as %listenum% or %filter%, gets the same value everywhere.
            sql = sql.replace("%list%", String.valueOf(listId));
            sql = sql.replace("%listenum%", listsEnum);
            sql = sql.replace("%aisle_field_name%", aisleNameField);
            sql = sql.replace("%aisle_id_field_name%", aisleIdField);
            // The cart separator row is emitted only when this is true, when its list has checked
            // items and when that list has no drafts.
            sql = sql.replace("%show_cart_separator%", showCartSeparator ? "1=1" : "1=0");
            sql = sql.replace("%is_group_by_aisles%", isGroupByAisles ? "1=1" : "1=0");
            sql = sql.replace("%sort_by_aisles%", sortby2);
            sql = sql.replace("%sort_by_name_or_order_idx%", sortOptions.getOrderBySQL());
            sql = sql.replace("%filter%", filter);
            // With the separator on, each aisle gets a header per checked state. Sorting by
            // is_checked first gives: unchecked rows (0, 0), the cart separator (0, 1), checked
            // rows (1, 0), and then the approve separator (1, 1).
            sql = sql.replace("%aisle_is_checked%", showCartSeparator ? "I.is_checked" : "0");
            // With the separator off, separator_sort leads, so both separators sort after all
            // items and headers.
            sql = sql.replace("%order_by_checkbox%", showCartSeparator ? "is_checked," : "");
            sql = sql.replace("%aisles_group_by_order_idx%", groupByExtra);
            sql = sql.replace("%aisle_order_idx%", sortByExtra);

            return sql;
        }

	    /**
	     * Reads the context list's saved options, or builds options from the selector's three
	     * flags when _isReadSettings is false.
	     */
	    protected SortingOptionsDialog.SortOptionsReader sortOptions() 
	    {
		    SortingOptionsDialog.SortOptionsReader sortOptions;
		    if (_isReadSettings) {
		        sortOptions = mContextList.sortOptions();
	        } else {
	            sortOptions = new SortingOptionsDialog.SortOptionsReader();
	            sortOptions.setIsAisleGrouping(_isGroupByAisles);
	            sortOptions.setIsCartSeparator(_isCartSeparator);
	            sortOptions.setIsSortByName(_isSortByName);
	        }
		    return sortOptions;
	    }

        /**
         * Values for the five ? marks in the order they appear in sql(): the A2 list id for items,
         * the header name, the A2 list id for headers, the cart separator name, and the approve
         * separator name.
         */
        protected Object[] sqlParams() 
        {
            // The list whose aisles supply the A2 children, so a list can sort by another list's
            // aisle configuration.
            final long aisleListId = mContextList.getEffectiveAisleConfigId();
            return new Object[] {
                aisleListId, 
                "Aisle name (2743)", 
                aisleListId,
                "Checkout below this point (2743)",
                "Approve above this point (2743)"
            };
        }
    }
    
    
    public MightyORM orm() {
        return _orm;
    }

    /**
     * No selector is set here; setSelector must be called before promise() or any selector-based
     * getter.
     */
    public ShoppingList(MightyORM orm) {
        _orm = orm;
    }
    
    public ShoppingList(MightyORM orm, Long listId) {
        this(orm);
        setSelector(new ShoppingListSelector(orm, listId));
    }

    /**
     * Triggers the selection on first use, because entityList() goes through promise().
     */
    @Override
    public String toString() {
        return entityList().toString();
    }
    
    public CursorBrowser<Entity> asBrowser()  {
        return selector().asBrowser();
    }
    
    /**
     * The first call starts the selection through promise(); later calls reuse the same promise.
     */
    public EntityList<Entity> entityList() {
        return promise().get();
    }

    public void setPromise(Promise<EntityList<Entity>> newPromise) {
        promise = newPromise;
    }

    public ShoppingListSelector selector()
    {
        return _selector;
    }

    /**
     * The promise is bound to the selector that produced it, so swapping selectors afterwards
     * would leave the two out of step.
     */
    public void setSelector(ShoppingListSelector selector) {
        if (promise != null) throw new RuntimeException("Can't change selector after promise has been made.");
        _selector = selector;
    }

    /**
     * Lazy: the query runs on the first call only, unless reloadedThis or setPromise replaces the
     * promise.
     */
    public Promise<EntityList<Entity>> promise() {
        if (promise == null) {
            promise = internalOpenList();
        }
        return promise;
    }

    protected Promise<EntityList<Entity>> internalOpenList() {
        return selector().select();
    }

    public long getListId() {
        return selector()._listId;
    }

    /**
     * Prefers the explicit context list id and otherwise uses the selected list's id;
     * createItemFromProduct copies products there.
     */
    public Long getContextListId() {
        return selector()._contextListId != null ? selector()._contextListId : selector()._listId;
    }

    public ShareTextFormatter getShareTextFormatter() {
        return selector()._shareTextFormatter;
    }

    public void setShareTextFormatter(ShareTextFormatter value) {
        selector()._shareTextFormatter = value;
    }

    /**
     * Runs a new selection and replaces the stored promise directly, so it is allowed even after a
     * promise exists, unlike setSelector.
     */
    public Promise<EntityList<Entity>> reloadedThis() {
        Promise<EntityList<Entity>> reloaded = selector().select();
        promise = reloaded;
        return reloaded;
    }

    /**
     * Null until the selection has loaded the list.
     */
    public ListEntity contextList() {
        return selector().mContextList;
    }

    /**
     * These settings matter only when the selector ignores saved sort options, and they take
     * effect on the next selection.
     */
    public boolean isGroupByAisles() {
        return selector()._isGroupByAisles;
    }

    public void setIsGroupByAisles(boolean value) {
        selector()._isGroupByAisles = value;
    }

    /**
     * Returns false whenever the features force no separator, whatever the stored flag says.
     */
    public boolean isCartSeparator() {
        return selector().sampleEntity().features().isForceNoSeparator() ? false : selector()._isCartSeparator;
    }

    public void setIsCartSeparator(boolean value) {
        selector()._isCartSeparator = value;
    }

    public void setIsSortByName(boolean value) {
        selector()._isSortByName = value;
    }


    @Deprecated
    public int getDraftCount() {
        return 0;
    }

    /**
     * Totals come from fields of the loaded list, with 0 when no list is loaded or a field has no
     * value.
     */
    public long getTotalCount() {
        return selector().mContextList != null? selector().mContextList.field("total_items").getLong(0) : 0;
    }

    public long getCheckedCount() {
        final ListEntity contextList = selector().mContextList;
        // Unlike the other totals, this checks hasField first, so a list without total_checked
        // counts as 0 checked.
        return contextList != null && contextList.hasField("total_checked") ? contextList.field("total_checked").getLong(0) : 0;
    }

    /**
     * Adds tax to the stored total, for example a total_price of 10.0 and a total_tax of 0.8 give
     * 10.8.
     */
    public float getTotalPrice() {
        return selector().mContextList != null ? (float) (selector().mContextList.field("total_price").getFloat(0f)
            + getTotalTax()) : 0;
    }

    public float getTotalPriceChecked() {
        return selector().mContextList != null ? (float) (selector().mContextList.field("total_price_checked").getFloat(0f)
                + getTotalTaxChecked()) : 0;
    }

    public float getTotalTax() {
        return selector().mContextList != null ? selector().mContextList.field("total_tax").getFloat(0f) : 0;
    }

	public float getTotalTaxChecked() {
	    return selector().mContextList != null ? selector().mContextList.field("total_tax_checked").getFloat(0f) : 0;
	}

	/**
	 * Same checked total as getTotalPriceChecked but without adding tax; the subtotal line of the
	 * stats uses it.
	 */
	public float getSubtotalPriceChecked() {
	    return selector().mContextList != null ? (float) (selector().mContextList.field("total_price_checked").getFloat(0f)) : 0;
	}

	public float getSubtotalTaxChecked() {
	    return selector().mContextList != null ? (float) (selector().mContextList.field("total_tax_checked").getFloat(0f)) : 0;
	}

    /**
     * Changes only the items whose checked state differs from the target, all within one UI
     * transaction; for example, checking all selects the unchecked items and sets them to true.
     */
    public Promise<?> selectAllItems(final boolean isSetCheck) {
        orm().startUITransaction();
        EntityList<Entity> items = filterItemsWithCheck(!isSetCheck);
        for(Entity e : items) {
            e.as(AbsItemEntity.class).isChecked().set(isSetCheck);
        }
        return orm().commitUITransaction("Select all items");
    }

	/**
	 * Despite its name, the parameter is the current checked state to match; rows that are not
	 * items are never returned.
	 */
	protected EntityList<Entity> filterItemsWithCheck(final boolean isSetCheck) {
	    EntityList<Entity> items = entityList().findAllEx(new EntityList.SimpleMatcher<Entity>() {

			@Override
	        public boolean isMatching(Entity entity) 
			{
				final AbsItemEntity abstractItem = entity instanceof AbsItemEntity ? (AbsItemEntity) entity : null;
				return (abstractItem != null && abstractItem.isChecked().getBool() == isSetCheck);
			}
	    });
		return items;
	}

	public ItemModelFeatures features() {
		return selector().sampleEntity().features();
	}

    public String formatShareText()
    {
        ShareTextFormatter f = selector()._shareTextFormatter;
        return f.formatShareText(this);
    }

    public ListStats formatStats()
    {
        ListStats result = new ListStats();
        result.line1 = formatStatsLine1();
        result.line2 = formatStatsLine2();
        return result;
    }

    /**
     * Example with 10 items, 4 checked, a total of 50 and a checked total of 20 (both with tax):
     * without subtotals this shows 6 remaining items costing 30; with subtotals on and checked
     * items present, it shows the checked subtotal and checked tax separately.
     */
    protected String formatStatsLine1()
    {
        if (!features().isShowListStats()) {
            return "";
        }
        long itemRemaining = getTotalCount() - getCheckedCount();
        long checkedItemCount = getCheckedCount();
        float priceTotalChecked = getTotalPriceChecked();
        float priceRemaining = getTotalPrice() - priceTotalChecked;
        float priceSubtotal = getSubtotalPriceChecked();
        float taxSubtotal = getSubtotalTaxChecked();
        return 
            SettingsWrapper.isShowSummarySubtotals() && checkedItemCount > 0 ?
                FormatHelper.getSubtotalString(Rx.string(R.string.title_subtotal), priceSubtotal, Rx.string(R.string.title_taxes), taxSubtotal) :
                FormatHelper.getStatsString(Rx.string(R.string.title_on_list), itemRemaining, priceRemaining);
    }

    /**
     * Shows the checked count and checked price with tax, under a total title when subtotals are
     * shown and under an in-cart title otherwise.
     */
    protected String formatStatsLine2()
    {
        if (!features().isShowListStats()) {
            return "";
        }
        long checkedItemCount = getCheckedCount();
        float priceTotalChecked = getTotalPriceChecked();
        return
            SettingsWrapper.isShowSummarySubtotals() && checkedItemCount > 0 ?
                FormatHelper.getStatsString(Rx.string(R.string.title_total), checkedItemCount, priceTotalChecked) :
                FormatHelper.getStatsString(Rx.string(R.string.title_in_cart), checkedItemCount, priceTotalChecked);
    }

    /**
     * The cast relies on the selector's filter keeping only AbsItemEntity rows.
     */
    public EntityList<AbsItemEntity> filterItems() {
        return (EntityList<AbsItemEntity>) selector().filterItems(entityList());
    }


    public int findTopPosition(String fieldName, Set<Long> newIds)
    {
        return entityList().findTopPositionOfIds(fieldName, newIds);
    }

    /**
     * Notifies observers of the URI of the sample's item class, so views of that class reload.
     */
    public void notifyDataChanges() {
        orm().notifyDataChange(selector().sampleEntity().getUriOfClass());
    }

    public Promise<AbsItemEntity> createItemFromProduct(ProductEntity product)
    {
        return product.copyToList(getContextListId());
    }

    /**
     * Searches the loaded listing by fullname and wraps the result in an already resolved promise,
     * with no database query.
     */
    public Promise<AbsItemEntity> findItemInList(String fullname) {
        AbsItemEntity found = (AbsItemEntity) entityList().find("fullname", fullname);
        return new Promise<AbsItemEntity>().set(found);
    }

    /**
     * Builds plain share text from a listing that is already loaded, with one line per header,
     * separator or item.
     */
    public static class ShareTextFormatter extends MightyORMService implements ModelFields.ItemModelCalcFields {

        public ShareTextFormatter(RenvaTro orm) {
            super(orm);
        }

        /**
         * Aisle headers and the cart separator become "** title **" lines, and each item becomes
         * one row from DetailsFormatter. Items are prefixed with "[ ] " while showCounter is
         * false, and with their running number otherwise. The cart separator check comes first, so
         * its branch is taken before the item branch.
         */
        public String formatShareText(ShoppingList list)
        {
            String result = "";
            int counter = 1;
            boolean showCounter = false;
            for (Entity e : list.entityList()) {
                if (e instanceof CartSeparatorEntity) {
                    result += "** " + Rx.string(R.string.title_cart) + " **\n";
                } else if (e instanceof AisleEntityProjection) {
                    result += "** " + e.getField(AisleEntityProjection.AISLE_NAME) + " **\n";
                } else if (e instanceof AbsItemEntity) {
                    AbsItemEntity item = (AbsItemEntity) e;
                    final DetailsFormatter df = new DetailsFormatter();
                    df.populate(e);
                    String s = String.valueOf(counter) + ". ";
                    result += (showCounter ? s : "[ ] ") + df.getShareRow(item.orm(), item.isHide1each()) + "\n";
                    counter++;
                }
            }
            return result;
        }
    }

}
