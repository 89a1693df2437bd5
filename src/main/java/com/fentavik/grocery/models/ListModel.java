/*
 * Reads and writes rows of the lists table (shopping, master and favorites lists) and keeps
 * related data in step with them. Insert, delete and change hooks fill in defaults and cascade
 * each change to items, child lists (joined by parent_id), list_links rows and aisles. Computed
 * fields feed the list edit screen through bindings and onFormatValue. Static helpers read and
 * write the current list and the favorites list in the options table, caching both ids in two
 * static fields that clearCache resets. Master and sublist links go through ListLinkModel, and
 * sync state is the pair account_uid plus uid, which syncWith sets and unsync clears.
 */
package com.fentavik.grocery.models;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.UIHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The listtype values used here are shopping, master and favorites; parent_id ties a list-specific
 * favorites list to the list that owns it.
 */
public class ListModel extends AbsListingModel  {

    /**
     * Holds the UID of the sync account, not its id; getAccountId resolves it through
     * AccountModel.
     */
    public static final String ACCOUNT_UID = "account_uid";
    public static final String AISLESCONFIG_ID = "aislesconfig_id";
    /**
     * The CALC_ names are computed fields, not columns: onGetFieldValue and onFormatValue produce
     * their values, and bindings map them to views.
     */
    public static final String CALC_LISTSPECIFIC_FAVORITES = "calc_listspecific_favorites";
    public static final String CALC_LISTSPECIFIC_FAVORITES_RESOURCE = "calc_listspecific_favorites_resource";
    public static final String CALC_MASTER_LIST_RESOURCE = "calc_master_list_resource";
    public static final String CALC_MASTER_LIST_TITLE = "calc_master_list_title";
    public static final String CALC_SYNC_LIST = "calc_sync_list";
    public static final String CALC_SYNC_LIST_RESOURCE = "calc_sync_list_resource";
    public static final String CREATED = "created";
    /**
     * System lists sort first, then all lists sort by name.
     */
    public static final String DEFAULT_SORT_ORDER = "is_system DESC, name";
    public static final String IS_SYSTEM = "is_system";
    public static final String UPDATED = "updated";

    static final String TABLE_NAME = "lists";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getRequiredUndoFields() {
        // onAfterChange reads listtype from the undo step's saved values, so listtype must stay in
        // this set.
        return new String[] { "_id", "listtype", "name" };
    }

    @Override
    boolean isUpdateListTotalsStats() {
        return true;
    }

    /**
     * List 1 always counts as customized; any other list is customized when its aislesconfig_id is
     * not 1. For example, list 7 with aislesconfig_id 7 gives true, and with aislesconfig_id 1
     * gives false.
     */
    public static boolean isCustomizedList(long listId)
    {
        if(listId == 1)
            return true;

        ListModel list = new ListModel();
        list.open(listId);
        boolean result = list.getFieldLong(AISLESCONFIG_ID) != 1;
        list.close();
        return result;
    }

    public static void customizeListAisles(long listId)
    {
        // A customized list uses itself as its aisles config, so list 7 gets aislesconfig_id 7.
        setAislesConfig(listId, listId);
    }

    public static void resetListAisles(long listId)
    {
        setAislesConfig(listId, 1); // 1 - default list
    }

    /**
     * Uses a throwaway instance with background queries turned off and writes configId into
     * aislesconfig_id of the opened list.
     */
    private static void setAislesConfig(long listId, long configId) {
        ListModel list = new ListModel();
        list.setBackgroundQueries(false);
        list.open(listId);
        list.setField(AISLESCONFIG_ID, configId);
        list.close();
    }

    @Override
    protected void onBeforeInsert(ContentValues values)
    {
        // Each default goes through ensureFieldValue, so a new list gets the untitled name,
        // listtype shopping, config 1 and timestamps.
        super.onBeforeInsert(values);

        // The untitled text comes from the platform's system resources, not from the app's own
        // strings.
        ensureFieldValue(values, "name", Resources.getSystem().getString(android.R.string.untitled));
        ensureFieldValue(values, "listtype", "shopping");
        ensureFieldValue(values, AISLESCONFIG_ID, 1L); // 1 - default list

        // A single formatted timestamp fills both created and updated, so a new row starts with
        // equal values.
        String now = FormatHelper.formatDbDate();
        ensureFieldValue(values, CREATED, now);
        ensureFieldValue(values, UPDATED, now);
    }

    @Override
    protected void onBeforeDelete(Uri uri)
    {
        super.onBeforeDelete(uri);

        // Reset the aisles of the list before deleting it
        long id = getIdFromUri(uri);
        // Only a positive id parsed from the uri gets its aisles reset. A uri that yields no id
        // skips this step, and the delete still goes ahead.
        if(id > 0) {
            AisleModel aisles = new AisleModel();
            aisles.resetAislesForList(id);
        }
    }

