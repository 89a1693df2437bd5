/*
 * Builds the raw SQL cursor for a shopping list view by merging item rows with synthetic header
 * and separator rows in one UNION, so that a single ORDER BY places them all. query() reads the
 * model's sort options, its features and the list statistics. It resolves which lists and which
 * aisle overrides apply, fills the textual placeholders and then binds the five ? parameters. The
 * caller owns the returned cursor.
 */
package com.fentavik.grocery.models;

import android.database.Cursor;
import android.text.TextUtils;

import com.taltalio.lib.SortingOptionsDialog;
import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetSelector;
import com.fentavik.grocery.ui.SettingsWrapper;

public class ItemModelShoppingListSelector extends DataSetSelector {
	/**
	 * Shopping list whose items are selected; the list ids that are actually queried may widen to
	 * the lists returned by ListModel.getInvolvedListsEnum.
	 */
	private long _listId;

	public ItemModelShoppingListSelector(AbsItemModel dataset, long listId) {
		super(dataset);
		_listId = listId;
	}

	protected AbsItemModel model() {
		return (AbsItemModel)_dataset;
	}

	@Override
	public Cursor query() {
		SortingOptionsDialog.SortOptionsReader sortOptions = new SortingOptionsDialog.SortOptionsReader();
		sortOptions.read(model().sortOptionsValue());

		boolean isAllDoneSeparator = false;	
		boolean isFavorites = false;
		// Beyond the separator flags, this refreshes the list stats through rereadListStats, and
		// the SQL reads the lists table's total_checked and total_draft columns.
		if (_dataset instanceof AbsItemModel) {
			AbsItemModel model = (AbsItemModel)_dataset;
			model.rereadListStats();
			isFavorites = model.isMasterList();
			ItemModelFeatures features = model.features();
			if (!features.isForceNoSeparator()) {
				// separator between done and open items
				isAllDoneSeparator = sortOptions.isCartSeparator();
			}
		}
		
        long listId = _listId;
        // Holds only this list's id so it can be compared below with the involved-lists enum,
        // which differs when other lists are nested under this one.
        String listsEnum = String.valueOf(_listId);

        // Get Favorites list id
        long favoritesId = ListModel.getFavoritesListId();

        // Get aisles list id for this list
        String aislesListId = String.valueOf(ListModel.getAislesListIdForShoppingList(_listId));
        // grouping separators
        boolean isGroupByAisles = false;
        // extra order by
		String aisleName = "IFNULL(A2.name, A.name)";		
		// Wrapped in an aggregate because it feeds the aisle header SELECT, which is grouped
		// rather than one row per item.
		String aisleId = "MIN(IFNULL(A2._id, A._id))";		
		String orderBy = "";
        // Aisle grouping needs both the user's sort option and model support; it switches on the
        // header rows and puts aisle order ahead of the name sort.
        if (sortOptions.isAisleGrouping() && 
        		model().features().canGroupByAisles()) {
        	isGroupByAisles = true;
        	orderBy = "aisle_order_idx, aisle_name, aisle_sort,";
        }
        String testEnum = ListModel.getInvolvedListsEnum(listId);
        // A favorites list that pulls in other lists is always grouped, with each list's name used
        // as the header, whatever the user's aisle option says.
        if (isFavorites && !TextUtils.equals(testEnum, listsEnum)) {
    		// have nested items
    		isGroupByAisles = true;
    		orderBy = "aisle_name, aisle_sort, ";
    		// show list name instead
    		aisleName = "L.name";
    		aisleId = "MAX(L._id)";
        }
		// From here on, every %listenum% in the SQL covers all involved lists, not just _listId.
		listsEnum = testEnum;
        
		// The default 1=1 keeps the WHERE clause valid when the postponed filter is neither
		// "current" nor "postponed".
		String filter = "1=1";
		String filterPostponed = SettingsWrapper.getActiveFilterPostponed();
		if (TextUtils.equals(filterPostponed, "current")) {
			filter = "I.is_postponed = 0";
		}
		if (TextUtils.equals(filterPostponed, "postponed")) {
			filter = "I.is_postponed = 1";
		}
		
		// cart_separator
        boolean isCartSeparator = sortOptions.isCartSeparator() && favoritesId != listId;
		
        // Each item row has separator_sort 0, and each aisle header has aisle_sort -1 so it sorts
        // just above that aisle's items. With the done separator on, the order is unchecked items,
        // then "Checkout below" (is_checked 0, separator_sort 1), then checked items, then
        // "Approve above" (1,1). Otherwise both separators come after every item. UNION removes
        // duplicate rows, so the separator SELECT over lists yields one row rather than one per
        // list.
        String query = "SELECT I._id AS _id, I.name AS name, I.fullname AS fullname, I.comments AS comments, " +
                "\t\t %aisle_field_name% AS aisle_name, IFNULL(A2.order_idx, A.order_idx) AS aisle_order_idx, " +
                "      I.is_draft AS is_draft, I.is_checked AS is_checked, " +
                "      0 AS separator_sort, 0 AS aisle_sort, IFNULL(A2._id, A._id) AS aisle_id, " +
                "      I.quantity AS quantity, I.units AS units, I.details AS details, " +
                "      I.unit_price AS unit_price, I.price AS price, I.best_price AS best_price, " +
                "      I.tax_amount AS tax_amount, I.tax_percent AS tax_percent, I.increment AS increment, " +
                "      I.coupon_type AS coupon_type, I.discount_amount AS discount_amount, I.coupon_expire AS coupon_expire, " +
                "\t\t I.generic_name AS generic_name, I.coupon_comment AS coupon_comment, I.photos AS photos, " +
                "\t\t I.is_postponed AS is_postponed, I.order_idx AS order_idx, I.target_qty AS target_qty, " +
                " \t I.start_date AS start_date, I.consumption_rate AS consumption_rate, I.due_date AS due_date, " +
                " \t I.list_id AS list_id " +
                "FROM items I " +
                "INNER JOIN " +
                "     lists L ON L._id = I.list_id " +
                "LEFT JOIN " +
                "     aisles A ON A._id = I.aisle_id " +
                "LEFT JOIN " +
                "     aisles A2 ON A2.parent_id = A._id AND A2.list_id = ? " +
                "WHERE I.list_id IN (%listenum%) AND (L.total_draft = 0 OR I.is_draft = 1) " +
                " " +
                "  AND %filter% " +
                "UNION " +
                "SELECT 0, ? AS name, null, null, " +
        		"		  %aisle_field_name% AS aisle_name, MIN(IFNULL(A2.order_idx, A.order_idx)) AS aisle_order_idx, " +
                "       0, %s AS is_checked, " +
                "       0, -1, %aisle_id_field_name% AS aisle_id, " +
                "       null, null, null, null, null, null, " +
                "       null, null, null, " +
                "       null, null, null, " +
        		"		  null, null, null, " +
        		"		  null, null, null, " +
        		"		  null, null, null, " +
        		"		  null " +
                "FROM Items I " +
                "INNER JOIN " +
                "     lists L ON L._id = I.list_id " +
        		"LEFT JOIN " +
        		"     aisles A ON I.aisle_id = A._id " +
        		"LEFT JOIN " +
        		"     aisles A2 ON A._id = A2.parent_id AND A2.list_id = ? " +
        		"WHERE %is_group_by_aisles% " +
        		"    AND I.list_id IN (%listenum%) AND (L.total_draft = 0 OR I.is_draft = 1) " +
                "    AND %filter% " +
        		"GROUP BY is_checked, aisle_name, name " +
                "UNION " +
                "SELECT 0, ?, null, null, null, null, " +
                "       0, 0, " +
                "       1, 0, 0, " +
                "       null, null, null, null, null, null, " +
                "       null, null, null, " +
                "       null, null, null, " +
        		"		  null, null, null, " +
        		"		  null, null, null, " +
        		"		  null, null, null, " +
        		"		  null " +
                "FROM lists WHERE %show_cart_separator% " + 
                "	AND EXISTS(SELECT * FROM lists WHERE _id IN (%list%) AND total_checked > 0 AND total_draft = 0) > 0  "+ 
                "UNION " +
                "SELECT 0, ?, null, null, null, null, " +
                "       1, 1, " +
                "       1, 0, 0, " +
                "       null, null, null, null, null, null, " +
                "       null, null, null, " +
                "       null, null, null, " +
        		"		  null, null, null, " +
        		"		  null, null, null, " +
        		"		  null, null, null, " +
        		"		  null " +
                "FROM dual WHERE EXISTS(SELECT * FROM lists WHERE _id IN (%listenum%) AND total_draft > 0) > 0 " +
                "ORDER BY %s separator_sort, %sort_by_aisles% %sort_by_name_or_order_idx%, details"; 
        // The placeholders are plain text substitutions; the ? parameters are bound later in the
        // order aisles list id, header label, aisles list id, checkout label, approve label.
        query = query.replace("%list%", String.valueOf(listId));
        query = query.replace("%listenum%", listsEnum);
        query = query.replace("%aisle_field_name%", aisleName);
        query = query.replace("%aisle_id_field_name%", aisleId);
        query = query.replace("%show_cart_separator%", isCartSeparator ? "1=1" : "1=0");        
        query = query.replace("%is_group_by_aisles%", isGroupByAisles ? "1=1" : "1=0");
        query = query.replace("%sort_by_aisles%", orderBy);
        query = query.replace("%sort_by_name_or_order_idx%", 
        		model().getOrderBySQL(sortOptions));
		query = query.replace("%filter%", filter);
        // The first %s sets the header rows' is_checked and the second prefixes the ORDER BY. A
        // '%' in any text substituted above would be read here as a format specifier.
        query = String.format(query, (isAllDoneSeparator ? "I.is_checked" : "0"), 
                (isAllDoneSeparator ? "is_checked," : ""));

        // Read items list
        Cursor cursor = DataSet.getDB().rawQuery(query,
                new String[] { aislesListId,
        				   "Aisle name (2743)",
        				   aislesListId,
        				   "Checkout below this point (2743)",
        				   "Approve above this point (2743)"});
        return cursor; 
	}	
	
}
