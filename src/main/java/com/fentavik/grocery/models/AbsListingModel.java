/*
 * Lists rows of the lists table, filtered by list type or by a bit mask of FILTER_ flags, and
 * picks the model subclass and ListBehavior that fit each list type. Behaviors are inner classes,
 * so they read the outer model's current row for the name, id, totals and flags used in display
 * and actions. View binding and value formatting defer to the behavior of the current row. When
 * list totals stats are enabled, a lazy stats pass recomputes cached totals per list inside one
 * undo batch. Sort options are kept in a static cache shared by every instance, and any change
 * through onAfterChange empties it.
 */
package com.fentavik.grocery.models;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.grocery.ui.MightyWidgetProvider;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbsListingModel extends BaseModelSortable
{   
    /**
     * Bit flags for openAll(int); they may be OR-ed together, and FILTER_ALL is the OR of all
     * five.
     */
    public static final int FILTER_SHOPPING    = 0x0001;
    public static final int FILTER_ANY_LIST    = 0x0002;
    public static final int FILTER_FAVORITES   = 0x0004;
    public static final int FILTER_PANTRY      = 0x0008;
    public static final int FILTER_TODO        = 0x0010;
    public static final int FILTER_ALL         = 0x001F;

    public static final long ALL_LISTS_ID = 1;
    public static final String SORT_OPTIONS = "sort_options";
    public static final String PARENT_ID = "parent_id";
    public static final String LISTTYPE = "listtype";

    // re-computeable cached stats
    public static final String TOTAL_ITEMS  = "total_items";
    public static final String TOTAL_PRICE  = "total_price";
    public static final String TOTAL_TAX    = "total_tax";
    public static final String TOTAL_CHECKED = "total_checked";
    public static final String TOTAL_PRICE_CHECKED = "total_price_checked";
    public static final String TOTAL_TAX_CHECKED = "total_tax_checked";
    public static final String TOTAL_DRAFT = "total_draft";
    
    // calculated fields
    public static final String CALC_DESCRIPTION = "calc_description";

    /**
     * Selects lists of one type, or every non-system list when listType is "all". The type is
     * formatted straight into the SQL text, not bound as an argument.
     */
    public DataSet openAll(String listType)
    {
        DataSet ds;
        Uri uri = getUri();

		if ("all".equals(listType))
		{
	        ds = open(getUri(), nonSystemFilter(), null);
		}
		else {
	        // shopping lists include master lists
	        if ("shopping".equals(listType))
	        		listType = "shopping','master";

	        String protectedLists = nonSystemFilter();
	        String where = String.format("listtype IN ('%s') AND " + protectedLists, listType);
	        ds = open(uri, where, null);
		}
        return ds;
    }
    
    /**
     * Drops rows with _id 1 and 3 and keeps _id 2 and every _id from 4 up; any-list rows are also
     * dropped. Subclasses may override it.
     */
    protected String nonSystemFilter() {
	    // non-system list criteria
    	return " ((_id > 3 OR _id = 2) AND is_anylist = 0) ";
    }

    public AbsListingModel openShoppingLists() {
        openAll(FILTER_SHOPPING);
        return this;
    }
    
    @Override
    public DataSet openAll() {
        return openAll(FILTER_ALL);
    }

    public DataSet openAll(int filter_options) {
    	
    	boolean shoppingLists = (filter_options & FILTER_SHOPPING) != 0;
    	boolean anyList = (filter_options & FILTER_ANY_LIST) != 0;
    	boolean favorites = (filter_options & FILTER_FAVORITES) != 0;
    	boolean pantries = (filter_options & FILTER_PANTRY) != 0;
    	boolean todo = (filter_options & FILTER_TODO) != 0;
    	
    	List<String> filterList = new ArrayList<String>();

    	if (shoppingLists)
    	{
    		// non-system shopping and master lists
        	filterList.add(
        			String.format("(is_system = 0 AND (listtype = '%s' OR listtype = '%s'))", 
        					"shopping", "master"));
    	}
    	
    	if (anyList) {
    		// any list
        	filterList.add(String.format("_id = %d", ALL_LISTS_ID));
    	}
    	
    	if (favorites)
    	{
    		// favorites lists
        	filterList.add(String.format("listtype = '%s'", "favorites"));
    	}
    	
    	if (pantries)
    	{
    		// pantry lists
        	filterList.add(String.format("(listtype = '%s')", "pantry"));
    	}

    	if (todo)
    	{
    		// todo lists
        	filterList.add(String.format("(listtype = '%s')", "todo"));
    	}

    	// any-list rows are always excluded
        String where = "is_anylist = 0 AND (" + TextUtils.join(" OR ", filterList) + ")";

        return open(getUri(), where, null);
    }

    /**
     * Matches every list whose aislesconfig_id is not 1, plus the row with _id 1 itself.
     */
    public DataSet openCustomizedAisles() {
	    String where =
	            "aislesconfig_id <> ? OR " +
	            "_id = ?";
	    return open(where, new String[] {
	            String.valueOf(1L),
	            String.valueOf(1L),
	    });
    }
    
    /**
     * Matches lists other than _id 1 that still use aislesconfig_id 1, and only if they are
     * non-system or are pantries.
     */
    public DataSet openNonCustomizedAisles() {
	    String where =
	            "_id <> ? AND " +
	            "aislesconfig_id = ?";
        where += " AND (" +
                "is_system = 0 OR listtype = ?)";
        String[] args = new String[] { String.valueOf(1L), String.valueOf(1L), "pantry" }; 
        return open(where, args);
	}
    
    /**
     * Shopping and master names share one namespace, so each of the two types also matches the
     * other. queryLong returns 0 when no row matches, and that 0 is passed to open.
     */
    public DataSet openByNameAndType(String name, String listType)
    {
    	String listType2 = "";
    	if (TextUtils.equals(listType, "master"))
    		listType2 = "shopping";
    	
    	if (TextUtils.equals(listType, "shopping"))
    		listType2 = "master";
    	
    	String sql = "SELECT _id FROM lists WHERE name = ? AND (listtype = ? OR listtype = ?)";
		long listId = DatabaseHelper.queryLong(sql, new String[] { name, listType, listType2 }, 0L);
		return this.open(listId);
    }
    
    /**
     * Returns the subclass from modelForListtype, already opened with openAll(String) for the same
     * type.
     */
    public static BaseModel createAndOpenModel(String listType) {
    	AbsListingModel m = modelForListtype(listType);
    	m.openAll(listType);
    	return m;
    }

	@Override
    public String getTableName()
    {
        return "lists";
    }
	
	@Override
    public String getDefaultOrderBy() {
		return "order_idx, name COLLATE NOCASE";
	}
    
	/**
	 * The base answer is 0; ListBehaviorShopping.isSpecificFavorites relies on it being greater
	 * than 0.
	 */
	public int getChildrenCount(long listId) {
		return 0;
	}

	public int getChildrenCount() {
		return getChildrenCount(this.getId());
	}
	
	public String listtype() {
		return getField(LISTTYPE);		
	}
	
	public ListBehavior behavior() {
		return behaviorForDataset(this, this.listtype());
	}
	
	/**
	 * The behavior is bound to a new model with no row open, so use it only for methods that do
	 * not read fields.
	 */
	public static ListBehavior behaviorForType(String listType) {
		AbsListingModel model = modelForListtype(listType);
		ListBehavior behavior = behaviorForDataset(model, listType);
		return behavior;
	}
	
	/**
	 * Shopping, master and favorites share ListModel. Any other type, including null, falls back
	 * to a plain AbsListingModel.
	 */
	public static AbsListingModel modelForListtype(String listType) {
		AbsListingModel model = "shopping".equals(listType) ? new ListModel()
				: "master".equals(listType) ? new ListModel() 
				: "favorites".equals(listType) ? new ListModel() 
				: "pantry".equals(listType) ? new PantryListModel() 
				: "todo".equals(listType) ? new TodoListModel() 
				: "recipe".equals(listType) ? new RecipeModel() 
				: new AbsListingModel();
		return model;
	}
	
	/**
	 * Must stay in step with modelForListtype. An unknown type gets ListBehaviorAll.
	 */
	private static ListBehavior behaviorForDataset(AbsListingModel model, String listType) {
		ListBehavior b = "shopping".equals(listType) ? model.new ListBehaviorShopping()
				: "pantry".equals(listType) ? model.new ListBehaviorPantry()
				: "todo".equals(listType) ? model.new ListBehaviorTodo()
				: "recipe".equals(listType) ? model.new ListBehaviorRecipe()
				: "master".equals(listType) ? model.new ListBehaviorMasterList()
				: "favorites".equals(listType) ? model.new ListBehaviorFavorites()
				: model.new ListBehaviorAll();
		return b;
	}
	
	public String getListTypeName() {
		return ListTypeModel.getNameByCode(this.getField(LISTTYPE));
	}
	
    /**
     * Any insert, update or delete through this model empties the sort options cache for all
     * classes and lists, so stale entries are never read back.
     */
    @Override
    protected void onAfterChange(UndoStep undoStep, Uri uri, ContentValues values)
    {
        super.onAfterChange(undoStep, uri, values);
        clearSortOptionsCache();
    }

    /**
     * Non-static inner class: getName, getId and getFieldLong inside it read the row the outer
     * model is positioned on.
     */
    public abstract class ListBehavior {
		
		public abstract AbsListingModel createModel();
		
		public abstract AbsItemModel createItemModel();
		
		public int getIconResource() {
			return R.drawable.transparent;
		}
		
		public String formatName() {
			return getName();
		}
		
		public String formatDetails() {
			return "";
		}
		
		public boolean isSpecificFavorites() {
			return false;
		}
		
		public boolean isSpecificFavorites(long itemId) {
			return false;
		}
		
		public boolean isShowEditButtons() {
			return true;
		}
		
		public void onOpenClick(Activity activity, AbsListingModel item) {
		}
		
		public int getEmptyMessageResId() {
			return R.string.msg_list_of_lists_is_empty;
		}
		
		public boolean canDelete() {
			return getId() > 3;
		}

	}

	public class ListBehaviorAll extends ListBehavior {
		@Override
		public AbsListingModel createModel() {
			return new AbsListingModel();
		}
		@Override
		public AbsItemModel createItemModel() {
			return new ItemModel();
		}
	}

	public class ListBehaviorShopping extends ListBehavior {
		@Override
		public String formatDetails() {
			long items_cnt = getFieldLong(TOTAL_ITEMS);
			long items_cnt_checked = getFieldLong(TOTAL_CHECKED);
			// Formats as checked/total, e.g. 3 of 10 items checked gives "3/10".
			String details = String.format("%d/%d", items_cnt_checked, items_cnt);
			return details;
		}
		@Override
		public int getIconResource() {
			boolean isCurrentList = getId() == ListModel.getCurrentListId();
			return isCurrentList ? R.drawable.tdd_icon_current_list : R.drawable.transparent;
		}
		@Override
		public boolean isSpecificFavorites() {
			int cnt = getChildrenCount();
			boolean isSpecific = cnt > 0;
			return isSpecific;
		}
		@Override
		public boolean isSpecificFavorites(long itemId) {
			int cnt = getChildrenCount(itemId);
			boolean isSpecific = cnt > 0;
			return isSpecific;
		}
		@Override
		public void onOpenClick(Activity activity, AbsListingModel item) {
			TaltaLioCommands.startActivityForList(activity, item.getId());
		}
		@Override
		public AbsListingModel createModel() {
			return new ListModel();
		}
		@Override
		public AbsItemModel createItemModel() {
			return new ItemModel();
		}
	}

	public class ListBehaviorMasterList extends ListBehaviorShopping {
		@Override
		public int getEmptyMessageResId() {
			return R.string.msg_list_of_masterlists_is_empty;
		}
		@Override
		public boolean isShowEditButtons() {
			return false;
		}
	}

	public class ListBehaviorFavorites extends ListBehavior {
		@Override
		public String formatName() {
	        return ListModel.formatFavoritesListName(getName());
		}
		@Override
		public boolean isShowEditButtons() {
			return false;
		}
		@Override
		public void onOpenClick(Activity activity, AbsListingModel item) {
			// special actions on opening specific favorites
	        long parentId = item.getFieldLong(PARENT_ID);
	        if (parentId > 0)
	        	ListModel.setCurrentListId(parentId);
	        // start special activity
			TaltaLioCommands.startActivityForFavorites(activity);
		}
		@Override
		public int getEmptyMessageResId() {
			return R.string.msg_list_of_lists_is_empty;
		}
		@Override
		public AbsListingModel createModel() {
			return new ListModel();
		}
		@Override
		public AbsItemModel createItemModel() {
			return new FavoriteItemModel();
		}
	}

	public class ListBehaviorRecipe extends ListBehavior {
		@Override
		public int getIconResource() {
			return R.drawable.tdd_icon_recipe;
		}
		@Override
		public void onOpenClick(Activity activity, AbsListingModel item) {
			TaltaLioCommands.startActivityForRecipeIngredients(activity, item.getId());
		}
		@Override
		public int getEmptyMessageResId() {
			return R.string.msg_list_of_recipes_is_empty;
		}
		@Override
		public AbsListingModel createModel() {
			return new RecipeModel();
		}
		@Override
		public AbsItemModel createItemModel() {
			return new RecipeItemModel();
		}
	}

	public class ListBehaviorTodo extends ListBehavior {
		@Override
		public void onOpenClick(Activity activity, AbsListingModel item) {
			TaltaLioCommands.startActivityForTodo(activity, item.getId());
		}
		@Override
		public boolean canDelete() {
			return getFieldLong("is_system") == 0;
		}
		@Override
		public AbsListingModel createModel() {
			return new TodoListModel();
		}
		@Override
		public AbsItemModel createItemModel() {
			return new TodoItemModel();
		}
	}

	public class ListBehaviorPantry extends ListBehavior {
		@Override
		public void onOpenClick(Activity activity, AbsListingModel item) {
			TaltaLioCommands.startActivityForPantry(activity, item.getId());
		}
		@Override
		public boolean canDelete() {
			return getFieldLong("is_system") == 0;
		}
		@Override
		public AbsListingModel createModel() {
			return new PantryListModel();
		}
		@Override
		public AbsItemModel createItemModel() {
			return new PantryItemModel();
		}
	}
	
    @Override
	public void bindView(DataSetBinding binding, View view, boolean isEditMode)
	{
		super.bindView(binding, view, isEditMode);
		
		// Both row widgets are made not clickable, so a tap reaches the row itself.
		UIHelper.setImageResource(view, R.id.ImageButtonCheckbox, this.behavior().getIconResource());
	    UIHelper.setClickable(view, R.id.ImageButtonCheckbox, false);
	    UIHelper.setClickable(view, R.id.ColumnWrapper2, false);

	    boolean hasPhoto = hasPhoto();
		// In edit mode both the icon and the photo placeholder are hidden. Otherwise exactly one
		// of them shows, depending on whether the row has a photo.
		UIHelper.showView(view, R.id.ImageButtonCheckbox, !hasPhoto && !isEditMode);
		
		UIHelper.showView(view, R.id.PhotoPlaceholder1, hasPhoto && !isEditMode);
	}

    @Override
    public void bindEditActivity(DataSetBinding binding, Activity activity) {
    	super.bindEditActivity(binding, activity);

    	UIHelper.bindView(getListTypeName(), activity, R.id.HeaderText);
    	// Aisle configuration is offered for shopping, master and favorites lists; the two
    	// favorites sections only for shopping and master lists.
    	UIHelper.showView(activity, R.id.ConfigureAislesWrapper, isShoppingOrMaster() || isFavorites());
    	UIHelper.showView(activity, R.id.ListSpecificFavoritesWrapper, isShoppingOrMaster());
    	UIHelper.showView(activity, R.id.FavoritesWrapper, isShoppingOrMaster());
    }

    @Override
    public void onPopulateBindings(DataSetBinding binding) {
    	super.onPopulateBindings(binding);
    	
    	binding.addBinding("details", android.R.id.text2);
    	
		binding.addBinding(CALC_DESCRIPTION, R.id.text3);		
    	
    	binding.addBinding("calc_empty", R.id.text4);
    	binding.addBinding("calc_comments_in_list", R.id.text5);
    	binding.addBinding("comments", R.id.EditComments);
    }
    
    @Override
    public String onFormatValue(DataSet dataSet, String fieldName, String value)
    {
    	// Name and description come from the behavior of the current row, not from the raw column
    	// value.
    	if ("name".equals(fieldName))
    		return this.behavior().formatName();
    	
    	else if (CALC_DESCRIPTION.equals(fieldName))
    		return this.behavior().formatDetails();
    	
    	else if ("comments".equals(fieldName)) {
    		String comments = value;
    		if ( TextUtils.isEmpty(value) )
    			comments = "-"; // placeholder for empty comments
    		return comments;
    	} else if ("calc_comments_in_list".equals(fieldName)) {
    		String commentsList = dataSet.getField("comments");
    		return TextUtils.isEmpty(commentsList) ? null : commentsList;
    	} else
    		return super.onFormatValue(dataSet, fieldName, value);
    }

    @Override
    public boolean canDelete() {
    	return behavior().canDelete();
    }
    
    public boolean isShoppingOrMaster() {
		String listtype = this.getField(LISTTYPE);
		return TextUtils.equals(listtype, "shopping")
				|| TextUtils.equals(listtype, "master");
    }

    public boolean isMaster() {
		String listtype = this.getField(LISTTYPE);
		return TextUtils.equals(listtype, "master");
    }

    public boolean isFavorites() {
		String listtype = this.getField(LISTTYPE);
		return TextUtils.equals(listtype, "favorites");
    }

    public boolean isRecipe() {
		String listtype = this.getField(LISTTYPE);
		return TextUtils.equals(listtype, "recipe");
    }

    @Override
    public void onLazyStatUpdates(List<Long> updatedIds) {
    	if (!isUpdateListTotalsStats())
    	{
    		super.onLazyStatUpdates(updatedIds);
    		return;
    	}
        
        // All writes below form one undo step. The finally block closes the batch even if a query
        // throws.
        UndoManager.startUndoBatch("Lazy stats update");
        try {
        	
        	ListModel listModel = new ListModel();

        	if (updatedIds == null)
        	{
        		// update all lists

        		updatedIds = new ArrayList<Long>();
        		Cursor cursorAll = listModel.query(listModel.getUri(), new String[] { "_id" }, null, null, null);
        		while (cursorAll.moveToNext()) {
        			Long listId = DataSet.getFieldLong(cursorAll, "_id");
        			updatedIds.add(listId);
        		}
        		cursorAll.close();
        		    		
        	} else
        	{
        		// update the changed lists and the lists involved with them

        		String updatedIdsAsString = TextUtils.join(", ", updatedIds);
	        	// Adds lists linked to the changed ones, skipping ids already present, so each
	        	// list is recomputed once.
	        	Cursor cursorInvolvedLists = ListModel.queryInvolvedLists(updatedIdsAsString);
	        	while (cursorInvolvedLists.moveToNext()) {
	    			Long listId = DataSet.getFieldLong(cursorInvolvedLists, "_id");
	    			if (!updatedIds.contains(listId))
	    				updatedIds.add(listId);
	        	}
	        	cursorInvolvedLists.close();
        	}
    		// Reused for every list; it is cleared before each fill so no value carries over.
    		ContentValues values = new ContentValues();

    		for (Long listId : updatedIds) {

            	// AND binds tighter than OR, so is_postponed = 0 filters only the list's own
            	// items; items of linked child or parent lists are joined whatever their postponed
            	// flag. COUNT skips the NULLs from the CASE, so only flagged rows count. Prices
            	// are net of discount, e.g. prices 5 and 3 with discounts 0 and 1 give a total
            	// price of 7.
            	String listItemsSQL =
                    	"SELECT " +
                    	"\tCOUNT(I._id) AS " + TOTAL_ITEMS + ", " +
                    	"\tCOUNT(CASE I.is_checked WHEN 1 THEN 1 ELSE null END) AS " + TOTAL_CHECKED + ", " +
                    	"\tCOUNT(CASE I.is_draft WHEN 1 THEN 1 ELSE null END) AS " + TOTAL_DRAFT + ", " +
                    	"\tSUM(I.price) - SUM(I.discount_amount) AS " + TOTAL_PRICE + ", " +
                    	"\tSUM(CASE I.is_checked WHEN 1 THEN I.price ELSE 0 END) " +
                    	"\t\t- SUM(CASE I.is_checked WHEN 1 THEN I.discount_amount ELSE 0 END) AS " + TOTAL_PRICE_CHECKED + ", " +
                    	"\tSUM(I.tax_amount) AS " + TOTAL_TAX + ", " +
                    	"\tSUM(CASE I.is_checked WHEN 1 THEN I.tax_amount ELSE 0 END) AS " + TOTAL_TAX_CHECKED + " " +
                    	"FROM lists L " +
                    	"LEFT JOIN " +
                    	"\titems I ON I.list_id = L._id AND I.is_postponed = 0 " + 
                    	"\t\t\tOR I.list_id IN (SELECT LL.child_id FROM list_links LL WHERE LL.parent_id = L._id) " +
                    	"\t\t\tOR I.list_id IN (SELECT LL.parent_id FROM list_links LL WHERE LL.child_id = L._id) " +
                    	"WHERE L._id = ? " +
                    	"GROUP BY L._id";
    			Cursor cursorList = getDB().rawQuery(listItemsSQL, new String[] { String.valueOf(listId), });
    			// With GROUP BY, an _id that no longer exists returns no row, so nothing is
    			// written for it.
    			if (cursorList.moveToFirst()) {
    				values.clear();
    				long items_cnt = DataSet.getFieldLong(cursorList, TOTAL_ITEMS);
    				values.put(TOTAL_ITEMS, items_cnt);
    				long total_draft_cnt = DataSet.getFieldLong(cursorList, TOTAL_DRAFT);
    				values.put(TOTAL_DRAFT, total_draft_cnt);
    				long items_checked = DataSet.getFieldLong(cursorList, TOTAL_CHECKED);
    				values.put(TOTAL_CHECKED, items_checked);
    				float price = DataSet.getFieldFloat(cursorList, TOTAL_PRICE);
    				price = FormatHelper.roundMoney(price);
    				values.put(TOTAL_PRICE, price);
    				float price_checked = DataSet.getFieldFloat(cursorList, TOTAL_PRICE_CHECKED);
    				price_checked = FormatHelper.roundMoney(price_checked);
    				values.put(TOTAL_PRICE_CHECKED, price_checked);
    				float totalTax = DataSet.getFieldFloat(cursorList, TOTAL_TAX);
    				totalTax = FormatHelper.roundMoney(totalTax);
    				values.put(TOTAL_TAX, totalTax);
    				float taxChecked = DataSet.getFieldFloat(cursorList, TOTAL_TAX_CHECKED);
    				taxChecked = FormatHelper.roundMoney(taxChecked);
    				values.put(TOTAL_TAX_CHECKED, taxChecked);
    				
    				listModel.update(listModel.getUri(listId), values, null, null);
    			}
    			cursorList.close();

    			if (TestHelper.isInTests())
    	        {
    	            TaltaLioApp.notifyListUpdatedForTests(listId);
    	        } else {
    	            // count unchecked items in non-system shopping and master lists
    	        	String unreadSQL =
    	        			"SELECT COUNT(*) AS item_count " +
    	        			"FROM lists L " +
    	        			"INNER JOIN " +
    	        			"\titems I ON I.list_id = L._id " +
    	        			"WHERE L.listtype IN ('shopping', 'master') " +
    	        			"  AND L.is_system = 0 " +
    	        			"  AND I.is_checked = 0";
    	    		
    	    		// Counts unchecked items across all non-system shopping and master lists, not
    	    		// just this list. The count is stored in settings and the widget is refreshed
    	    		// after each list in the loop.
    	    		long unreadItems = DatabaseHelper.queryLong(unreadSQL, null, 0L);
    	            SettingsWrapper.setUnreadItems(unreadItems);
    	            MightyWidgetProvider.onUpdate( DatabaseHelper.getContext() );
    	        }
    		}
        } finally {
            UndoManager.endUndoBatch();
        }
    }
    
    /**
     * Package-private hook, false in this class; a subclass that overrides it enables the totals
     * rebuild in onLazyStatUpdates.
     */
    boolean isUpdateListTotalsStats() {
		return false;
	}

	@Override
    public String photoName() {
    	// "photos" holds newline-separated names, and the first one is the main photo. An empty
    	// value splits to an empty array and gives null.
    	String photos = getField("photos");
    	String[] arrPhotos = TextUtils.split(photos, "\n");
    	
    	String photoName = arrPhotos != null && arrPhotos.length >= 1 ? arrPhotos[0] : null;
    	return photoName;
    }

    @Override
    public boolean hasPhoto() {
        return !this.isNullField("photos");
    }

    /**
     * Replaces the whole field, so any further names on other lines are dropped.
     */
    @Override
    public void setPhotoName(String photoName) {
    	
    	setField("photos", photoName);
	}
    
    /**
     * Static, so it is shared by every model class. Keys include the class name, e.g. ListModel
     * with list 42 gives "ListModel-42", so subclasses never read each other's entries.
     */
    static protected final Map<String, String> _sortOptionsCache = new HashMap<String, String>();
	protected String sortOptionKey(long listId) {
		return String.format("%s-%d", this.getClass().getSimpleName(), listId);
	}

    /**
     * A cached null counts as a hit, because the check is containsKey. On a miss, this instance is
     * opened on the list, read, and closed again in finally.
     */
    public String getSortOptions(long listId)
	{
    	String sortOptionKey = sortOptionKey(listId);
		if (_sortOptionsCache.containsKey(sortOptionKey))
			return _sortOptionsCache.get(sortOptionKey);

		String sortOptions;
		open(listId);
		try {
    		sortOptions = getField(SORT_OPTIONS);
    		_sortOptionsCache.put(sortOptionKey, sortOptions);
		}
		finally {
			close();
		}
		return sortOptions;
	}
	
	/**
	 * The cache is updated before the write, so a later getSortOptions sees the new value unless
	 * onAfterChange has emptied the cache first.
	 */
	public void setSortOptions(long listId, String sortOptions)
	{
    	String sortOptionKey = sortOptionKey(listId);
    	_sortOptionsCache.put(sortOptionKey, sortOptions);
		open(listId);
		try {
	        setField(SORT_OPTIONS, sortOptions);
		} 
		finally {
			close();
		}
	}
	
	public static void clearSortOptionsCache() {
		_sortOptionsCache.clear();
	}
}