    @Override
    protected void onAfterDelete(UndoStep undo, Uri uri) {
        super.onAfterDelete(undo, uri);

        // Iterates over the ids saved in the undo step, so a delete that matched several lists
        // cascades once for each removed list.
        for(long id : undo.getSavedValues().keySet()) {
            ItemModel im = new ItemModel();
            // Removes every item stored on the deleted list.
            im.delete(im.getContentUri(), "list_id = ?", new String[] { String.valueOf(id) });

            // Child lists found by parent_id, such as the list-specific favorites, are removed
            // along with their owner.
            delete(getUri(), "parent_id = ?", new String[] { String.valueOf(id) });

            // Delete list links
            linkModel().deleteFor(id);

            // When the current list is deleted, options.currentlist_id becomes -1. That value
            // fails the join in getCurrentListId, which then falls back to another list.
            if(id == getCurrentListId())
                getDB().execSQL("UPDATE options SET currentlist_id = -1");
        }
    }

    @Override
    protected void onAfterChange(UndoStep undo, Uri uri, ContentValues values)
    {
        super.onAfterChange(undo, uri, values);
        // Both static caches are reset on every change, because a rename, type change or parent
        // change can alter which list is current or which favorites apply.
        clearCache();

        // Rename also children records
        if(values == null || !values.containsKey("name"))
            return;

        // A single ContentValues holding only the new name is reused for every child update.
        ContentValues valuesChild = new ContentValues();
        valuesChild.put("name", values.getAsString("name"));

        // For example, renaming list 5 to Weekend also renames the favorites list whose parent_id
        // is 5, but only when the behavior for list 5's saved listtype reports list-specific
        // favorites.
        for(long id : undo.getSavedValues().keySet()) {
            String listtype = undo.getSavedValues().get(id).getAsString("listtype");
            if(behaviorForType(listtype).isSpecificFavorites(id)) {
                update(getUri(), valuesChild, "parent_id = ? AND listtype = ?", new String[]{String.valueOf(id), "favorites"});
            }
        }
    }

    @Override
    public void onPopulateBindings(DataSetBinding bindings) {
        super.onPopulateBindings(bindings);

        // Computed fields are bound like ordinary ones, and onFormatValue turns them into display
        // values for these views.
        bindings.addBinding("name", R.id.EditName);
        bindings.addBinding(CALC_LISTSPECIFIC_FAVORITES_RESOURCE, R.id.ImageButtonListSpecificFavorites);
        bindings.addBinding(CALC_MASTER_LIST_RESOURCE, R.id.ImageButtonMasterList);
        bindings.addBinding(CALC_SYNC_LIST, R.id.SyncListText);
        bindings.addBinding(CALC_SYNC_LIST_RESOURCE, R.id.ImageButtonSyncList);
        bindings.addBinding(CALC_MASTER_LIST_TITLE, R.id.MasterListText);
    }

    @Override
    public void bindView(DataSetBinding bindings, View rowView, boolean isEditMode) {
        super.bindView(bindings, rowView, isEditMode);

        // Make current list bold
        boolean isBold = getId() == getCurrentListId();
        UIHelper.setBold(rowView, android.R.id.text1, isBold);
        UIHelper.setBold(rowView, android.R.id.text2, isBold);
    }

    @Override
    public void bindEditActivity(DataSetBinding bindings, Activity activity) {
        super.bindEditActivity(bindings, activity);

        // Favorites and master-list controls appear only for shopping or master lists; master
        // configuration and its notice appear only for a master list.
        UIHelper.showView(activity, R.id.ListSpecificFavoritesWrapper, isShoppingOrMaster());
        UIHelper.showView(activity, R.id.MasterListWrapper, isShoppingOrMaster());
        UIHelper.showView(activity, R.id.ConfigureMasterListWrapper, isMaster());
        UIHelper.showView(activity, R.id.MasterListNoticeText, isMaster());

        boolean showHelpNotice = isShoppingOrMaster();
        // A favorites list shows its own help text, and only when it is not the default favorites
        // list from options.
        if(isFavorites()) {
            UIHelper.bindView(R.string.help_notice_List_specific_favorites_list, activity, R.id.HelpNoticeText);
            showHelpNotice = getId() != getDefaultFavoritesListId();
        }
        UIHelper.showView(activity, R.id.HelpNoticeWrapper, showHelpNotice);

        // The sync section is shown for shopping, master and favorites lists.
        boolean showSync = isShoppingOrMaster() || isFavorites();
        UIHelper.showView(activity, R.id.SyncListWrapper, showSync);

        UIHelper.showView(activity, R.id.ButtonOpen, isShoppingOrMaster());
    }

