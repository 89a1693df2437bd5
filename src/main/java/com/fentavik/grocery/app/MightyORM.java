/*
 * Extends the RenvaTro ORM with the grocery app's setup, its per-account state and its services.
 * Construction maps table names to entity classes, and initialize() then registers the preferences
 * query interceptor, the watchers, listeners and bindings, the supported entities, the
 * dependencies between entities and the default column values per table. After the database opens,
 * the upgrade checks run, readiness is confirmed, and a backup may be restored. The current
 * account id and the list and aisle ids derived from it are cached in fields; clearCachedOptions()
 * resets them when the account or the current list changes. Services are reached through accessor
 * methods: some are created once and reused, others are created on each call.
 */
package com.fentavik.grocery.app;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.text.TextUtils;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.GroceryProvider;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.TaltaLioBackupAgentData;
import com.fentavik.grocery.db.DatabaseUpgradeService;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.entities.AccountPreferences;
import com.fentavik.grocery.entities.AisleEntity;
import com.fentavik.grocery.entities.BarcodeEntity;
import com.fentavik.grocery.entities.CemeteryRecordEntity;
import com.fentavik.grocery.entities.FavoriteItemEntity;
import com.fentavik.grocery.entities.HistoryItemEntity;
import com.fentavik.grocery.entities.ItemEntity;
import com.fentavik.grocery.entities.ListBehaviorService;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.entities.ListLinkEntity;
import com.fentavik.grocery.entities.MealDateEntity;
import com.fentavik.grocery.entities.MealEntity;
import com.fentavik.grocery.entities.MightyBindings;
import com.fentavik.grocery.entities.MightyCache;
import com.fentavik.grocery.entities.MightyEntityValueChangeListeners;
import com.fentavik.grocery.entities.MightyWatchers;
import com.fentavik.grocery.entities.PreferencesEntity;
import com.fentavik.grocery.entities.ProductEntity;
import com.fentavik.grocery.entities.ReceiptEntity;
import com.fentavik.grocery.entities.RecipeEntity;
import com.fentavik.grocery.entities.SchemaEntity;
import com.fentavik.grocery.entities.ShoppingListEntity;
import com.fentavik.grocery.entities.TodoItemEntity;
import com.fentavik.grocery.entities.UnitEntity;
import com.fentavik.grocery.entities.distribution.MealPlanEntity;
import com.fentavik.grocery.entities.distribution.PantryItemEntity;
import com.fentavik.grocery.entities.distribution.RecipeItemEntity;
import com.fentavik.grocery.models.ItemModelFeatures;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.selectors.ProductList;
import com.fentavik.grocery.selectors.ShoppingList;
import com.fentavik.grocery.services.AndroidBackupManager;
import com.fentavik.grocery.services.BarcodeService;
import com.fentavik.grocery.services.ProductImportService;
import com.fentavik.grocery.services.PropagateService;
import com.fentavik.grocery.services.VersionService;
import com.fentavik.grocery.ui.MightyWidgetProvider;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.ThisApp;
import com.fentavik.sync.BackupService;
import com.fentavik.sync.CloudService;
import com.renvatro.cursors.SweetSelector;
import com.renvatro.cursors.SweetSelectorCondition;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityFields;
import com.renvatro.main.EntityList;
import com.renvatro.main.EntityValues;
import com.renvatro.main.SQLiteStorage;
import com.renvatro.main.StorageDatabaseAdapter;
import com.renvatro.main.SweetBackup;
import com.renvatro.main.SweetCache;
import com.renvatro.main.SweetField;
import com.renvatro.main.RenvaTro;
import com.renvatro.main.RenvaTroService;
import com.renvatro.main.Transaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Entry point to the grocery database. It adds account-scoped selectors, the transaction and
 * backup classes, the lazily cached account, list and aisle ids, and the service accessors.
 */
@SuppressLint("NewApi")

