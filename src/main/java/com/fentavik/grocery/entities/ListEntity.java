/*
 * Models one row of the lists table as an entity and holds the list-wide actions on its items,
 * links and settings. Type-specific rules (which item class is used, whether it can be deleted,
 * how its name is formatted) are delegated to a behavior object from the ORM's behavior service.
 * Parent and child links live in list_links; superlists and sublists are loaded lazily and dropped
 * together with the cache. Actions that write run inside ORM transactions and return promises. The
 * nested ListService builds list-type filters, selects lists by type, recomputes per-list
 * statistics and queues a single background widget refresh.
 */
package com.fentavik.grocery.entities;

import android.content.res.Resources;
import android.text.TextUtils;

import com.taltalio.lib.SortingOptionsDialog;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyEntity;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.models.ListTypeModel;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.MightyWidgetProvider;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.fentavik.lib.UIHelper;
import com.renvatro.main.BaseEntity;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.SweetField;
import com.renvatro.main.RenvaTro;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements Photos, Sortable and SyncWithCloud from the ORM, and takes listtype constants and
 * field names from ModelFields.
 */
public class ListEntity extends MightyEntity implements ModelFields.ListModelFields, ModelFields.ListTypeModelConsts,
        Entity.Photos, Entity.Sortable, Entity.SyncWithCloud {

    /**
     * Lazily loaded lists that link to this one as parent; null means not loaded yet, and
     * clearCache resets it to null.
     */
    private EntityList<ShoppingListEntity> _superlists;
    /**
     * Lazily loaded lists linked under this one as children; null means not loaded yet.
     */
    private EntityList<ShoppingListEntity> _sublists;
    /**
     * Raw sort_options strings keyed by class name and id, shared by every instance and kept until
     * clearSortOptionsCache runs.
     */
    public static final Map<String, String> _sortOptionsCache = new HashMap<>();

    /**
     * Prebuilt sort reader; sortOptions returns it as is when set, and builds a fresh reader on
     * each call when it is null.
     */
    SortingOptionsDialog.SortOptionsReader _options;

    public ListEntity(RenvaTro orm) {
        super(orm);
    }

    @Override
    public String getTableName() {
        return "lists";
    }

    /**
     * Both parent_id and aislesconfig_id point back into the lists table itself.
     */
    @Override
    public Map<String, String> references() {
        Map<String, String> res = new HashMap<>();
        res.put("parent_id", "lists");
        res.put("aislesconfig_id", "lists");
        return res;
    }

    /**
     * Lists sort by their manual order index, and rows with the same index keep a stable order by
     * _id.
     */
    @Override
    public String orderBy() {
        return "order_idx,_id";
    }

    @Override
    public boolean isNotNullField(String name) {
        // Adds name to the required fields on top of those the base entity demands.
        return "name".equals(name) || super.isNotNullField(name);
    }

    @Override
    public SweetField uid() {
        return field("uid");
    }

    public SweetField listtype() {
        return field("listtype");
    }

    public SweetField parentId() {
        return field("parent_id");
    }

    public SweetField comments() {
        return field("comments");
    }

    public SweetField isSystem() {
        return field("is_system");
    }

    public SweetField totalItems() {
        return field("total_items");
    }

    public SweetField aisleConfigId() {
        return field("aislesconfig_id");
    }

    @Override
    public String getName() {
        return getField("name");
    }

    public String getListType() {
        return getField("listtype");
    }

    /**
     * Querying superlists here caches the result, so the answer stays the same until clearCache
     * runs.
     */
    public boolean isSublist() {
        return superlists().size() > 0;
    }

    /**
     * Sum of the stored net price and tax, each 0 when missing; total_price 13 and total_tax 1.5
     * give 14.5.
     */
    public float totalPrice() {
        return getFieldFloat("total_price", 0.0F) + getFieldFloat("total_tax", 0.0F);
    }

    /**
     * The behavior is fetched from the ORM on every call, so each delegating method reflects the
     * current listtype.
     */
    public ListBehaviorService.AbsBehavior behavior() {
        return orm().behaviorService().behaviorOf(this);
    }

    @Override
    public boolean canDelete() {
        return behavior().canDelete();
    }

    @Override
    public Class<? extends Entity> getActualClass() {
        // Returns null when the behavior's list class is this object's own class, and that other
        // class otherwise.
        Class<? extends Entity> res = behavior().getListClass();
        if (res.equals(getClass())) res = null;
        return res;
    }

    @Override
    public void onBeforeInsert() {
        super.onBeforeInsert();
        // The default name comes from the platform's system resources, not from the app's own
        // strings.
        ensureFieldValue("name", Resources.getSystem().getString(android.R.string.untitled));
        // A single timestamp is taken so created and updated start with the same value.
        String now = FormatHelper.formatDbDate();
        ensureFieldValue("created", now);
        ensureFieldValue("updated", now);

        // Any ordinary list stored in the lists table has its aisle configuration pointed at the
        // any-list; the any-list itself is skipped so it does not refer to itself.
        if (canConfigAisles() && !isAnyList()) {
            ensureFieldValue("aislesconfig_id", orm().anyListId());
        }

        // Stats columns start at zero so the counts and totals are never missing before the first
        // updateStats run.
        if (hasStats()) {
            for (String f : ModelFields.SummaryModelFields.LIST_STATS_FIELDS) {
                ensureFieldValue(f, 0L);
            }
        }
    }

    public boolean hasStats() {
        return true;
    }

    /**
     * Only rows stored in the lists table can have aisles configured; a subclass that reports
     * another table name gets false here.
     */
    public boolean canConfigAisles() {
        return isListTable();
    }

    public boolean isListTable() {
        return TextUtils.equals(getTableName(), "lists");
    }

    @Override
    protected SweetField fieldInstance(String index) {
        // calc_listspecific_favorites is a computed field with no column behind it: it reads "1"
        // or "0" from the behavior each time it is accessed.
        if ("calc_listspecific_favorites".equals(index)) {
            return new Entity.EntitySweetField(this, index) {
                @Override
                public String get() {
                    return ListEntity.this.behavior().isListSpecificFavorites() ? "1" : "0";
                }
            };
        } else {
            return super.fieldInstance(index);
        }
    }

    /**
     * The cast is valid because onCreateCache always builds a ListEntityCache.
     */
    @Override
    public ListEntityCache<?> cache() {
        return (ListEntityCache) super.cache();
    }

    @Override
    public BaseEntity.BaseEntityCache<?> onCreateCache() {
        return new ListEntityCache<>(this);
    }

    @Override
    public void loadCache() {
        // Warms the link lists together with the base cache so later isSublist or sublists calls
        // do not query.
        super.loadCache();
        superlists();
        sublists();
    }

    @Override
    public void clearCache() {
        // Dropping both link lists forces superlists and sublists to query again on next access.
        super.clearCache();
        _superlists = null;
        _sublists = null;
    }

    public EntityList<? extends AbsItemEntity> childItems() {
        return cache().childItems();
    }

    /**
     * Built on first use through a new ShoppingListService and then reused until clearCache.
     */
    public EntityList<ShoppingListEntity> superlists() {
        if (_superlists == null) {
            ShoppingListEntity.ShoppingListService service = new ShoppingListEntity.ShoppingListService(orm());
            _superlists = service.selectSuperlists(getId()).get();
        }
        return _superlists;
    }

    public EntityList<ShoppingListEntity> sublists() {
        if (_sublists == null) {
            ShoppingListEntity.ShoppingListService service = new ShoppingListEntity.ShoppingListService(orm());
            _sublists = service.selectSublists(getId()).get();
        }
        return _sublists;
    }

    /**
     * Not cached: candidates are queried fresh on every call.
     */
    public EntityList<ShoppingListEntity> sublistCandidates() {
        ShoppingListEntity.ShoppingListService service = new ShoppingListEntity.ShoppingListService(orm());
        return service.selectSublistCandidates(getId()).get();
    }

    public Promise<EntityList<AisleEntity>> selectChildAisles() {
        // Account filtering is turned off, so aisles of this list are returned whatever account is
        // current.
        return orm().select(AisleEntity.class).where("list_id = ?", getId()).setIsFilterByAccount(false).promise();
    }

    /**
     * Falls back to the any-list id when this list has no aisle configuration of its own.
     */
    public long getEffectiveAisleConfigId() {
        long anyListId = orm().anyListId();
        return aisleConfigId().getLong(anyListId);
    }

    /**
     * The any-list always counts as customized; any other list counts as customized only when its
     * aisle configuration is set and differs from the any-list id, since a null value reads as 0
     * here.
     */
    public boolean isCustomizedAisles() {
        boolean res = true;
        if (!isAnyList()) {
            if (aisleConfigId().isNull()) res = false;
            else {
                long anyListId = orm().anyListId();
                if (aisleConfigId().getLong(0) == anyListId) res = false;
            }
        }
        return res;
    }

    /**
     * Offered only for list types in LISTTYPES_CUSTOMIZABLE_AISLES that still share the any-list's
     * aisles.
     */
    public boolean canCustomizeAisles() {
        return !isCustomizedAisles() && isKindOf(LISTTYPES_CUSTOMIZABLE_AISLES);
    }

    /**
     * name and calc_description come from the behavior; empty comments show as "-" in the comments
     * field, but calc_comments_in_list gives null for them.
     */
    @Override
    public String format(String name, String defaultValue) {
        if ("name".equals(name)) return behavior().formatName();
        if ("calc_description".equals(name)) return behavior().formatDetails();
        if ("comments".equals(name)) return TextUtils.isEmpty(defaultValue) ? "-" : defaultValue;
        if ("calc_comments_in_list".equals(name)) {
            String v = comments().get();
            return TextUtils.isEmpty(v) ? null : v;
        }
        return super.format(name, defaultValue);
    }

    /**
     * A superlist turns back into a shopping list and loses its links; a list that has parents is
     * refused with a toast; any other list is converted to a superlist.
     */
    public void toggleMasterList() {
        if (isSuperlist()) {
            convertSuperlistToShoppingList();
        } else if (isSublist()) {
            UIHelper.toast(R.string.msg_list_has_parents);
        } else {
            convertToSuperlist();
        }
    }

    /**
     * Creates the list-specific favorites when the behavior reports none, otherwise deletes them.
     */
    public void toggleListSpecificFavorites() {
        if (!behavior().isListSpecificFavorites()) createListspecificFavorites();
        else deleteListspecificFavorites();
    }

    /**
     * Starts from the global favorites list; for shopping lists and superlists it looks up a row
     * of this class whose parent_id is this list, and a missing row reads as 0 and so falls back
     * to the global id.
     */
    public long getListSpecificFavoritesId() {
        long res = orm().favoritesListId();

        if (isShoppingOrSuperlist()) {
            res = orm().valueOf("_id", this.getClass()).where("parent_id = ?", getId()).get().getLong(0);
            if (res <= 0) res = orm().favoritesListId();
        }

        return res;
    }

    /**
     * Reuses an existing favorites list whose parent_id is this list, so repeated calls create at
     * most one; a new one takes this list's name and is marked as a system list.
     */
    public Promise<FavoriteListEntity> createListspecificFavorites() {
        final ListEntity thisList = this;
        return orm().inTransaction(new RenvaTro.TransactionRunnable<FavoriteListEntity>("Create List-specific Favorites") {
            @Override
            public void run() {
                FavoriteListEntity favList = orm().selectOne(FavoriteListEntity.class,
                        "parent_id = ? AND listtype = ?", thisList.id().get(), "favorites").get();
                if (favList == null) {
                    favList = orm().newEntity(FavoriteListEntity.class, new RenvaTro.EntityCreator<FavoriteListEntity>() {
                        @Override
                        public void populate(FavoriteListEntity entity) {
                            entity.setName(thisList.getName());
                            entity.setField("listtype", "favorites");
                            entity.setField("parent_id", thisList.getId());
                            entity.setField("is_system", true);
                        }
                    }).get();
                }
                // Observers of this list are notified whether the favorites list was found or
                // newly created.
                thisList.notifyDataChange();
                promise().set(favList);
            }
        });
    }

    /**
     * Deletes every child list the cache reports and resolves the promise with the deleted lists.
     */
    public Promise<EntityList<? extends Entity>> deleteListspecificFavorites() {
        final ListEntity thisList = this;
        return orm().inTransaction(new RenvaTro.TransactionRunnable<EntityList<? extends Entity>>("Delete List-specific Favorites") {
            @Override
            public void run() {
                EntityList<ListEntity> children = ListEntity.this.cache().childLists();
                transaction().delete(children);
                thisList.notifyDataChange();
                promise().set(children);
            }
        });
    }

    /**
     * Returns this list plus its direct parents and direct children through list_links, one level
     * only, ordered by _id; for id 5 linked under 2 with child 9 the result is 2, 5, 9.
     */
    public EntityList<? extends ListEntity> selectInvolvedLists() {
        long listId = getId();
        String cond = "_id = ? " +
                "  OR _id IN (SELECT parent_id FROM list_links WHERE child_id = ?) " +
                "  OR _id IN (SELECT child_id  FROM list_links WHERE parent_id = ?) ";
        Object[] vars = {listId, listId, listId};
        return orm().select(getClass()).where(cond, vars).orderBy("_id").get();
    }

    public List<Long> getInvolvedListsEnum() {
        return selectInvolvedLists().asIdListing();
    }

    /**
     * Gives an empty list when no list has the given id, instead of failing.
     */
    public static List<Long> getInvolvedListsEnum(RenvaTro orm, long listId) {
        ListEntity list = orm.selectOne(ListEntity.class, (Long) listId).get();
        return list == null ? new ArrayList<Long>() : list.getInvolvedListsEnum();
    }

    /**
     * Comma-joined uids of lists linked above this one: the link rows whose child_id is this id
     * yield their parent_id lists.
     */
    public String getParentsEnum() {
        List<String> uids = getEnum("child_id", "parent_id");
        return TextUtils.join(",", uids);
    }

    /**
     * Comma-joined uids of lists linked below this one, found through link rows whose parent_id is
     * this id.
     */
    public String getChildrenEnum() {
        List<String> uids = getEnum("parent_id", "child_id");
        return TextUtils.join(",", uids);
    }

    /**
     * Fills the two column names into the SQL text, then binds only the list id; the names come
     * from the two callers above.
     */
    protected List<String> getEnum(String keyField, String valueField) {
        String sql = "SELECT L.uid AS uid FROM list_links LL INNER JOIN \tlists L ON L._id = LL.%value_field% WHERE LL.%key_field% = ?";
        sql = sql.replace("%key_field%", keyField).replace("%value_field%", valueField);
        return orm().rawQuery(Entity.class, sql).where(getId()).get().asListingOf("uid");
    }

    /**
     * Final so every subclass resolves the item class through the behavior in the same way.
     */
    public final Class<? extends AbsItemEntity> getChildEntityClass() {
        return behavior().getEntityClass();
    }

    /**
     * Asks a sample item of the behavior's class which column holds the reference to its list, so
     * the delete queries below work for any item class.
     */
    public String getChildFieldReferenceToParent() {
        AbsItemEntity childSample = orm().sampleOf(getChildEntityClass());
        return childSample.getParentFieldName();
    }

    public EntityList<? extends AbsItemEntity> selectItems() {
        return orm().select(getChildEntityClass()).where("list_id = ?", id().get()).get();
    }

    /**
     * Removes checked, not postponed items from this list and every directly linked list in one
     * transaction; the ??1 marker stands for the id list passed as the first argument.
     */
    public Promise<EntityList<? extends AbsItemEntity>> deleteCompleted() {
        String name = "Delete completed items";
        return orm().inTransaction(new RenvaTro.TransactionRunnable<EntityList<? extends AbsItemEntity>>(name) {
            @Override
            public void run() {
                String selection = String.format("%s IN (??1) AND is_checked = 1 AND is_postponed = 0",
                        getChildFieldReferenceToParent());
                EntityList<? extends AbsItemEntity> selectAll = orm().delete(getChildEntityClass(), selection, getInvolvedListsEnum()).get();
                promise().set(selectAll);
            }
        });
    }

    /**
     * Same as deleteCompleted without the checked and postponed tests, so every item of the
     * involved lists is removed.
     */
    public Promise<EntityList<? extends AbsItemEntity>> deleteAllItems() {
        String name = "Delete All items";
        return orm().inTransaction(new RenvaTro.TransactionRunnable<EntityList<? extends AbsItemEntity>>(name) {
            @Override
            public void run() {
                String selection = String.format("%s IN (??1)",
                        getChildFieldReferenceToParent());
                EntityList<? extends AbsItemEntity> selectAll = orm().delete(getChildEntityClass(), selection, getInvolvedListsEnum()).get();
                promise().set(selectAll);
            }
        });
    }

    public boolean isShoppingOrSuperlist() {
        return isShopping() || isSuperlist();
    }

    public boolean isShopping() {
        return isKindOf(new String[]{"shopping"});
    }

    public boolean isSuperlist() {
        return isKindOf(new String[]{"master"});
    }

    public boolean isFavorites() {
        return isKindOf(new String[]{"favorites"});
    }

    public boolean isPantry() {
        return isKindOf(new String[]{"pantry"});
    }

    public boolean isAnyList() {
        return isKindOf(new String[]{"anylist"});
    }

    public boolean isTodo() {
        return isKindOf(new String[]{"todo"});
    }

    /**
     * True when any given type equals the current listtype; with no arguments, or a listtype
     * matching none, it returns false.
     */
    public boolean isKindOf(String... strings) {
        boolean res = false;
        for (String s : strings) {
            if (TextUtils.equals(s, listtype().get())) {
                res = true;
                break;
            }
        }

        return res;
    }

    /**
     * Only a shopping list is changed to master; a list that is already a superlist or of another
     * type is left as it is.
     */
    public Promise<Boolean> convertToSuperlist() {
        String name = "Convert Superlist to Shopping list";
        return orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>(name) {
            @Override
            public void run() {
                if (isShoppingOrSuperlist() && !isSuperlist()) {
                    listtype().set("master");
                }
            }
        });
    }

    /**
     * The links go too because a plain shopping list keeps no parent or child lists.
     */
    public Promise<Boolean> convertSuperlistToShoppingList() {
        String name = "Convert Superlist to Shopping list";
        return orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>(name) {
            @Override
            public void run() {
                if (isSuperlist()) {
                    listtype().set("shopping");
                    deleteListLinks();
                }
            }
        });
    }

    /**
     * Removes links in both directions, where this list is parent and where it is child.
     */
    protected void deleteListLinks() {
        Long listId = getId();
        orm().delete(ListLinkEntity.class,
                "parent_id = ? OR child_id = ?",
                listId, listId);
    }

    /**
     * Counts postponed items across this list and its directly linked lists, so a postponed item
     * in a sublist also makes this true.
     */
    public Promise<Boolean> hasPostponedItems() {
        return orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Check if has postponed items") {
            @Override
            public void run() {
                List<Long> listsEnum = getInvolvedListsEnum();
                String selection = "list_id IN (??1) AND is_postponed = 1";
                boolean res = orm().countOf(behavior().getEntityClass()).where(selection, listsEnum).get() > 0;
                promise().set(res);
            }
        });
    }

    /**
     * Writes the involved ids straight into the SQL text, e.g. ids 3 and 7 give "list_id IN (3, 7)
     * AND is_postponed = 1", then clears the flag on each match.
     */
    public Promise<Boolean> unpostpone() {
        String name = "Un-postpone";
        return orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>(name) {
            @Override
            public void run() {
                String listsEnum = TextUtils.join(", ", selectInvolvedLists().asIdListing());
                String selection = String.format("list_id IN (%s) AND is_postponed = 1",
                        listsEnum);
                EntityList<? extends AbsItemEntity> all = orm().select(getChildEntityClass()).where(selection).get();
                for (AbsItemEntity e : all) {
                    e.isPostponed().set(false);
                }
            }
        });
    }

    /**
     * Creates one link row with this list as parent; both lists are notified from inside populate,
     * before the new row is returned.
     */
    public Promise<ListLinkEntity> addSublist(final long listId) {
        final ListEntity thisList = this;
        return orm().inTransaction(new RenvaTro.TransactionRunnable<ListLinkEntity>("Add sublist") {
            @Override
            public void run() {
                ListLinkEntity newLink = orm().newEntity(ListLinkEntity.class, new RenvaTro.EntityCreator<ListLinkEntity>() {
                    @Override
                    public void populate(ListLinkEntity entity) {
                        entity.parentId().set(thisList.getId());
                        entity.childId().set(listId);
                        thisList.notifyDataChange();
                        orm().notifyDataChange(ListEntity.class, listId);
                    }
                }).get();
                promise().set(newLink);
            }
        });
    }

    /**
     * Both lists are notified first, then only the link with exactly this parent and child is
     * deleted and returned.
     */
    public Promise<EntityList<ListLinkEntity>> removeSublist(final long listId) {
        final ListEntity thisList = this;
        return orm().inTransaction(new RenvaTro.TransactionRunnable<EntityList<ListLinkEntity>>("Delete sublist") {
            @Override
            public void run() {
                thisList.notifyDataChange();
                orm().notifyDataChange(ListEntity.class, listId);
                Long parentId = thisList.getId();
                EntityList<ListLinkEntity> deleted = orm().delete(ListLinkEntity.class,
                        "parent_id = ? AND child_id = ?",
                        parentId, listId).get();
                promise().set(deleted);
            }
        });
    }

    /**
     * Without a prebuilt reader, each call makes a new one and parses the stored string through
     * sortOptionsValue.
     */
    public SortingOptionsDialog.SortOptionsReader sortOptions() {
        SortingOptionsDialog.SortOptionsReader r;

        if (_options != null) r = _options;
        else {
            r = createSortOptionsReader();
            r.read(sortOptionsValue());
        }

        return r;
    }

    protected SortingOptionsDialog.SortOptionsReader createSortOptionsReader() {
        return new SortingOptionsDialog.SortOptionsReader();
    }

    /**
     * The first read of a key stores the column value in the static cache; later reads of that key
     * never touch the field again, even if it changes.
     */
    public String sortOptionsValue() {
        String key = sortOptionKey();
        String res;
        if (_sortOptionsCache.containsKey(key)) res = _sortOptionsCache.get(key);
        else {
            res = getField("sort_options");
            _sortOptionsCache.put(key, res);
        }
        return res;
    }

    /**
     * Subclasses get separate keys, e.g. "ShoppingListEntity-42"; an id that is not set reads as
     * 0.
     */
    protected String sortOptionKey() {
        return String.format("%s-%d", getClass().getSimpleName(), id().getLong(0));
    }

    /**
     * Writes the cache and the field together so the next sortOptionsValue sees the new string.
     */
    public void setSortOptionsValue(String sortOptions) {
        String key = sortOptionKey();
        _sortOptionsCache.put(key, sortOptions);
        setField("sort_options", sortOptions);
    }

    public static void clearSortOptionsCache() {
        _sortOptionsCache.clear();
    }

    /**
     * Works on a copy: the copy loses the system flag, becomes a shopping list and is saved, while
     * this object keeps its old values in memory.
     */
    public Promise<Boolean> convertToNonSystem() {
        final ListEntity clone = (ListEntity) copy();
        return orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Convert list to non-system") {
            @Override
            public void run() {
                clone.isSystem().set(false);
                clone.listtype().set("shopping");
                transaction().save(clone);
            }
        });
    }

    /**
     * Service for querying lists by type and keeping their stats; it maps listtypes to entity
     * classes and tracks background tasks.
     */
    public static class ListService extends MightyORMService implements ModelFields.ListModelFilters {
        /**
         * Listtype to entity class; types not present here fall back to ListEntity.
         */
        Map<String, Class<? extends Entity>> mapping = new HashMap<>();
        /**
         * Static set of list ids touched by updateStats in tests; shared across all service
         * instances.
         */
        protected static final Set<Long> _listTouchedLists = new HashSet<>();
        /**
         * Names of queued background tasks; an entry lives from schedule until started removes it.
         */
        Map<String, Long> mTasks = new ConcurrentHashMap<>();

        public ListService(RenvaTro orm) {
            super(orm);
            // shopping and master share one class because a superlist is a shopping list with
            // links.
            mapping.put("shopping", ShoppingListEntity.class);
            mapping.put("master", ShoppingListEntity.class);
            mapping.put("favorites", FavoriteListEntity.class);
            mapping.put("pantry", PantryListEntity.class);
            mapping.put("todo", TodoListEntity.class);
            mapping.put("recipe", RecipeEntity.class);
            mapping.put("adhocrecipe", RecipeEntity.class);
        }

        /**
         * The entity class decides the table read from; a type with no mapping reads through
         * ListEntity.
         */
        public Promise<EntityList<Entity>> selectAllByType(String listtype) {
            Class<? extends Entity> type = getEntityClassForListType(listtype);
            return orm().select(Entity.class).from(type).where(getListTypeFilter(listtype)).orderBy("order_idx").promise();
        }

        /**
         * "anylist" selects system rows only; "all" only excludes the any-list; any other type
         * adds an IN filter, e.g. "shopping" gives "(listtype <> 'anylist') AND listtype IN
         * ('shopping', 'master')".
         */
        protected String getListTypeFilter(String listtype) {
            String res;
            if (TextUtils.equals(listtype, "anylist")) res = "is_system = 1";
            else {
                res = nonSystemFilter(listtype);
                if (!"all".equals(listtype)) {
                    List<String> filter = new ArrayList<>();
                    filter.add(listtype);
                    if ("shopping".equals(listtype)) filter.add("master");
                    res += String.format(" AND listtype IN ('%s')", TextUtils.join("', '", filter));
                }
            }
            return res;
        }

        public Class<? extends Entity> getEntityClassForListType(String listtype) {
            Class<? extends Entity> res = mapping.get(listtype);
            if (res == null) res = ListEntity.class;
            return res;
        }

        protected String nonSystemFilter(String listtype) {
            // Recipes skip the any-list exclusion with the always-true "1=1".
            return TextUtils.equals(listtype, "recipe") ? "1=1" : String.format("(listtype <> '%s')", "anylist");
        }

        public String selection(int filter) {
            boolean showShopping = (filter & 1) != 0;
            boolean showAnyList = (filter & 2) != 0;
            boolean showFavorites = (filter & 4) != 0;
            boolean showPantries = (filter & 8) != 0;
            boolean showTodoLists = (filter & 0x10) != 0;

            ArrayList<String> filterTokens = new ArrayList<>();
            if (showShopping) {
                filterTokens.add(String.format("(is_system = 0 AND (listtype = '%s' OR listtype = '%s'))", "shopping", "master"));
            }
            if (showAnyList) {
                filterTokens.add(String.format("(listtype = '%s')", orm().anyListId()));
            }
            if (showFavorites) {
                filterTokens.add(String.format("(listtype = '%s')", "favorites"));
            }
            if (showPantries) {
                filterTokens.add(String.format("(listtype = '%s')", "pantry"));
            }
            if (showTodoLists) {
                filterTokens.add(String.format("(listtype = '%s')", "todo"));
            }
            return TextUtils.join(" OR ", filterTokens);
        }

        public Promise<EntityList<ListEntity>> selectListsAll() {
            // 31 sets all five filter bits.
            return selectListsWithFilter(31);
        }

        public Promise<EntityList<ListEntity>> selectListsWithFilter(int filter) {
            String selection = this.selection(filter);
            return orm().select(ListEntity.class).where("is_anylist = 0 AND (" + selection + ")").promise();
        }

        public Promise<EntityList<Entity>> selectListsRecipes() {
            return selectAllByType("recipe");
        }

        public Promise<EntityList<Entity>> selectListsRecipesAndAdHoc() {
            // The quote-comma joiner lets one string become two values: getListTypeFilter turns it
            // into listtype IN ('recipe','adhocrecipe'); the mapping has no such key, so rows read
            // through ListEntity.
            String listtype = "recipe" + "','" + "adhocrecipe";
            return selectAllByType(listtype);
        }

        public Promise<EntityList<ListEntity>> selectListsShopping() {
            return selectListsWithFilter(1);
        }

        public Promise<EntityList<Entity>> selectListsTodo() {
            return selectAllByType("todo");
        }

        public Promise<EntityList<Entity>> selectListsWithNoCustomizedAisles() {
            return selectAllByType("todo");
        }

        /**
         * The promise is set only when the list exists.
         */
        public Promise<String> selectListName(final Long listId) {
            return orm().inTransaction(new RenvaTro.TransactionRunnable<String>("Select list title") {
                @Override
                public void run() {
                    ListEntity list = orm().selectOne(ListEntity.class, listId).get();
                    if (list != null) promise().set(list.getNameForUI());
                }
            });
        }

        /**
         * Returns "Unknown" when no list has this id.
         */
        public String getListName(long listId) {
            String result = "Unknown";
            ListEntity list = orm().selectOne(ListEntity.class, listId).get();
            if (list != null) {
                result = list.getNameForUI();
            }
            return result;
        }

        public String getCurrentListName() {
            return getListName(orm().currentListId().longValue());
        }

        public List<String> getListNames(List<Long> listIds) {
            return orm().select(ListEntity.class).where("_id IN (??1)", listIds).get().asListingForUIOf("name");
        }


        /**
         * Reads the name from the given class's table and returns def when no row matches.
         */
        public String getListName(Class<? extends ListEntity> class1, long currentId, String def) {
            return orm().valueOf("name", class1).where("_id = ?", currentId).get().get(def);
        }

        /**
         * Runs checkout on the checked, not postponed items of the list and its directly linked
         * lists; with none of them nothing else happens.
         */
        public Promise<Boolean> doCheckout(final long listId) {
            return orm().inTransaction(new MightyORM.MightyTransactionRunnable<Boolean>("Checkout") {
                @Override
                public void run() {
                    ListEntity list = orm().selectOne(ListEntity.class, (Long) listId).get();
                    List<Long> listsEnum = ListEntity.getInvolvedListsEnum(orm(), listId);
                    Object[] selectionArgs = new Object[]{listsEnum};
                    EntityList<? extends AbsItemEntity> listing = orm().select(list.getChildEntityClass())
                            .where("list_id IN (??1) AND is_checked = 1 AND is_postponed = 0", selectionArgs).get();
                    if (listing.size() > 0) {
                        boolean success = true;
                        // Because of short-circuit evaluation the pantry copy below runs only when
                        // pantry updating is on and history creation returned true.
                        if (success && orm().historyService().createHistoryFromList(listId).get()) {
                            success = true;
                        } else success = false;
                        if (PantryListEntity.isUpdatePantry() && (!success || !orm().pantryService().copyToPantryFromList(listId))) {

                        }
                        // The selected items are deleted whatever the history and pantry calls
                        // returned.
                        transaction().delete(listing);
                    }
                }
            });
        }

        /**
         * Recomputes stats for all lists of the account, system lists included.
         */
        public void updateStatsForAccount(long accountId) {
            List<Long> lists = orm().rawQuery(Entity.class, "SELECT _id FROM lists WHERE account_id = ?")
                    .where(accountId).get().asIdListing();
            updateStats(lists);
        }

        /**
         * Must run inside a transaction since each changed list is saved through
         * orm().transaction().
         */
        public void updateStats(Collection<Long> changedIds) {
            orm().shouldBeInTransaction();

            Timing t = new Timing();
            // Items are counted from the list itself and from every list linked to it in either
            // direction through list_links. The is_postponed = 0 test applies to the list's own
            // items and to those of linked lists alike, so postponed items are never counted.
            // Prices are net of discount. For example, price 10 with discount 2 on
            // one item and price 5 on another gives total_price 13.
            EntityList<Entity> stats = orm().rawQuery(Entity.class, "" +
                    "SELECT " +
                    "\tL._id AS _id, " +
                    "\tCOUNT(I._id) AS total_items, " +
                    "\tCOUNT(CASE I.is_checked WHEN 1 THEN 1 ELSE null END) AS total_checked, " +
                    "\tCOUNT(CASE I.is_draft WHEN 1 THEN 1 ELSE null END) AS total_draft, " +
                    "\tIFNULL(SUM(I.price), 0) - IFNULL(SUM(I.discount_amount), 0) AS total_price, " +
                    "\tIFNULL(SUM(CASE I.is_checked WHEN 1 THEN I.price ELSE 0 END), 0) " +
                    "\t\t- IFNULL(SUM(CASE I.is_checked WHEN 1 THEN I.discount_amount ELSE 0 END), 0) AS total_price_checked, " +
                    "\tIFNULL(SUM(I.tax_amount), 0) AS total_tax, " +
                    "\tIFNULL(SUM(CASE I.is_checked WHEN 1 THEN I.tax_amount ELSE 0 END), 0) AS total_tax_checked " +
                    "FROM lists L " +
                    "LEFT JOIN \titems I ON I.is_postponed = 0 AND (I.list_id = L._id " +
                    "\t\t\tOR I.list_id IN (SELECT LL.child_id FROM list_links LL WHERE LL.parent_id = L._id) " +
                    "\t\t\tOR I.list_id IN (SELECT LL.parent_id FROM list_links LL WHERE LL.child_id = L._id)) " +
                    "WHERE L._id IN (??1) " +
                    "GROUP BY L._id").where(changedIds).get();

            // The lists are loaded once and matched to stats rows in memory by _id; stats rows
            // with no loaded list are skipped.
            EntityList<ListEntity> lists = orm().select(ListEntity.class).where("_id IN (??1)", changedIds).get();
            for (Entity e : stats) {
                ListEntity list = lists.find("_id", e.id().get());
                if (list != null) {
                    // Only the LIST_STATS_FIELDS columns are copied, so other fields of the list
                    // keep their values.
                    list.copyFields(e, ModelFields.SummaryModelFields.LIST_STATS_FIELDS);
                    orm().transaction().save(list);
                    MightyLog.g("Changed list [%s] stats to: %s/%s", e.id(), list.field("total_checked").get(),
                            list.field("total_items").get());
                }
            }

            t.checkpoint();
            // Tests record which lists changed instead of refreshing widgets.
            if (TestHelper.isInTests()) notifyListUpdatedForTests(changedIds);

            scheduleWidgetUpdate();
        }

        /**
         * Coalesces refreshes: while a refresh is queued and not yet started, further calls add
         * nothing, so many updateStats calls in a row cause one widget update.
         */
        protected void scheduleWidgetUpdate() {
            if (!TestHelper.isInTests() && schedule("scheduleWidgetUpdate")) {
                ThisApp.instance().inBackground(new Runnable() {
                    @Override
                    public void run() {
                        // The task is marked started before the refresh runs, so stats changes
                        // made during the refresh can queue another one.
                        started("scheduleWidgetUpdate");
                        MightyWidgetProvider.onUpdate(ThisApp.context());
                    }
                });
            }
        }

        public boolean isScheduled(String task) {
            return mTasks.containsKey(task);
        }

        /**
         * Returns true and records the task only when it is not already queued.
         */
        public boolean schedule(String task) {
            boolean res;
            if (isScheduled(task)) {
                res = false;
            } else {
                mTasks.put(task, 1L);
                res = true;
            }
            return res;
        }

        public void started(String task) {
            mTasks.remove(task);
        }

        /**
         * Passing null empties the test set instead of adding to it.
         */
        public static void notifyListUpdatedForTests(Collection<Long> listIds) {
            if (listIds == null) _listTouchedLists.clear();
            else _listTouchedLists.addAll(listIds);
        }

        public Promise<ListEntity> selectSomeShoppingList() {
            return orm().selectOne(ListEntity.class, "listtype IN (??1)", new Object[]{ListTypeModel.LISTTYPES_SHOPPING_AND_MASTER});
        }

        /**
         * True only for an existing, non-system shopping list or superlist owned by the given
         * account; an unset account reads as 0.
         */
        public boolean canBeCurrentShoppingList(long listId, long accountId) {
            ListEntity list = orm().selectOne(ListEntity.class, listId).get();
            boolean res = list != null &&
                    !list.isSystem().getBool()
                    && list.isShoppingOrSuperlist()
                    && accountId == list.accountId().getLong(0)
                    ;

            return res;
        }

        /**
         * Gives 0 when the account has no any-list.
         */
        public Long getAnylistId(Long accountId) {
            Long result = orm().valueOf("_id", ListEntity.class)
                    .where("(listtype = ?) AND account_id = ?", "anylist", accountId)
                    .get().getLong(0);
            return result;
        }

        public long getCurrentListItemCount() {
            return orm().countOf(ItemEntity.class).where("list_id = ?", orm().currentListId()).get();
        }

        public boolean isListExists(Long listId) {
            return orm().countOf(ListEntity.class).where("_id = ?", listId).get() > 0;
        }

        public EntityList<ListEntity> selectListsOfItemByFullname(String fullName, String[] listTypes) {
            EntityList<ListEntity> res = orm().select(ListEntity.class)
                    .where("_id IN (SELECT list_id FROM items WHERE fullname = ?)" +
                            " AND listtype IN (??1)", fullName, listTypes)
                    .get();

            return res;
        }

        /**
         * A null units value is compared as an empty string against IFNULL(units, ''), so items
         * with no units match; compare_units is tested as an alternative match.
         */
        public List<Long> selectListsOfItemByFullnameAndUnits(AbsItemEntity srcItem) {
            String fullname = srcItem.fullname().get();
            String units = srcItem.units().get();
            String[] listTypes = ListTypeModel.LISTTYPES_ALL;

            EntityList<ListEntity> lists = orm().select(ListEntity.class)
                    .where("_id IN (SELECT list_id " +
                            "FROM items " +
                            "WHERE fullname = ? AND (IFNULL(units, '') = ? OR compare_units = ?)) " +
                            " AND listtype IN (??1)", fullname, units == null ? "" : units, units, listTypes)
                    .get();

            return lists.asIdListing();

        }

        public static String formatFavoritesListName(String name) {
            return String.format(Rx.string(R.string.value_favorites_for), name);
        }

        /**
         * Keeps lists with their own aisle setup, then puts the any-list first so it heads the
         * result.
         */
        public Promise<EntityList<ListEntity>> selectCustomizedLists() {
            return orm().inTransaction(new MightyORM.MightyTransactionRunnable<EntityList<ListEntity>>("Select customized lists") {
                @Override
                public void run() {
                    EntityList<ListEntity> lists = orm().select(ListEntity.class).get();
                    lists = lists.findAll(new EntityList.SimpleMatcher<ListEntity>() {
                        @Override
                        public boolean isMatching(ListEntity entity) {
                            return entity.isCustomizedAisles() && !entity.isAnyList();
                        }
                    });
                    ListEntity anyList = orm().selectOne(ListEntity.class, orm().anyListId()).get();
                    lists.add(0, anyList);
                    promise().set(lists);
                }
            });
        }

        public Promise<ListEntity> selectAnyList() {
            return orm().selectOne(ListEntity.class, orm().anyListId());
        }

        public Promise<ListEntity> selectList(Long id) {
            return orm().selectOne(ListEntity.class, id);
        }

        /**
         * A null list gives an empty listing instead of a query.
         */
        public EntityList<? extends AbsItemEntity> selectListingOf(ListEntity list) {
            EntityList result;
            if (list == null) {
                result = new EntityList<>();
            } else {
                Class<? extends AbsItemEntity> entityClass = list.behavior().getEntityClass();
                result = orm().select(entityClass).where("list_id = ?", list.getId()).promise().get();
            }

            return result;
        }
    }
}