    @Override
    public String onFormatValue(DataSet dataset, String fieldName, String value) {
        String result;

        if(CALC_LISTSPECIFIC_FAVORITES_RESOURCE.equalsIgnoreCase(fieldName)) {
            // The computed value 1 selects the checked resource, and any other value selects the
            // unchecked one.
            result = UIHelperMG.getCheckResourceString(dataset.getFieldLong(CALC_LISTSPECIFIC_FAVORITES) == 1);
        } else if(CALC_MASTER_LIST_RESOURCE.equalsIgnoreCase(fieldName)) {
            // A master list is always checked. A shopping list without a parent master shows an
            // unchecked box. For a shopping list that has a parent master, or for any other list
            // type, the result is "0".
            result =
                    isMaster()
                    ? UIHelperMG.getCheckResourceString(true)
                    : isShoppingOrMaster()
                        ? getParentMasterListId() > 0 ? "0" : UIHelperMG.getCheckResourceString(false) // No Checkbox if has parents
                        : "0";
        } else if(CALC_MASTER_LIST_TITLE.equalsIgnoreCase(fieldName)) {
            // A master list names its selected sublists and a shopping list names its masters.
            // When the opened set is empty, the plain field_master_list text is used.
            result =
                    isMaster()
                    ? getMultipleSelectionString(new ListModel().openChildrenOfMaster(getId(), true), R.string.field_master_list, R.string.field_master_list_for)   // Sublists
                    : isShoppingOrMaster()
                        ? getMultipleSelectionString(new ListModel().openMastersOfChild(getId()), R.string.field_master_list, R.string.field_sublist_of) // Master list
                        : "0";
        } else if(CALC_SYNC_LIST_RESOURCE.equalsIgnoreCase(fieldName)) {
            result = UIHelperMG.getCheckResourceString(isSync());
        } else if(CALC_SYNC_LIST.equalsIgnoreCase(fieldName)) {
            // The account's DataSet is closed right after reading its name, and the name fills the
            // format string.
            if(isSync()) {
                AccountModel am = new AccountModel();
                DataSet account = am.open(getAccountId());
                String accountName = account.getName();
                account.close();

                result = String.format(getString(R.string.title_sync_list_via_account), accountName);
            } else
                result = getString(R.string.title_sync_list);
        } else
            result = super.onFormatValue(dataset, fieldName, value);

        return result;
    }

    public static String formatFavoritesListName(String name) {
        // Uses the static DatabaseHelper context, so it works without an instance.
        return String.format(DatabaseHelper.getContext().getString(R.string.value_favorites_for), name);
    }

    /**
     * Takes ownership of dataset and closes it in both branches. For example, names Dairy and
     * Bakery produce the populated string formatted with "Dairy, Bakery"; an empty set gives the
     * emptyResId text.
     */
    protected String getMultipleSelectionString(DataSet dataset, int emptyResId, int populatedResId) {
        String result = getContext().getString(emptyResId);

        if(dataset.getCount() > 0) {
            ArrayList<String> names = new ArrayList<String>();
            while(dataset.moveToNext())
                names.add(dataset.getName());

            result = String.format(getContext().getString(populatedResId), TextUtils.join(", ", names));
        }
        dataset.close();

        return result;
    }

    @Override
    public String onGetFieldValue(DataSet dataset, String fieldName, String value) {
        // The value comes from the list's behavior rather than from a column, as the string "1" or
        // "0".
        if(CALC_LISTSPECIFIC_FAVORITES.equals(fieldName))
            return behavior().isSpecificFavorites() ? "1" : "0";
        else
            return super.onGetFieldValue(dataset, fieldName, value);
    }

    @Override
    public int getChildrenCount(long id) { return recordCount("parent_id = ?", new String[] { String.valueOf(id) }); }
    @Override
    public int getChildrenCount() { return getChildrenCount(getId()); }
    /**
     * Returns a new model positioned before the first child; the caller must close it.
     */
    public ListModel openChildren() { return (ListModel) new ListModel().open(getUri(), "parent_id = ?", new String[] { String.valueOf(getId()) }); }

    public long getListSpecificFavoritesId() {
        // Other list types get the default favorites id from options.
        long result = getDefaultFavoritesListId();
        if(isShoppingOrMaster()) {
            // Takes the _id of a list whose parent_id is this list; 0 is the default when none is
            // found.
            result = queryFieldLong(getUri(), "_id", "parent_id = ?", new String[] { String.valueOf(getId()) }, 0L);
            // Fallback to default favorites list, just in case...
            if(result <= 0)
                result = getDefaultFavoritesListId();
        }
        return result;
    }

    public void toggleListSpecificFavorites() {
        // Reads the computed field, so the toggle follows the behavior's answer rather than a
        // stored column.
        if(getFieldLong("calc_listspecific_favorites") == 0)
            createListspecificFavorites();
        else
            deleteListspecificFavorites();
    }