public class MightyORM extends RenvaTro
    implements ModelFields.TaltaLioTableNames, EntityFields
{
    /**
     * The entity classes treated as syncable. syncableClasses() copies them into a set in this
     * order, and the constructor uses them to fill classByTableName.
     */
    final public Class<?>[] internalSyncableEntityClasses = new Class<?>[] {
        ListEntity.class, ListLinkEntity.class,
        AisleEntity.class,
        ItemEntity.class, ProductEntity.class,
        RecipeEntity.class, RecipeItemEntity.class,
        MealEntity.class, ReceiptEntity.class, HistoryItemEntity.class,
        UnitEntity.class, BarcodeEntity.class, CemeteryRecordEntity.class
    };
    /**
     * Filled on the first call to syncableClasses(). Because it is a LinkedHashSet, iteration
     * keeps the order of internalSyncableEntityClasses.
     */
    public Set<Class<? extends Entity>> setOfSyncableEntityClasses = new LinkedHashSet<Class<? extends Entity>>();

    /**
     * Lookup from table name to entity class. It holds every syncable class plus "accounts", and
     * is filled only in the constructor.
     */
    public final Map<String, Class<? extends Entity>> classByTableName
        = new HashMap<String, Class<? extends Entity>>();

    ///////////////////////////////////////////////////////////////////////

    Long mAccountId;

    /**
     * A message held for callers of getTerminalMessage(); it is only ever read and written through
     * that getter and its setter here.
     */
    String mTerminalMessage;

    /**
     * Lazily filled caches of ids for the current account. A null means "not computed yet".
     * clearCachedOptions() nulls them all so the next accessor call queries again.
     */
    Long currentListId, favoritesListId, anyListId, otherAisleId, standardFavoritesListId;
    /**
     * Cached preferences of the current account. It is reset to null by clearCachedOptions().
     */
    AccountPreferences preferences;

    /**
     * Created and initialised in initialize(), in the order watchers, listeners, bindings.
     */
    private MightyWatchers watchers;
    private MightyBindings bindings;
    private MightyEntityValueChangeListeners listeners;
    /**
     * Created on the first call to cache().
     */
    private MightyCache _cache;

    /**
     * Created once in the constructor and returned unchanged by androidBackup().
     */
    final AndroidBackupManager mAndroidBackupManager;

    //////////////////////////////////////////////////////////////////////

    public abstract static class MightyServiceGroup<ORMClass extends RenvaTro, ChildClass extends RenvaTroService>
    {
        /**
         * Set once by the constructor; children receive this ORM in init().
         */
        private ORMClass _orm;

        public ORMClass orm() {
            return _orm;
        }

        public MightyServiceGroup(ORMClass orm)
        {
            this._orm = orm;
        }

        /**
         * Subclasses add their services here. The list is nulled at the end of init(), so children
         * must be added before init() runs.
         */
        protected List<ChildClass> children = new ArrayList<ChildClass>();

        /**
         * Passes the ORM to every child with setORM, then drops the list. A second call to init()
         * would fail on the null list, so it must run exactly once.
         */
        public void init()
        {
            for(ChildClass w: children) {
                w.setORM(orm());
            }
            children = null;
        }
    }

    //////////////////////////////////////////////////////////////////////

    @Override
    protected void initialize() {
        // The base setup runs first, so storage() is available for the interceptor set just below.
        super.initialize();

        // Routes queries on the "preferences" table through MightyQueryInterceptor instead of
        // plain SQL.
        storage().setSQLInterceptor(new MightyQueryInterceptor(this));

        // Each helper is constructed and then initialised before the next one is created. All
        // three receive this ORM.
        watchers = new MightyWatchers(this);
        watchers.init();
        listeners = new MightyEntityValueChangeListeners(this);
        listeners.init();
        bindings = new MightyBindings(this);
        bindings.init();

        // Entity and projection classes passed to supportEntities, including the ShoppingList and
        // ProductList projections and separator types.
        Class<?>[] supported = {
                ListEntity.class, ItemEntity.class, AisleEntity.class,
                MealEntity.class, MealDateEntity.class,
                ShoppingList.ItemEntityProjection.class, ShoppingList.AisleEntityProjection.class, ShoppingList.CartSeparatorEntity.class,
                ShoppingList.ApproveSeparatorEntity.class, ProductList.ProductEntityProjection.class
        };
        supportEntities(Arrays.asList(supported));

        // Dependencies and defaults are registered after the entities are declared supported.
        populateDependencies();

        populateTableDefaults();

        // Outside tests, the transaction count is limited to 10 by setLimitTransactionCount. Under
        // tests no limit is set here.
        if(! TestHelper.isUnderTests()) {
            setLimitTransactionCount(10L);
        }
    }

    /**
     * Declares with dependencyOf which entity class depends on which. For example, MealPlanEntity
     * is listed against MealEntity, ItemEntity, PantryItemEntity and RecipeItemEntity. Several
     * classes appear on both sides, such as PantryItemEntity and RecipeItemEntity, which are each
     * listed against the other.
     */
    protected void populateDependencies() {
        dependencyOf(MealEntity.class, RecipeEntity.class);

        dependencyOf(MealPlanEntity.class, MealEntity.class);
        dependencyOf(MealPlanEntity.class, ItemEntity.class);
        dependencyOf(MealPlanEntity.class, PantryItemEntity.class);
        dependencyOf(MealPlanEntity.class, RecipeItemEntity.class);

        dependencyOf(PantryItemEntity.class, ItemEntity.class);
        dependencyOf(PantryItemEntity.class, FavoriteItemEntity.class);
        dependencyOf(PantryItemEntity.class, MealEntity.class);

        dependencyOf(RecipeItemEntity.class, MealEntity.class);
        dependencyOf(RecipeItemEntity.class, ItemEntity.class);
        dependencyOf(RecipeItemEntity.class, PantryItemEntity.class);
        dependencyOf(RecipeItemEntity.class, FavoriteItemEntity.class);

        dependencyOf(ProductEntity.class, AisleEntity.class);
        dependencyOf(ItemEntity.class, ListEntity.class);
        dependencyOf(ListLinkEntity.class, ListEntity.class);
    }

    /**
     * Fills defaultTableValues with one fresh EntityValues per table name. All values are strings,
     * and the flag columns use "0" or "1". A table not listed here gets no entry in this map.
     */
    public void populateTableDefaults()
    {
        EntityValues values = new EntityValues();
        values.put("increment", "1");
        values.put("is_visible", "1");
        values.put("is_system", "0");
        values.put("order_idx", "0");
        values.put("revision_code", "0");

        // Units default to visible, non-system, with increment 1.
        defaultTableValues.put("units", values);

        values = new EntityValues();
        // aislesconfig_id is put with an explicit null. New lists default to listtype "shopping",
        // zero totals and is_outdated "1".
        values.put("aislesconfig_id", null);
        values.put("listtype", "shopping");
        values.put("total_items", "0");
        values.put("total_checked", "0");
        values.put("total_draft", "0");
        values.put("is_system", "0");
        values.put("order_idx", "0");
        values.put("revision_code", "0");
        values.put("is_hidden", "0");
        values.put("is_outdated", "1");
        values.put("is_anylist", "0");
        values.put("is_ignore_anylist", "0");

        defaultTableValues.put("lists", values);

        values = new EntityValues();
        values.put("revision_code", "0");

        defaultTableValues.put("list_links", values);

        values = new EntityValues();
        values.put("is_visible", "1");
        values.put("is_system", "0");
        values.put("order_idx", "0");
        values.put("revision_code", "0");

        defaultTableValues.put("aisles", values);

        // Products default to source_id "1", aisle_id "1", quantity "1", units "ea" and unchecked.
        // Unlike items and recipe items, they default to is_linked "0".
        values = new EntityValues();
        values.put("source_id", "1");
        values.put("aisle_id", "1");
        values.put("quantity", "1");
        values.put("units", "ea");
        values.put("coupon_type", "0");
        values.put("is_tax_before_discount", "0");

        values.put("is_checked", "0");
        values.put("is_postponed", "0");
        values.put("is_draft", "0");
        values.put("is_searchable", "1");
        values.put("is_linked", "0");

        values.put("order_idx", "0");
        values.put("revision_code", "0");

        defaultTableValues.put("products", values);

        // Items default to group_sort "10" and is_linked "1", with the same aisle, quantity and
        // unit defaults as products.
        values = new EntityValues();
        values.put("group_sort", "10");
        values.put("aisle_id", "1");
        values.put("quantity", "1");
        values.put("units", "ea");
        values.put("coupon_type", "0");

        values.put("is_tax_before_discount", "0");
        values.put("is_checked", "0");
        values.put("is_postponed", "0");
        values.put("is_draft", "0");
        values.put("is_searchable", "1");

        values.put("is_linked", "1");

        values.put("order_idx", "0");
        values.put("revision_code", "0");

        defaultTableValues.put("items", values);

        // Recipe items share the item defaults but carry no is_checked or is_draft entry.
        values = new EntityValues();
        values.put("group_sort", "10");
        values.put("aisle_id", "1");
        values.put("quantity", "1");
        values.put("units", "ea");
        values.put("coupon_type", "0");

        values.put("is_tax_before_discount", "0");
        values.put("is_postponed", "0");
        values.put("is_searchable", "1");

        values.put("is_linked", "1");

        values.put("order_idx", "0");
        values.put("revision_code", "0");

        defaultTableValues.put("recipe_items", values);

        values = new EntityValues();
        values.put("is_checked", "0");
        values.put("order_idx", "0");
        values.put("revision_code", "0");

        defaultTableValues.put("meals", values);

        // History items default to is_linked "0", like products, and carry no group_sort.
        values = new EntityValues();
        values.put("aisle_id", "1");
        values.put("quantity", "1");
        values.put("units", "ea");
        values.put("coupon_type", "0");

        values.put("is_tax_before_discount", "0");
        values.put("is_checked", "0");
        values.put("is_postponed", "0");
        values.put("is_searchable", "1");
        values.put("is_linked", "0");

        values.put("order_idx", "0");
        values.put("revision_code", "0");

        defaultTableValues.put("history_items", values);

        values = new EntityValues();
        values.put("is_modified", "1");

        defaultTableValues.put("barcodes", values);

        // Accounts default to status "ok", active and owner, with both revision codes at "0" and
        // every backup and cloud flag off.
        values = new EntityValues();
        values.put("status", "ok");
        values.put("cloud_revision_code", "0");
        values.put("local_revision_code", "0");
        values.put("is_active", "1");
        values.put("is_owner", "1");

        values.put("revision_code", "0");
        values.put("backup_success", "0");
        values.put("is_backup_oncloud", "0");
        values.put("is_lists_oncloud", "0");
        values.put("is_auto_backup", "0");

        defaultTableValues.put("accounts", values);

        values = new EntityValues();
        values.put("revision_code", "0");

        defaultTableValues.put("record_cemetery", values);
    }

    @Override
    protected void onAfterDatabaseOpen()
    {
        // Runs the base open handling first, then initialises GroceryProvider with this ORM before
        // the upgrade service starts its work.
        super.onAfterDatabaseOpen();

        GroceryProvider.getInstance().init(this);

        DatabaseUpgradeService dbUpgrader = new DatabaseUpgradeService(this);

        dbUpgrader.onAfterDatabaseOpen();

        // Waits for the readiness check, which may switch to a valid account, so that the locale
        // step below runs only against a usable account.
        requestIsReadyToGo().awaitSafe();
        if(isReadyToGo()) {
            boolean isLanguageChanged 	= SettingsWrapper.isLanguageChanged();
            // When the language has changed, the locale-specific records are ensured and the
            // speech settings reset. The flag is then cleared so this runs once per change.
            if(isLanguageChanged) {
                dbUpgrader.ensureLocaleSpecificDatabaseRecords();
                SettingsWrapper.resetSpeechSettings();
                SettingsWrapper.setIsLanguageChanged(false);
            }
            MightyLog.g("Is language changed: %s via MightyORM", isLanguageChanged);
        }

        // Restore from Android Backup
        if (dbOpener().isCreated && TaltaLioBackupAgentData.isBackupAgentAttemptedRestore) {
            androidBackup().forceRestoreBackup().awaitSafe();
            BackupService backupService = backupService();
            backupService.setNeedsSyncLock(false);
            boolean restored = backupService.hasBackupForBackupAgent().get();
            if(restored) {
                backupService.restoreFromBackupAgent().awaitSafe();
            }
        }

        // Confirm the current version once the database is created
        if(dbOpener().isCreated) {
            VersionService.instance().confirmUpdated();
        }
    }

    @Override
    protected void onCommittedTransaction(Transaction tx) {
        super.onCommittedTransaction(tx);

        if (! tx.isReceivedFromCloud()) {
            Set<Long> ids = tx.getAffectedAccountIds();
            if (ids.size() > 0) {
                TaltaLioApp.app().sync().syncAccounts(ids);
            }
        }
        // Any changed transaction, local or from the cloud, stamps the last data-change time.
        if(tx.isChanged()) {
            SettingsNew.lastDataChangeTimestamp().setCurrentTime();
        }
    }

    @Override
    public void prepareSelector(SweetSelector<?> selector)
    {
        super.prepareSelector(selector);

        boolean isAccountEntity = sampleOf(selector.type()).canFilterByAccount();
        if(! isAccountEntity) {
            selector.setIsFilterByAccount(false);
        }
        else {
            if(selector.isFilterByAccount() == null) {
                selector.setIsFilterByAccount(transaction().isFilterByAccount());
            }
            if(selector.isFilterByAccount()) {
                selector.setAccountId(transaction().accountId());
            }
        }
    }

    /**
     * Returns the shared set, filling it from internalSyncableEntityClasses only when it is empty.
     * The constructor's call works because field initializers have already run by then.
     */
    public Set<Class<? extends Entity>> syncableClasses() {
        if(setOfSyncableEntityClasses.size() <= 0) {
            for(Class<?> c: internalSyncableEntityClasses) {
                @SuppressWarnings("unchecked")
                Class<? extends Entity> entityClass = (Class<? extends Entity>) c;
                setOfSyncableEntityClasses.add(entityClass);
            }
        }
        return setOfSyncableEntityClasses;
    }

    ///////////////////////////////////////////////////////////////////////

    public MightyORM()
    {
        // "accounts" is added explicitly because AccountEntity is not among the syncable classes.
        classByTableName.put("accounts", AccountEntity.class);

        // Each table name is taken from a sample instance of its class, so the mapping follows
        // getTableName() rather than the class name.
        for(Class<? extends Entity> c: syncableClasses()) {
            Entity sample = sampleOf(c);
            classByTableName.put(sample.getTableName(), c);
        }

        mAndroidBackupManager = new AndroidBackupManager();
    }

    /**
     * Transaction type produced by newTransactionInstance(). It narrows orm() to MightyORM and
     * supplies an account id when the base transaction has none.
     */
    public static class MightyTransaction extends Transaction
    {
        public MightyTransaction(RenvaTro orm, StorageDatabaseAdapter storage, SweetCache cache)
        {
            super(orm, storage, cache);
        }

        @Override
        public MightyORM orm() {
            return (MightyORM) super.orm();
        }

        /**
         * A null base account id falls back to the ORM's current account id, which comes from the
         * schema. A set id is returned unchanged.
         */
        @Override
        public Long accountId() {
            Long accountId = super.accountId();
            return accountId == null ? orm().accountId() : accountId.longValue();
        }
    }

    /**
     * Transaction body whose orm() is typed as MightyORM, so run() can reach the services without
     * casting.
     */
    public static abstract class MightyTransactionRunnable< T >
        extends RenvaTro.TransactionRunnable< T >
    {
        public MightyTransactionRunnable(String title) {
            super(title);
        }

        @Override
        public MightyORM orm() {
            return (MightyORM) super.orm();
        }

    }

    /**
     * Supplies Entity.Defaulter objects. Those built here compute their value in evaluate() rather
     * than storing it up front.
     */
    public static class DefaultsService extends MightyORMService {
        public DefaultsService(RenvaTro orm) {
            super(orm);
        }

        // Defaulter instances
        public Entity.Defaulter currentTime() {
            return new Entity.DefaulterOfCurrentTime();
        }

        public Entity.Defaulter uid() {
            return new Entity.DefaulterOfUID(orm());
        }

        /**
         * Evaluates to the units service's getEach() result at the time the default is applied.
         */
        public Entity.Defaulter units() {
            return new Entity.Defaulter() {
                @Override
                protected String evaluate() {
                    return DefaultsService.this.orm().unitsService().getEach();
                }
            };
        }

        /**
         * Evaluates to the platform's localized "untitled" string.
         */
        public Entity.Defaulter untitled() {
            return new Entity.Defaulter() {
                @Override
                protected String evaluate() {
                    return Rx.string(android.R.string.untitled);
                }
            };
        }

        /**
         * Evaluates to the tax-rate default held in SettingsWrapper.
         */
        public Entity.Defaulter taxRate() {
            return new Entity.Defaulter() {
                @Override
                protected String evaluate() {
                    return SettingsWrapper.getTaxRateDefault();
                }
            };
        }
    }

    private DefaultsService _defaultsService;
    /**
     * Created on first use and reused for the life of this ORM.
     */
    public DefaultsService defaultsService() {
        if(_defaultsService == null) {
            _defaultsService = new DefaultsService(this);
        }
        return _defaultsService;
    }

    ////////////////////////////////////////////////////////

    private UnitEntity.UnitsService _unitsService;
    /**
     * Lazily created services. Each accessor below builds its service on the first call and reuses
     * it afterwards. Accessors without a field here build a new service on every call.
     */
    private MealEntity.MealService _mealService;
    private AisleEntity.AisleService _aisleService;
    private ProductEntity.ProductService _productService;
    private AbsItemEntity.ItemEntityService _itemService;
    private RecipeEntity.RecipeService _recipeService;
    private ListBehaviorService _behaviorService;
    private ListEntity.ListService _listService;

    ///////////////////////////////////////////////////////////////////////

    public <T extends Entity> Promise<EntityList<T>> deleteDirect(Class<T> type, String conditions, Object[] conditionArgs)
    {
        SweetSelectorCondition<T> condition = new SweetSelectorCondition<T>(this, type, conditions, conditionArgs);
        condition.setIsFilterByAccount(false);

        return delete(condition);
    }

    /**
     * Selects the entity with the given uid under an explicit account id. prepareSelector still
     * decides whether account filtering is applied at all.
     */
    public <T extends Entity> Promise<T> loadEntity(Class<T> clazz, Long accountId, String uid)
    {
        SweetSelector<T> selector = new SweetSelectorCondition<T>(this, clazz,
                "uid = ?",
                new Object[] {uid});

        selector.setAccountId(accountId);

        return selectOne(selector);
    }

    /**
     * Sets no account id, so the selector's account filtering comes wholly from prepareSelector
     * and the current transaction.
     */
    @Deprecated
    public <T extends Entity> Promise<T> loadEntityByUID(Class<T> clazz, String uid)
    {
        SweetSelector<T> selector = new SweetSelectorCondition<T>(this, clazz,
                "uid = ?",
                new Object[] {uid});

        return selectOne(selector);
    }

    @Override
    public SweetBackup newBackuperInstance() {
        // The backup instance is a MightyBackup bound to this ORM.
        return new MightyBackup(this);
    }

    @Override
    protected Transaction newTransactionInstance()
    {
        // Each new transaction is a MightyTransaction, which supplies the account-id fallback used
        // by prepareSelector.
        return new MightyTransaction(this, storage(), cache);
    }

    ///////////////////////////////////////////////////////////////////////
    //
    //	SERVICES
    //
    ///////////////////////////////////////////////////////////////////////

    public Entity.EntityService entityService() {
        // Returns a new service on every call; nothing is cached.
        return new Entity.EntityService(this);
    }

    public UnitEntity.UnitsService unitsService() {
        if(_unitsService == null) {
            _unitsService = new UnitEntity.UnitsService(this);
        }
        return _unitsService;
    }

    public AisleEntity.AisleService aisleService() {
        if(_aisleService == null) {
            _aisleService = new AisleEntity.AisleService(this);
        }
        return _aisleService;
    }

    public ProductEntity.ProductService productService() {
        if(_productService == null) {
            _productService = new ProductEntity.ProductService(this);
        }
        return _productService;
    }

    public ProductImportService productImportService() {
        return new ProductImportService(this);
    }

    public AbsItemEntity.ItemEntityService itemService() {
        if(_itemService == null) {
            _itemService = new AbsItemEntity.ItemEntityService(this);
        }
        return _itemService;
    }

    public MealEntity.MealService mealService() {
        if(_mealService == null) {
            _mealService = new MealEntity.MealService(this);
        }
        return _mealService;
    }

    public ListEntity.ListService listService() {
        if(_listService == null) {
            _listService = new ListEntity.ListService(this);
        }
        return _listService;
    }

    public ShoppingListEntity.ShoppingListService shoppingListService() {
        return new ShoppingListEntity.ShoppingListService(this);
    }

    public RecipeEntity.RecipeService recipeService() {
        if(_recipeService == null) {
            _recipeService = new RecipeEntity.RecipeService(this);
        }
        return _recipeService;
    }

    public ListBehaviorService behaviorService() {
        if(_behaviorService == null) {
            _behaviorService = new ListBehaviorService(this);
        }
        return _behaviorService;
    }

    public MightyCache cache() {
        if(_cache == null) {
            _cache = new MightyCache(this);
        }
        return _cache;
    }

    public PropagateService propagateService() {
        return new PropagateService(this);
    }

    public ReceiptEntity.HistoryService historyService() {
        return new ReceiptEntity.HistoryService(this);
    }

    public BarcodeService barcodeService() {
        return new BarcodeService(this);
    }

    public PantryItemEntity.PantryService pantryService() {
        return new PantryItemEntity.PantryService(this);
    }

    public AccountEntity.AccountService accountService() {
        return new AccountEntity.AccountService(this);
    }

    public TodoItemEntity.TodoService todoService() {
        return new TodoItemEntity.TodoService(this);
    }

    /**
     * Returns a new service on every call, so flags set on one instance, such as isIgnoreDefaults
     * in the query interceptor, do not carry over to other callers.
     */
    public PreferencesEntity.PreferencesService preferencesService() {
        return new PreferencesEntity.PreferencesService(this);
    }

    public CloudService cloudService() {
        return new CloudService(this);
    }

    ////////////////////////////////////////////////////

    public CemeteryRecordEntity.CemeteryRecordService cemeteryService() {
        return new CemeteryRecordEntity.CemeteryRecordService(this);
    }

    public BackupService backupService() {
        return new BackupService(this);
    }

    /**
     * Casts the generic feature object of the item to ItemModelFeatures.
     */
    public ItemModelFeatures featuresOf(AbsItemEntity item) {
        return (ItemModelFeatures) featuresOfEntity(item);
    }

    /**
     * Looks up the features of a class by way of its sample instance.
     */
    protected ItemModelFeatures featuresOf(Class<? extends AbsItemEntity> itemClass) {
        return featuresOf((AbsItemEntity) sampleOf(itemClass));
    }

    ///////////////////////////////////////////////////////////////////////

    protected Promise<Boolean> mIsReadyToGo;

    /**
     * Starts a readiness check only if none has been requested yet, then returns the result of the
     * latest request's promise.
     */
    public boolean isReadyToGo() {
        if(mIsReadyToGo == null) {
            requestIsReadyToGo();
        }
        return mIsReadyToGo.get();
    }

    /**
     * Replaces any earlier promise with a new transaction. Its result is false when the database
     * is testing old versions. Otherwise the result is true if the current account id is among the
     * accounts valid for use. If it is not, and at least one valid account exists, the first one
     * becomes current. For example, current id 5 with valid ids [3, 7] switches to 3 and yields
     * true; with no valid accounts it yields false.
     */
    public Promise<Boolean> requestIsReadyToGo() {
        mIsReadyToGo = inTransaction(new MightyTransactionRunnable<Boolean>("Is ready to go") {
            @Override
            public void run() {
                if(MightyORM.this.dbOpener().isTestingOldVersions()) {
                    promise().set(false);
                }
                else {
                    long accountId = MightyORM.this.accountId();
                    EntityList<AccountEntity> accounts = orm().accountService().selectAccountsValidForUse().get();
                    boolean assured = accounts.asIdListing().contains(accountId);
                    if(! assured && accounts.size() > 0) {
                        MightyORM.this.setAccountId(accounts.get(0).getId());
                        assured = true;
                    }
                    promise().set(assured);
                }
            }
        });
        return mIsReadyToGo;
    }

    ///////////////////////////////////////////////////////////////////////

    public SchemaEntity schema() {
        // Reads the single SchemaEntity row, which holds the stored current account id.
        return selectOne(SchemaEntity.class).get();
    }

    /**
     * Cached after the first read from the schema, with 0L passed as the fallback.
     * clearAccountId() forces a fresh read.
     */
    public long accountId() {
        if(mAccountId == null) {
            mAccountId = schema().accountId().getLong(0L);
        }
        return mAccountId;
    }

    public void clearAccountId() {
        mAccountId = null;
    }

    /**
     * newAccountId must be non-null, because it is unboxed for comparison with the primitive
     * accountId().
     */
    public Promise<Long> setAccountId(final Long newAccountId) {
        Promise<Long> result = null;
        // The same id only clears the cached options and returns an already-resolved promise, with
        // no write.
        if(accountId() == newAccountId) {
            clearCachedOptions();
            result = new Promise<Long>().set(newAccountId);
        }
        else {
            MightyLog.i("Set account id: %s", newAccountId);
            result = inTransaction(new MightyTransactionRunnable<Long>("Set account id") {
                @Override
                public void run() {
                    // Saves the new id to the schema, clears the caches derived from the old
                    // account, then updates mAccountId, so later lookups use the new account.
                    SchemaEntity schema = MightyORM.this.schema();
                    schema.accountId().set(newAccountId);
                    transaction().save(schema);
                    MightyORM.this.clearCachedOptions();
                    mAccountId = newAccountId;
                    // If the account row exists, it is marked current with revision tracking off,
                    // a current shopping list is ensured, and its settings are restored. A missing
                    // account skips all three steps.
                    AccountEntity acc = (AccountEntity) orm().selectOne(AccountEntity.class, newAccountId).get();
                    if(acc != null) {
                        acc.setRevisionTracking(false);
                        acc.isCurrent().set(true);
                        transaction().save(acc);
                    }
                    if(acc != null) {
                        orm().accountService().ensureCurrentShoppingList(acc);
                    }
                    if(acc != null) {
                        orm().preferencesService().restoreSettingsFromAccount(acc);
                    }
                    // The promise is resolved before the speech settings are refreshed and before
                    // the undo history is cleared; outside tests the undo history is always
                    // cleared.
                    promise().set(newAccountId);

                    // Re-init speech recognition settings
                    SettingsWrapper.ensureSpeechRecognitionSettings();

                    if(! TestHelper.isUnderTests()) {
                        orm().clearUndo();
                    }
                }
            });
        }
        return result;
    }

    /**
     * Nulls every lazily cached id and the cached preferences, and clears the units cache. The
     * next accessor call recomputes each value for the current account.
     */
    public void clearCachedOptions()
    {
        currentListId = null;
        anyListId = null;
        standardFavoritesListId = null;
        otherAisleId = null;
        favoritesListId = null;
        preferences = null;
        unitsService().clearUnitsCache();
    }

    public AccountEntity account() {
        return selectOne(AccountEntity.class, accountId()).get();
    }

    /**
     * Read from the current account on first use. It is reset by clearCachedOptions().
     */
    public AccountPreferences preferences() {
        if(preferences == null) {
            preferences = account().preferences();
        }
        return preferences;
    }

    /**
     * Maps a missing current list to 0, so callers get a primitive.
     */
    public long currentListIdSafe() {
        Long id = currentListId();
        return id != null ? id : 0;
    }

    /**
     * On first use, asks the account service to ensure a current shopping list and caches the
     * returned id, which may be null.
     */
    public Long currentListId() {
        if(currentListId == null) {
            currentListId = accountService().ensureCurrentShoppingList();
        }
        return currentListId;
    }

    public boolean hasCurrentList() {
        return currentListId() != null;
    }

    /**
     * Changes the current list only when the list service approves the id for the current account.
     * The caches are then cleared, the new value is cached directly, and the widget is refreshed.
     * A refused id changes nothing.
     */
    public Promise<Boolean> setCurrentListId(final Long value) {
        return inTransaction(new MightyTransactionRunnable<Boolean>("Change current list") {
            @Override
            public void run() {
                AccountEntity account = MightyORM.this.account();
                if(orm().listService().canBeCurrentShoppingList(value, account.getId())) {
                    account.currentListId().set(value);
                    transaction().save(account);
                    MightyORM.this.clearCachedOptions();
                    currentListId = value;
                    MightyWidgetProvider.onUpdate(ThisApp.context());
                }
            }
        });
    }

    /**
     * Cached favorites list of the current list. It is resolved through favoritesListIdForList, so
     * it falls back to the standard favorites list.
     */
    public Long currentFavoritesListId() {
            if(favoritesListId == null) {
                favoritesListId = favoritesListIdForList(currentListId());
            }
            return favoritesListId;
    }

    /**
     * Caches 0 when the list service finds no any-list. A missing list is therefore not queried
     * again until clearCachedOptions() runs.
     */
    public long anyListId() {
        Long result = anyListId;
        if(result == null) {
            result = listService().getAnylistId(accountId());
            anyListId = result != null ? result : 0;
        }
        return anyListId;
    }

    /**
     * Finds the system favorites list with no parent. The value is cached even when the query
     * yields the 0L fallback.
     */
    public long favoritesListId() {
        Long result = standardFavoritesListId;
        if(result == null) {
            result = ((SweetField) valueOf("_id", ListEntity.class)
                    .where("(listtype = ?) AND is_system = 1 AND parent_id IS NULL", new Object[] {"favorites"}).get())
                    .getLong(0L);
            standardFavoritesListId = result;
        }
        return result;
    }

    /**
     * Ensures the "other" aisle exists for the current account and caches its id.
     */
    public long otherAisleId() {
        Long result = otherAisleId;
        if(result == null) {
            result = aisleService().ensureOtherAisleEntity(accountId()).getId();
            otherAisleId = result;
        }
        return result;
    }

    /**
     * Runs in a transaction and blocks on get(). Returns the id of a list whose parent_id is
     * dstListId if one exists, otherwise the standard favorites id. For example, list 12 with a
     * favorites child 40 gives 40; list 13 with no child gives favoritesListId().
     */
    public long favoritesListIdForList(final Long dstListId) {
        return inTransaction(new RenvaTro.TransactionRunnable<Long>("Get Favorites list for given list") {
            @Override
            public void run() {
                Long result = MightyORM.this.favoritesListId();
                ListEntity favList = orm().selectOne(ListEntity.class,
                        "parent_id = ?",
                        new Object[] {dstListId}).get();
                if(favList != null) {
                    result = favList.getId();
                }
                promise().set(result);
            }
        }).get();
    }

    /**
     * A null item gives 0. Otherwise the item's list's first cached child list is used if it is a
     * favorites list, and any other case falls back to the standard favorites id. Only the first
     * child list is examined.
     */
    public long selectFavoritesListIdForItem(final AbsItemEntity item) {
        long result;
        if(item == null) {
            result = 0;
        }
        else {
            EntityList<ListEntity> cachedLists = item.list().cache().childLists();

            result = cachedLists.size() > 0 && cachedLists.get(0).isFavorites()
                    ? cachedLists.get(0).getId()
                    : favoritesListId();
        }
        return result;
    }

    ///////////////////////////////////////////////////////////////////////

    public static class Pair<T1, T2> {
        public T1 v1;
        public T2 v2;

        public Pair(T1 v1, T2 v2)
        {
            this.v1 = v1;
            this.v2 = v2;
        }

        @Override
        public String toString()
        {
            return v1 + ": " + v2;
        }
    }

    ///////////////////////////////////////////////////////////////////////
    //
    //  ANDROID BACKUP
    //
    ///////////////////////////////////////////////////////////////////////

    public AndroidBackupManager androidBackup() {
        return mAndroidBackupManager;
    }

    ///////////////////////////////////////////////////////////////////////

    public void logTransactionsTillDepth(int targetDepth) {
        int k = getUndoDepth();
        if(targetDepth >= k) {
            MightyLog.i("Transaction target is out limits.");
        }
        MightyLog.i("Transaction target: " + targetDepth);
        for(int i = k - 1; i >= targetDepth; i -- ) {
            MightyLog.i("Transaction [%s]: %s", i, transactions.get(i));
        }
    }

    /**
     * Reads schema_version with 154 as the fallback and narrows it to int.
     */
    public int selectCurrentSchemaVersion() {
        long realSchemaVersion = valueOf("schema_version", SchemaEntity.class).getLong(154L);
        return (int) realSchemaVersion;
    }

    public String getTerminalMessage() {
        return mTerminalMessage;
    }

    public void setTerminalMessage(String msg) {
        mTerminalMessage = msg;
    }

    ///////////////////////////////////////////////////////////////////////

    public static class MightyQueryInterceptor implements SQLiteStorage.QueryInterceptor {

        private MightyORM _orm;

        public MightyORM orm() {
            return _orm;
        }

        MightyQueryInterceptor(MightyORM orm) {
            _orm = orm;
        }

        @Override
        public boolean isApplicable(String tableName) {
            return TextUtils.equals("preferences", tableName);
        }

        @Override
        public Cursor query(String tableName, String[] projection, String sql, String[] sqlPlaceholders, String orderBy) {
            EntityList<PreferencesEntity> entities = select();
            return entities.toCursor();
        }

        @Override
        public Set<String> columnsOfTable(String tableName) {
            return select().columns();
        }

        // Preferences as an entity list, without defaults
        protected EntityList<PreferencesEntity> select() {
            // isIgnoreDefaults is set on a freshly created service, so only this listing skips the
            // defaults.
            PreferencesEntity.PreferencesService service = orm().preferencesService();
            service.isIgnoreDefaults = true;
            return service.preferencesAsEntityList();
        }
    }
}