    public long createListspecificFavorites() {
        ListModel favlist = new ListModel();
        // The new favorites list copies the owner's name and points parent_id back at it.
        // is_system 1 sorts it first and keeps it out of canBeCurrentShoppingList.
        favlist.setName(getName());
        favlist.setField("listtype", "favorites");
        favlist.setField("parent_id", getId());
        favlist.setField(IS_SYSTEM, 1L);
        favlist.commit();

        // The id is read after commit and before close, and it is returned to the caller.
        long result = favlist.getId();

        favlist.close();

        notifyDataChanges(getId());

        return result;
    }

    public void deleteListspecificFavorites() {
        // Deletes every child found by parent_id, one record at a time, then notifies on the
        // owner's id.
        ListModel children = openChildren();
        while(children.moveToNext())
            delete(children.getId());
        children.close();

        notifyDataChanges(getId());
    }

    public static String getListName(long listId)
    {
        // "Unknown" is returned when listId does not open a valid record; close runs in finally
        // either way.
        String result = "Unknown";
        ListModel lm = new ListModel();
        lm.open(listId);
        try {
            if (lm.isValidRecord())
                result = lm.getNameForUI();
        } finally {
            lm.close();
        }
        return result;
    }

    public static List<String> getListNames(List<Long> listIds)
    {
        List<String> result = new ArrayList<String>();

        ListModel lm = new ListModel();
        // Opens all lists once and looks up each id with find. Ids that are not found are skipped,
        // so the result can be shorter than listIds but keeps their order.
        lm.openAll();
        try {
            for(Long id : listIds)
                if(lm.find("_id", id))
                    result.add(lm.getNameForUI());
        } finally {
            lm.close();
        }
        return result;
    }

    public static String getCurrentListName() {
        return getListName(getCurrentListId());
    }

    /**
     * Shared across all instances; 0 means nothing is cached. clearCache and setCurrentListId
     * reset them.
     */
    private static long _cachedFavoritesListId = 0;
    private static long _cachedCurrentListId = 0;
    public static void clearCache()
    {
        _cachedCurrentListId = _cachedFavoritesListId = 0;
    }

    /**
     * Tries the cache, then options.currentlist_id (kept only if it points at a shopping or master
     * list), then the smallest non-system shopping or master id, which is saved back through
     * setCurrentListId.
     */
    public static long getCurrentListId() {
        if(_cachedCurrentListId > 0)
            return _cachedCurrentListId;

        // Valid list settings defines the default
        _cachedCurrentListId = DatabaseHelper.queryLong(
                "SELECT L._id FROM options O " +
                        "INNER JOIN \tlists L ON L._id = O.currentlist_id " +
                        "AND (L.listtype = 'shopping' OR L.listtype = 'master')", null, -1);
        // A result of -1 or lower is stored but never counts as cached, because the checks need a
        // value above 0, so the next call queries again.
        if(_cachedCurrentListId > 0)
            return _cachedCurrentListId;

        // Fallback on the first non-system shopping or master list
		_cachedCurrentListId = DatabaseHelper.queryLong(
                "SELECT MIN(_id) FROM lists WHERE is_system = 0 AND (listtype = 'shopping' OR listtype = 'master')", null, -1);
        if(_cachedCurrentListId > 0)
            setCurrentListId(_cachedCurrentListId);

        return _cachedCurrentListId;
    }

    public static void setCurrentListId(long listId) {
        // Ids that are system lists or not shopping or master are ignored silently, and the cache
        // stays as it was.
        if(!canBeCurrentShoppingList(listId))
            return;

        // Ensure the options row exists
		OptionsModel optionsModel = new OptionsModel();
        // Seeds a single options row when the table is empty; NOT EXISTS also stops a second
        // insert.
        if(optionsModel.recordCount(null, null) <= 0) {
            getDB().execSQL("insert into options(currentlist_id, favorites_id, history_id) " +
                    "SELECT 4, 2, 3 FROM dual WHERE NOT EXISTS(SELECT * FROM options)");
        }

		// The favorites cache is reset because getFavoritesListId depends on the current list.
		_cachedCurrentListId = listId;
        _cachedFavoritesListId = 0;
        getDB().execSQL("UPDATE options SET currentlist_id = ?", new String[] { String.valueOf(_cachedCurrentListId) });
    }

    public static boolean hasAnyShoppingList() {
        // Uses the same query as the fallback in getCurrentListId, with -1 as the default when no
        // value is found.
        return DatabaseHelper.queryLong(
                "SELECT MIN(_id) FROM lists WHERE is_system = 0 AND (listtype = 'shopping' OR listtype = 'master')", null, -1) > 0;
    }

    public static Uri getCurrentListUri()
	{
		long listId = getCurrentListId();
		// Returns null rather than a uri when no current list is found.
		return listId > 0 ? new ListModel().getUri(listId) : null;
	}

    private static boolean canBeCurrentShoppingList(long listId) {
        ListModel model = new ListModel();
        // Only the two fixed type literals are formatted into the filter; the id is bound as a
        // parameter.
        String filter = String.format("_id = ? AND is_system = 0 AND (listtype = '%s' OR listtype = '%s')",
            "shopping", "master");

        // recordCount above 0 means the id is a non-system shopping or master list.
        int recordCount = model.recordCount(filter, new String[] { String.valueOf(listId) });
        return recordCount > 0;
    }

    public static int getCurrentListItemCount() {
        // Counts items whose list_id equals the current list id.
        return new ItemModel().recordCount("list_id = ?", new String[] { String.valueOf(getCurrentListId()) });
    }

    public static boolean getListNeedsApproval(Context context, String currentListId) {
        // The list needs approval when any of its items has is_draft = 1; the id arrives as a
        // string and is bound directly.
        String sql = "SELECT COUNT(*) AS row_count FROM items WHERE is_draft = 1 AND list_id = ?";
        long needApprovalCount = DatabaseHelper.queryLong(sql, new String[] { currentListId }, 0);

        return needApprovalCount > 0;
    }

    public static boolean isListExists(long listId) {
        // True when a row with this id exists, whatever its type.
        return DatabaseHelper.queryLong("SELECT COUNT(*) FROM lists WHERE _id = ?", new String[] { String.valueOf(listId) }, 0) > 0;
    }

    public static long getDefaultFavoritesListId() {
        // Returns options.favorites_id, or the default 0 when no value is read.
        return DatabaseHelper.queryLong(
                "SELECT favorites_id FROM options ", null, 0);
    }

    public static long getFavoritesListId() {
        // Returns the cached id when it is above 0; otherwise queries and caches the result.
        if(_cachedFavoritesListId > 0)
            return _cachedFavoritesListId;

        // The favorites child of the current list gets order_idx 1 and options.favorites_id gets
        // 2, so the ordering puts the list-specific favorites row ahead of the default.
        _cachedFavoritesListId = DatabaseHelper.queryLong(
                "SELECT F._id AS _id, 1 AS order_idx FROM lists F " +
                        "INNER JOIN \toptions O ON O.currentlist_id = F.parent_id " +
                        "UNION " +
                        "SELECT favorites_id, 2 AS order_idx FROM options " +
                        "ORDER BY order_idx", null, 0);

        return _cachedFavoritesListId;
    }

    public static long getFavoritesListIdForList(long dstListId) {
        // Same ordering as getFavoritesListId, but the parent is dstListId instead of the current
        // list.
        return DatabaseHelper.queryLong(
                "SELECT F._id AS _id, 1 AS order_idx FROM lists F " +
                        " WHERE F.parent_id = ? " +
                        "UNION " +
                        "SELECT favorites_id, 2 AS order_idx FROM options " +
                        "ORDER BY order_idx",
                new String[] { String.valueOf(dstListId) }, 0);
    }

    public static long getFavoritesListIdForItem(long itemId) {
        // The item's list_id picks the owning list, and only a child of type favorites qualifies
        // before the options default.
        return DatabaseHelper.queryLong(
                "SELECT F._id AS _id, 1 AS order_idx FROM items I " +
                        "INNER JOIN \tlists F ON F.parent_id = I.list_id AND F.listtype = 'favorites' " +
                        "WHERE I._id = ? " +
                        "UNION " +
                        "SELECT favorites_id, 2 AS order_idx FROM options " +
                        "ORDER BY order_idx",
                new String[] { String.valueOf(itemId) }, 0);
    }

    /**
     * Enum of lists that are affected by the specified list in any way (parent/child)
     * @param changedListEnum Enum of the lists that have changed
     * @return Cursor of items with `_id` field included
     */
    public static Cursor queryInvolvedLists(String changedListEnum) {
        // changedListEnum is inserted as raw text into both IN clauses, so it must be a
        // comma-separated id list such as "3, 8". The caller closes the returned cursor.
        String sql = "SELECT _id FROM lists WHERE " +
                        "_id IN (SELECT parent_id FROM list_links WHERE child_id IN (%listenum%)) " +
                        "\tOR" +
                        "\t_id IN (SELECT child_id FROM list_links WHERE parent_id IN (%listenum%)) ";
        sql = sql.replace("%listenum%", changedListEnum);

        Cursor c = DatabaseHelper.getDB().rawQuery(sql, null);
        return c;
    }

    public static String getInvolvedListsEnum(long listId) {
        ArrayList<Long> listIds = getInvolvedLists(listId);
        // Joins with ", "; for example, list 5 linked to master 2 gives "5, 2", the format that
        // queryInvolvedLists expects.
        return TextUtils.join(", ", listIds);
    }

    public static ArrayList<Long> getInvolvedLists(long listId) {
        return getInvolvedLists(listId, null);
    }

    public static ArrayList<Long> getInvolvedLists(long listId, OnCursorRecordMatcher matcher) {
        ArrayList<Long> listIds = new ArrayList<Long>();

        // Include the list itself
        listIds.add(listId);

        // Parents and children
        Cursor c = queryInvolvedLists(String.valueOf(listId));
        while(c.moveToNext())
        {
            // A null matcher accepts every linked list.
            if((matcher == null || matcher.match(c)))
                listIds.add(DataSet.getFieldLong(c, "_id"));
        }
        c.close();

        return listIds;
    }

    public static long getAislesListIdForShoppingList(long listId) {
        ListModel list = new ListModel();
        list.open(listId);

        long result = list.getId();

        // The id and parent_id are read before close; the customization check uses AisleModel, not
        // this class's isCustomizedList.
        long parentId = list.getFieldLong("parent_id");
        list.close();

        boolean hasParent = parentId > 0;
        boolean isCustomized = AisleModel.isCustomizedList(listId);
        // For example, favorites list 9 with parent 5 and no customization of its own uses list
        // 5's aisles; a customized list keeps its own id.
        if(hasParent && !isCustomized)
            result = parentId;

        return result;
    }

    public static long getAislesConfigFor(long listId) {
        ListModel list = new ListModel();
        list.open(listId);

        // Returns the stored aislesconfig_id as is, with no fallback to a parent.
        long result = list.getFieldLong(AISLESCONFIG_ID);

        list.close();

        return result;
    }

    public void convertToMaster() {
        // Only a shopping list changes; master lists and other types are left alone.
        if(!isShoppingOrMaster() || isMaster())
            return;

        setField("listtype", "master");
    }

    public void convertToShopping() {
        if(!isMaster())
            return;

        // Both the type change and the link removal fall into one undo batch, so they are undone
        // together; endUndoBatch runs in finally.
        UndoManager.startUndoBatch("Convert Master to Shopping");
        try {
            // Background queries are off only for the field write and then restored to the
            // caller's setting.
            boolean saveBkg = isBackgroundQueries();
            setBackgroundQueries(false);
            setField("listtype", "shopping");
            setBackgroundQueries(saveBkg);

            linkModel().deleteFor(getId());
        } finally {
            UndoManager.endUndoBatch();
        }
    }

    protected ListLinkModel linkModel() {
        // Returns a new ListLinkModel on every call; no instance is kept.
        return new ListLinkModel();
    }

    public void addSublist(long sublistId) {
        // Adds a link with this list as parent and sublistId as child.
        linkModel().addChild(getId(), sublistId);
    }

    public void removeSublist(long sublistId) {
        ListLinkModel subLinks = linkModel();
        subLinks.deleteFor(getId(), sublistId);
    }

    public long getParentMasterListId() {
        long result = 0;

        // Returns 0 for master lists and for types other than shopping or master.
        if(!isShoppingOrMaster() || isMaster())
            return result;

        DataSet parents = new ListModel().openMastersOfChild(getId());

        // Takes the first linked master only; toggleMasterList and the master-list checkbox treat
        // any value above 0 as having parents.
        if(parents.moveToFirst())
            result = parents.getId();
        parents.close();

        return result;
    }

    public DataSet openMastersOfChild(long listId) {
        // Opens this model itself on the result, which replaces its current rows; callers use a
        // fresh ListModel.
        return open(getUri(), "_id IN (SELECT parent_id FROM list_links WHERE child_id = ?)",
                new String[] { String.valueOf(listId) });
    }

    public DataSet openChildrenOfMaster(long parentId, boolean selectedOnly) {
        // Lists every non-system shopping list, with is_selected set to 1 when a link to parentId
        // exists. For example, with lists A and B where only B is linked to master 3, A gets 0 and
        // B gets 1, and selectedOnly keeps only B.
        String sql = "SELECT L._id AS _id, L.name AS name, " +
                "CASE WHEN LL._id IS NULL THEN 0 ELSE 1 END AS is_selected FROM lists L " +
                "LEFT JOIN \tlist_links LL ON LL.child_id = L._id AND LL.parent_id = ? " +
                "WHERE L.is_system = 0 " +
                "\tAND L.listtype = 'shopping' %s ORDER BY L.name";
        // The only text formatted in is the fixed selection clause; parentId is bound.
        sql = String.format(sql, selectedOnly ? " AND LL._id IS NOT NULL " : "");

        Cursor c = DatabaseHelper.getDB().rawQuery(sql, new String[] { String.valueOf(parentId) });
        return open(c, getUri());
    }

    public void toggleMasterList() {
        if(isMaster())
            convertToShopping();
        else {
            // A list that already has a master cannot become one; the user gets a toast instead.
            if(getParentMasterListId() > 0)
                TaltaLioCommands.toastMessage(R.string.msg_list_has_parents);
            else
                convertToMaster();
        }
    }

    public void syncWith(String accountUID) {
        // commit sits in finally, so it runs even if a setField call throws.
        startTransaction();
        try {
            setField(ACCOUNT_UID, accountUID);
            // A new random UID is generated only when the list has none, so an existing uid is
            // kept.
            if(TextUtils.isEmpty(getUID()))
                setField("uid", UUID.randomUUID().toString());
        } finally {
            commit();
        }
    }

    public void syncWith(long accountId) {
        String accountUID = new AccountModel().getUIDFromId(accountId);
        syncWith(accountUID);
    }

    public void syncWith(String accountUID, String listUID) {
        startTransaction();
        try {
            setField(ACCOUNT_UID, accountUID);
            // Sets the given list UID as is, replacing any existing uid.
            setField("uid", listUID);
        } finally {
            commit();
        }
    }

    public void syncWith(long accountId, String listUID) {
        String accountUID = new AccountModel().getUIDFromId(accountId);
        syncWith(accountUID, listUID);
    }

    public boolean isSync() {
        // Needs both an account_uid that resolves to an id above 0 and a non-empty uid.
        return getAccountId() > 0 && !TextUtils.isEmpty(getField("uid"));
    }

    public boolean isSync(String accountUID) {
        // Also requires the stored account UID to equal accountUID exactly.
        return isSync() && TextUtils.equals(getAccountUID(), accountUID);
    }

    public void unsync() {
        if(!isSync())
            return;

        // The caller's background setting is saved and restored in finally, whatever the outcome.
        boolean savedBackgroundQueries = isBackgroundQueries();
        setBackgroundQueries(false);
        UndoManager.startUndoBatch("Unsync list");
        try {
            // The list's account and uid are committed first, and then each item on the list gets
            // a freshly generated uid.
            startTransaction();
            setField(ACCOUNT_UID, null);
            setField("uid", null);
            commit();

            ItemModel items = new ItemModel();
            items.openList(getId());
            items.setBackgroundQueries(false);
            items._isNoDatabaseCommits = false;  // Allow an item commit after the list commit
            while(items.moveToNext()) {
                // generateUID takes the current item, and each write is then logged with the
                // resulting uid.
                items.setField("uid", generateUID(items));
                MightyLog.d("debug", "Changed uid for item: " + items.getUID());
            }
            items.close();
        } finally {
            UndoManager.endUndoBatch();
            setBackgroundQueries(savedBackgroundQueries);
        }
    }

    public String getAccountUID() {
        return getField(ACCOUNT_UID);
    }

    public long getAccountId() {
        // A missing account_uid is passed on to getIdFromUID unchanged.
        String accountUID = getAccountUID();
        AccountModel am = new AccountModel();
        return am.getIdFromUID(accountUID);
    }

    public boolean isOwnerAccount() {
        // Opens the account found by getAccountId and closes it after reading isOwner.
        AccountModel account = new AccountModel();
        account.open(getAccountId());
        boolean result = account.isOwner();
        account.close();

        return result;
    }

    public String getParentUID() {
        // Uses the parent_id column, as used for list-specific favorites, not list_links.
        long parentId = getFieldLong("parent_id");
        String parentUID = getUIDFromId(parentId);
        return parentUID;
    }

    public String getParentsEnum() {
        ArrayList<String> uids = new ArrayList<String>();
        // child_id is matched against this list and the joined parent_id lists supply UIDs;
        // getChildrenEnum does the reverse. Both join with "," and no space.
        getEnum(uids, "child_id", "parent_id");
        return TextUtils.join(",", uids);
    }

    public String getChildrenEnum() {
        ArrayList<String> uids = new ArrayList<String>();
        getEnum(uids, "parent_id", "child_id");
        return TextUtils.join(",", uids);
    }

    protected void getEnum(ArrayList<String> uids, String keyField, String valueField) {
        // Column names are spliced in textually; only fixed column names are passed here, and the
        // list id is bound.
        String sql = "SELECT L.uid AS uid FROM list_links LL " +
            "INNER JOIN \tlists L ON L._id = LL.%value_field% "  +
            "WHERE LL.%key_field% = ?";
        sql = sql.replace("%key_field%", keyField);
        sql = sql.replace("%value_field%", valueField);

        Cursor c = getDB().rawQuery(sql, new String[] { String.valueOf(getId()) });
        while(c.moveToNext())
            uids.add(DataSet.getField(c, "uid"));
        c.close();
    }

    @Override
    public boolean isRevisionTracking() {
        return true;
    }

    /**
     * Removes the sync references from all lists.
     */
    public static void clearSyncReferences() {
        // Skipped entirely under tests.
        if(TestHelper.isInTests())
            return;

        // Every list is unsynced inside one undo batch; unsync returns early for lists that are
        // not synced.
        UndoManager.startUndoBatch("Clear sync references");
        try {
            ListModel lists = new ListModel();
            lists.openAll();
            while(lists.moveToNext())
                lists.unsync();
            lists.close();
        } finally {
            UndoManager.endUndoBatch();
        }
    }

    public DataSet openForAccount(String accountUID) {
        // Opens this model on the account's lists, replacing its current rows.
        return open("account_uid = ?", new String[] { accountUID });
    }

    public static String enumCustomizedLists(String accountUID) {
        ArrayList<String> tokens = new ArrayList<String>();

        ListModel lists = new ListModel();
        lists.openForAccount(accountUID);
        // Collects the UIDs of the account's lists that AisleModel reports as customized, joined
        // with ","; ensureListCustomization reads this format.
        while(lists.moveToNext()) {
            if(AisleModel.isCustomizedList(lists.getId()))
                tokens.add(lists.getUID());
        }
        lists.close();

        String result = TextUtils.join(",", tokens);
        return result;
    }

    public static void ensureListCustomization(String accountUID, String customizedListsEnum) {
        // A null enum is treated as an empty string before splitting on ",".
        List<String> customized = Arrays.asList((customizedListsEnum == null ? "" : customizedListsEnum).split(","));

        ListModel lists = new ListModel();
        lists.openForAccount(accountUID);

        // For example, with enum "u1,u3", a default list u1 is customized and a customized list u2
        // is reset to default aisles.
        while(lists.moveToNext()) {
            long listId = lists.getId();

            // List needs to be customized but it is default
            if(customized.contains(lists.getUID()) && !AisleModel.isCustomizedList(listId))
                AisleModel.customizeAislesForList(listId, false);

            // List is customized but needs to be default
            if(!customized.contains(lists.getUID()) && AisleModel.isCustomizedList(listId)) {
                AisleModel aisles = new AisleModel();
                aisles.resetAislesForList(listId);
            }
        }
        lists.close();
    }

    public static String getAccountUIDForList(long listId) {
        return DatabaseHelper.queryField(ACCOUNT_UID, TABLE_NAME, "_id = ?", new String[] { String.valueOf(listId) }, null);
    }

    public interface OnCursorRecordMatcher
    {
        boolean match(Cursor c);
    }

    public static long getAisleConfigId(long listId)
    {
        // For example, list 9 with parent 5 gives 5, and list 5 with no parent gives 5.
        long result = listId;
        ListModel list = new ListModel();
        list.open(listId);
        try
        {
            long parentId = list.getFieldLong("parent_id");
            if(parentId > 0)
                result = parentId;
        } finally {
            list.close();
        }

        return result;
    }

    public static int getCountOfListsOfItemByFullname(String fullName)
    {
        ListModel lists = new ListModel();
        // Counts the distinct lists holding at least one item with this fullname.
        return lists.recordCount("_id IN (SELECT list_id FROM items WHERE fullname = ?)", new String[] { fullName });
    }

    public static List<Long> getListsOfItemByFullname(String fullName, boolean shoppingOnly)
    {
        List<Long> result = new ArrayList<Long>();
        ListModel lists = new ListModel();
        // Lists are opened through openListsForItemByFullName and closed in finally.
        openListsForItemByFullName(lists, fullName, shoppingOnly);
        try {
            while(lists.moveToNext())
                result.add(lists.getId());
        } finally {
            lists.close();
        }

        return result;
    }

    public static List<String> getListNamesOfItemByFullname(String fullName, boolean shoppingOnly)
    {
        List<Long> ids = getListsOfItemByFullname(fullName, shoppingOnly);
        // Names come back in the order of the ids, and lists that are not found are skipped.
        List<String> result = getListNames(ids);

        return result;
    }

    protected static void openListsForItemByFullName(ListModel lists, String fullName, boolean shoppingOnly)
    {
        // With shoppingOnly, the subquery also requires listtype shopping or master, and both
        // values are bound as parameters.
        if(shoppingOnly) {
            lists.open("_id IN (SELECT list_id FROM items " +
                            "WHERE fullname = ? AND listtype IN (?, ?))",
                       new String[]{fullName, "shopping", "master"});
        } else
            lists.open("_id IN (SELECT list_id FROM items WHERE fullname = ?)", new String[] { fullName });
    }
}
