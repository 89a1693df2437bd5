/*
 * Holds the SQL text for a grocery database of lists, items, aisles, products, receipts, history
 * items, recipes, meals and a full-text table products_ft. Nothing here runs a query. The
 * constants are WHERE fragments, whole statements and templates whose markers are filled before
 * use. A statement can carry four kinds of marker: positional ? parameters, String.format slots %s
 * and %d, named tokens wrapped in percent signs (most named by the *_PLACEHOLDER constants), and
 * the ??1 IN-list token. Named tokens and format slots change the text, so ? values must be bound
 * in the order they appear in the final, substituted string.
 */
package com.fentavik.grocery.db;

/**
 * Every member is a static String; there are no methods and no instance state.
 */
public class SQLs {

	public static final String filter_by_uid = "uid = ?"; 
	public static final String filter_by_id = "_id = ?";
	/**
	 * The ??1 token stands where the IN list goes and is not valid SQL as written, so it has to be
	 * replaced by a list of values or ? markers before the statement is compiled.
	 */
	public static final String filter_by_ids = "_id IN (??1)";
	public static final String filter_by_account = "account_id = ?";
	public static final String filter_by_fullname = "fullname = ?";
	/**
	 * A NULL generic_name makes LENGTH return NULL, so the CASE falls to fullname, just as it does
	 * for an empty one. For example, with generic_name 'milk' and fullname 'Farm Milk 2L', only
	 * the argument 'milk' matches.
	 */
	public static final String filter_by_fullname_or_generic_name = "CASE WHEN LENGTH(generic_name) > 0 THEN generic_name ELSE fullname END = ? ";
	public static final String filter_by_listtype = "(listtype = ?)";
	public static final String filter_by_listtypes = "listtype IN (??1)";
	/**
	 * Filled by String.format, so the value becomes a quoted SQL literal and the clause needs no
	 * bound argument.
	 */
	public static final String filter_format_by_listtype = "(listtype = '%s')";
	public static final String filter_format_by_not_listtype = "(listtype <> '%s')";
	public static final String filter_by_parent = "parent_id = ?";
	/**
	 * This is a separate fragment because parent_id = ? bound to NULL never matches; only IS NULL
	 * finds top-level rows.
	 */
	public static final String filter_by_parent_is_null = "parent_id IS NULL";
	public static final String filter_by_list_id = "list_id = ?";
	public static final String filter_by_receipt_id = "receipt_id = ?";
	public static final String filter_by_status = "status = ?";
	public static final String filter_by_recipe_id = "recipe_id = ?";

	public static final String filter_by_list_and_parent = "list_id = ? AND parent_id = ?";
	public static final String filter_by_list_and_has_parent = "list_id = ? AND parent_id IS NOT NULL";
	/**
	 * LIKE takes the bound value as a pattern, so wildcards come from the argument, and SQLite's
	 * LIKE ignores ASCII case by default.
	 */
	public static final String filter_by_list_and_fullname = "list_id = ? AND fullname LIKE ?";
	public static final String filter_by_list_fullname_units = "list_id = ? AND fullname = ? AND units = ?";
	public static final String filter_is_system = "is_system = 1";
	/**
	 * Keeps one history row per (name, details) pair, the one with the largest _id. For example,
	 * rows for 'eggs'/'12' with ids 4, 9 and 15 reduce to id 15; GROUP BY puts NULL details
	 * together as one group.
	 */
	public static final String filter_all_history = "_id IN (SELECT MAX(_id) FROM history_items GROUP BY name, details)";
	/**
	 * Binds one list type, and selects items whose list has that type.
	 */
	public static final String filter_all_pantry_items = "list_id IN (SELECT _id FROM lists WHERE listtype = ?)";
	/**
	 * datetime('now', '-30 days') is UTC and is compared as text, so created must use the same
	 * 'YYYY-MM-DD HH:MM:SS' form for the 30-day window to hold.
	 */
	public static final String filter_recent_history = "_id IN (SELECT MAX(_id) FROM history_items WHERE created > datetime('now', '-30 days') GROUP BY name, details)";	
	
	/**
	 * Two ? values (an aisle id to skip, then the list id) and two %s id lists filled by
	 * String.format. The parent_id IS NULL branch is needed because NOT IN on a NULL parent_id
	 * yields NULL, which would drop every top-level aisle.
	 */
	public static final String filter_empty_aisles = "_id <> ? AND list_id = ? AND _id NOT IN (%s) AND (parent_id IS NULL OR parent_id NOT IN (%s))";
	public static final String filter_searchables = "fullname = ? AND is_searchable <> ?";
	/**
	 * Extends filter_searchables, so arguments bind as fullname, the is_searchable value to
	 * exclude, then the list type; the tabs only act as whitespace.
	 */
	public static final String filter_searchables_by_listtype = filter_searchables + " AND list_id IN (\t" +
			"SELECT _id FROM lists \t" +
			"WHERE listtype = ?" +
			") ";

	/**
	 * Uses the product _id as docid so each full-text row lines up with its product. FTS rejects a
	 * docid that already exists, so the table has to be emptied with delete_full_text_index first.
	 */
	public static final String populate_full_text_index = "INSERT INTO products_ft (docid, product_name, name, details) " +
			"SELECT _id, fullname, name, details FROM products";	
	/**
	 * The LEFT JOIN leaves FT.docid NULL for products with no index row, so only those unindexed
	 * products are inserted, and a repeated run adds nothing.
	 */
	public static final String populate_full_text_index_for_new_products = "INSERT INTO products_ft (docid, product_name, name, details) " +
			"SELECT _id, fullname, name, details FROM products WHERE _id IN ( " +
			"\tSELECT P._id " +
			"\tFROM products P LEFT JOIN " +
			"\t\t products_ft FT ON P._id = FT.docid " +
			"\tWHERE FT.docid IS NULL )";
	public static final String insert_full_text_index = "INSERT INTO products_ft (docid, product_name, name, details) " +
			"SELECT _id, fullname, name, details FROM products WHERE _id IN (??1)";	
	public static final String delete_full_text_index_for_id = "DELETE FROM products_ft WHERE docid IN (??1)";
	/**
	 * The mirror anti-join of the statement above: it removes index rows whose docid no longer
	 * matches any product.
	 */
	public static final String delete_full_text_index_for_deleted_product = 
			"DELETE FROM products_ft WHERE docid IN ( " +
			"\tSELECT docid " +
			"\tFROM products_ft FT LEFT JOIN " +
			"\t\t products P ON FT.docid = P._id " +
			"\tWHERE P._id IS NULL " +
			") ";
	public static final String delete_full_text_index = 
			"DELETE FROM products_ft";
	
	/**
	 * Tokens replaced as text in select_shopping_list_items. Some of them sit directly before a
	 * column name in GROUP BY or ORDER BY, so their replacement must be empty or end with a comma.
	 */
	public static final String AISLE_FIELD_NAME_PLACEHOLDER = "%aisle_field_name%";
	public static final String AISLE_IS_CHECKED_PLACEHOLDER = "%aisle_is_checked%";
	public static final String AISLE_FAKE_NAME_PLACEHOLDER = "%aislefakename%";
	public static final String AISLES_GROUP_BY_ORDER_IDX_PLACEHOLDER = "%aisles_group_by_order_idx%";
	public static final String AISLE_ID_FIELD_NAME_PLACEHOLDER = "%aisle_id_field_name%";
	public static final String SORT_BY_AISLES_PLACEHOLDER = "%sort_by_aisles%";
	public static final String ORDER_BY_CHECKBOX_PLACEHOLDER = "%order_by_checkbox%";
	public static final String SORT_BY_NAME_OR_ORDER_IDX = "%sort_by_name_or_order_idx%";
	public static final String IS_GROUP_BY_AISLES_PLACEHOLDER = "%is_group_by_aisles%";
	
	/**
	 * Tokens for the list, filter and editing queries. %listenum% and %list% take comma-separated
	 * ids inside IN (...); %source%, %aisleconfig% and %other_id% are pasted into
	 * select_products_for_editing as text.
	 */
	public static final String FILTER_PLACEHOLDER = "%filter%";
	public static final String AISLECONFIG_PLACEHOLDER = "%aisleconfig%";
	public static final String LIST_PLACEHOLDER = "%list%";
	public static final String OTHER_ID_PLACEHOLDER = "%other_id%";
	public static final String SOURCE_PLACEHOLDER = "%source%";
	public static final String LIST_ENUM_PLACEHOLDER = "%listenum%";
	public static final String IS_SHOW_CART_PLACEHOLDER = "%show_cart_separator%";
	public static final String AISLE_ORDER_IDX_PLACEHOLDER = "%aisle_order_idx%";

	/**
	 * Fills %source%; the always-true 1 = 1 admits products of every source, while the %d variant
	 * keeps one source id.
	 */
	public static final String condition_products_for_editing_of_any_source = " 1 = 1 ";
	public static final String condition_products_for_editing_of_source = " I.source_id = %d ";	
	/**
	 * A single space that fills an optional %s slot, such as the condition in
	 * select_aisles_for_list, so the surrounding text still parses.
	 */
	public static final String condition_none = " ";
	/**
	 * Fills the %s in select_lists_for_superlist. A non-NULL LL._id means the LEFT JOIN found a
	 * link, so only lists already linked to the parent remain.
	 */
	public static final String condition_select_lists_for_master_selected_only = " AND LL._id IS NOT NULL ";
	/**
	 * Keeps visible aisles that hold a searchable product either directly or through their parent
	 * aisle. EXISTS yields 1 or 0, so the comparison with 1 is the same test, and alias A must
	 * match the outer query.
	 */
	public static final String condition_visible_aisles_with_searchable_products_new =
			" AND EXISTS(SELECT * FROM products P " +
			"\t\tWHERE P.aisle_id IN (A._id, A.parent_id) AND P.is_searchable = 1) = 1 " +
			" AND A.is_visible = 1 ";
	public static final String condition_visibile_aisles_new = " AND A.is_visible = 1 ";
	

	/**
	 * Two %s slots, table then column, go through String.format before the single ? is bound.
	 */
	@Deprecated
	public static final String select_id_by_field = "SELECT _id FROM %s WHERE %s = ?";
	public static final String select_uid_by_id = "SELECT uid FROM %s WHERE _id = ?";
	/**
	 * Stacks four UNION ALL branches that share one column layout: item rows, one aisle header per
	 * group, a cart separator and an approve separator. Column names come from the first branch,
	 * so every branch must list the same number of columns in the same order. separator_sort puts
	 * both separators (1) after items and headers (0), and aisle_sort -1 lifts a header above its
	 * items. The ? values bind in this order: the aisle-config list id, any ? in %filter%, the
	 * header name, the list id again, %filter% again, the cart label, then the approve label.
	 */
	public static final String select_shopping_list_items = "SELECT I._id AS _id, I.name AS name, I.fullname AS fullname, I.comments AS comments, " +
			"\t\t %aisle_field_name% AS aisle_name, IFNULL(A2.order_idx, A.order_idx) AS aisle_order_idx, " +
			"      I.is_draft AS is_draft, I.is_checked AS is_checked, " +
			"      0 AS separator_sort, 0 AS aisle_sort, IFNULL(A2._id, A._id) AS aisle_id, " +
			"      I.quantity AS quantity, I.units AS units, I.details AS details, " +
			"      I.unit_price AS unit_price, I.price AS price, I.best_price AS best_price, " +
			"      I.tax_amount AS tax_amount, I.tax_percent AS tax_percent, I.increment AS increment, " +
			"      I.coupon_type AS coupon_type, I.discount_amount AS discount_amount, I.coupon_expire AS coupon_expire, " +
			"\t\t I.generic_name AS generic_name, I.coupon_comment AS coupon_comment, I.photos AS photos, " +
			"\t\t I.is_postponed AS is_postponed, I.order_idx AS order_idx, I.target_qty AS target_qty,  " +
			"\t I.start_date AS start_date, I.consumption_rate AS consumption_rate, I.due_date AS due_date,  " +
			"\t I.list_id AS list_id, I.reorder_qty AS reorder_qty, I.is_linked AS is_linked,  " +
			"\t 'ItemEntityProjection' AS entity_class " +			
			"FROM items I INNER JOIN " +
			"     lists L ON L._id = I.list_id LEFT JOIN " +
			"     aisles A ON A._id = I.aisle_id LEFT JOIN " +
			"     aisles A2 ON A2.parent_id = A._id AND A2.list_id = ? " +
			"WHERE I.list_id IN (%listenum%) AND (L.total_draft = 0 OR I.is_draft = 1) " +
			"  AND %filter% " +
			"UNION ALL SELECT 0, ? AS name_here, null, null, " +
			"\t\t  %aisle_field_name% AS aisle_name, %aisle_order_idx% AS aisle_order_idx, " +
			"       0, %aisle_is_checked% AS is_checked_aisle, " +
			"       0, -1, %aisle_id_field_name% AS aisle_id, " +
			"       null, null, null, null, null, null, " +
			"       null, null, null, " +
			"       null, null, null, " +
			"\t\t  null, null, null, " +
			"\t\t  null, null, null, " +
			"\t\t  null, null, null, " +
			"\t\t  null, null, null,  " +
			"\t 'AisleEntityProjection' AS entity_class " +
			"FROM Items I INNER JOIN " +
			"     lists L ON L._id = I.list_id LEFT JOIN " +
			"     aisles A ON I.aisle_id = A._id LEFT JOIN " +
			"     aisles A2 ON A._id = A2.parent_id AND A2.list_id = ? " +
			"WHERE %is_group_by_aisles% " +
			"    AND I.list_id IN (%listenum%) AND (L.total_draft = 0 OR I.is_draft = 1) " +
			"    AND %filter% " +
			"GROUP BY is_checked_aisle, aisle_name, %aisles_group_by_order_idx% name_here " +
			"UNION ALL SELECT 0, ?, null, null, null, null, " +
			"       0, 0, " +
			"       1, 0, 0, " +
			"       null, null, null, null, null, null, " +
			"       null, null, null, " +
			"       null, null, null, " +
			"\t\t  null, null, null, " +
			"\t\t  null, null, null, " +
			"\t\t  null, null, null, " +
			"\t\t  null, null, null,  " +
			"\t 'CartSeparatorEntity' AS entity_class " +
			"FROM lists WHERE %show_cart_separator% " +
			"\tAND _id IN (%list%) AND total_checked > 0 AND total_draft = 0 " +
			" UNION ALL SELECT 0, ?, null, null, null, null, " +
			"       1, 1, " +
			"       1, 0, 0, " +
			"       null, null, null, null, null, null, " +
			"       null, null, null, " +
			"       null, null, null, " +
			"\t\t  null, null, null, " +
			"\t\t  null, null, null, " +
			"\t\t  null, null, null, " +
			"\t\t  null, null, null,  " +
			"\t 'ApproveSeparatorEntity' AS entity_class " +
			"FROM dual WHERE EXISTS(SELECT * FROM lists WHERE _id IN (%listenum%) AND total_draft > 0) > 0 " +			
			"ORDER BY %order_by_checkbox% separator_sort, %sort_by_aisles% %sort_by_name_or_order_idx%, details";
	

	/**
	 * Needs no bound arguments, because %source%, %aisleconfig% and %other_id% are inserted as
	 * text. A2 is a child of the product's aisle inside the config list, and IFNULL prefers it.
	 * For example, aisle 7 (order 3) with a child 40 (order 1) in that list gives aisle_order_idx
	 * 1 and aisle_id 40. A product whose aisle meets none of the three tests, or that has no
	 * aisle, never appears. Headers group by name and order, take MIN of the aisle id, and sort
	 * before their products through aisle_sort -1.
	 */
	public static final String select_products_for_editing = "SELECT I._id AS _id, I.name AS name, I.fullname AS fullname, I.comments AS comments, " +
			"\t\t IFNULL(A2.name, A.name) AS aisle_name, IFNULL(A2.order_idx, A.order_idx) AS aisle_order_idx, " +
			"      I.is_draft AS is_draft, I.is_checked AS is_checked, " +
			"      0 AS separator_sort, 0 AS aisle_sort, IFNULL(A2._id, A._id) AS aisle_id, " +
			"      I.quantity AS quantity, I.units AS units, I.details AS details, " +
			"      I.unit_price AS unit_price, I.price AS price, I.best_price AS best_price, " +
			"      I.tax_amount AS tax_amount, I.tax_percent AS tax_percent, I.increment AS increment, " +
			"      I.coupon_type AS coupon_type, I.discount_amount AS discount_amount, I.coupon_expire AS coupon_expire, " +
			"\t\t I.generic_name AS generic_name, I.coupon_comment AS coupon_comment, I.photos AS photos, I.is_postponed AS is_postponed, " +
			"\t\t I.order_idx AS order_idx, I.is_searchable AS is_searchable,  " +
			"\t 'ProductEntityProjection' AS entity_class " +			
			"FROM products I LEFT JOIN " +
			"     aisles A ON A._id = I.aisle_id LEFT JOIN " +
			"     aisles A2 ON A2.parent_id = A._id AND A2.list_id = %aisleconfig% " +
			"WHERE %source% " +
			"  AND (A._id = %other_id% OR A2._id IS NOT NULL OR A.list_id = %aisleconfig%) " +
			"UNION ALL SELECT 0, '%aislefakename%' AS name_here, null, null, " +
			"\t\t  IFNULL(A2.name, A.name) AS aisle_name, IFNULL(A2.order_idx, A.order_idx) AS aisle_order_idx, " +
			"       0, 0 AS is_checked, " +
			"       0, -1, MIN(IFNULL(A2._id, A._id)) AS aisle_id, " +
			"       null, null, null, null, null, null, " +
			"       null, null, null, " +
			"       null, null, null, " +
			"\t\t  null, null, null, null, " +
			"\t\t  null, null,  " +
			"\t 'AisleEntityProjection' AS entity_class " +
			"FROM products I LEFT JOIN " +
			"     aisles A ON I.aisle_id = A._id LEFT JOIN " +
			"     aisles A2 ON A._id = A2.parent_id AND A2.list_id = %aisleconfig% " +
			"WHERE %source% " +
			"  AND (A._id = %other_id% OR A2._id IS NOT NULL OR A.list_id = %aisleconfig%) " +
			"GROUP BY aisle_name, aisle_order_idx " +
			"ORDER BY aisle_order_idx, aisle_name, aisle_sort, %sort_by_name_or_order_idx%, details";
	
	/**
	 * The first %s takes an extra condition that starts with AND (or condition_none), and the
	 * second takes the ORDER BY expression; only the list id is bound.
	 */
	public static final String select_aisles_for_list = "SELECT A.* FROM aisles A " +
			" WHERE A.list_id = ? %s ORDER BY %s";
	
	public static final String select_list_ids = "SELECT _id FROM lists WHERE account_id = ?";
	
	public static final String select_items_in_lists = "SELECT I.*, L.name AS parent_name FROM items I INNER JOIN " + 
			"\tlists L ON L._id = I.list_id WHERE L.listtype IN (??1) " + 
			"  AND I.account_id = ?";
	

	/**
	 * The INNER JOIN to T drops favorites lists without a parent. Arguments bind as list type, the
	 * name to compare (generic name, falling back to fullname), then the account.
	 */
	public static String select_list_specific_favorites_by_fullname_or_generic_name =
		"SELECT I.*, " +
		"\tF.parent_id AS target_list_id," +
		"\tT.name AS target_list_name " +
		"FROM items I INNER JOIN " + 
		"\tlists F ON F._id = I.list_id AND F.listtype = ? INNER JOIN " + 
		"\tlists T ON T._id = F.parent_id "
		+ "WHERE CASE WHEN LENGTH(I.generic_name) > 0 THEN I.generic_name ELSE I.fullname END = ?" +
		"   AND I.account_id = ?";
	
	/**
	 * Finds linked favorites items that share the fullname of item S. These come from the
	 * favorites list whose parent is S's list, or from unparented favorites when S's list has no
	 * favorites child. The final LSF account check lets NULL LSF rows through, so the
	 * "LSF._id IS NULL" branch matches when S's list has no child list.
	 */
	public static final String select_propagate_to_favorites = "SELECT D.* FROM items S INNER JOIN " + 
			"     lists LS ON LS._id = S.list_id INNER JOIN " + 
			"     items D ON D.fullname = ? INNER JOIN " + 
			"     lists LD ON LD._id = D.list_id LEFT JOIN " + 
			"     lists LSF ON LSF.parent_id = LS._id WHERE LS.listtype <> 'favorites' " + 
			"  AND LD.listtype = 'favorites' " + 
			"  AND (LD.parent_id = LS._id " + 
			"\t\tOR (LSF._id IS NULL AND LD.parent_id IS NULL)" + 
			"   ) " + 
			"   AND D.is_linked = 1 " + 
			"  AND S._id = ? " + 
			"  AND D.account_id = S.account_id " + 
			"  AND LD.account_id = S.account_id " + 
			"  AND (LSF._id IS NULL OR LSF.account_id = S.account_id) ";
	
	/**
	 * UNION drops repeated (_id, name) pairs; four arguments bind as fullname, account, fullname,
	 * account.
	 */
	public static final String select_anchor_items_for_product = "SELECT _id, name FROM items WHERE fullname = ? " +
			"  AND account_id = ? " +
			"UNION SELECT _id, name FROM history_items WHERE fullname = ? " +
			"  AND account_id = ? ";

	/**
	 * Carries a constant priority of 1 so its rows have the same shape as select_similar_product.
	 */
	public static final String select_similar_product_barcode = "SELECT P.*, 1 AS priority FROM products P WHERE P.barcode = ? ";
	
	/**
	 * UNION removes only identical rows, and the priority column differs between tiers, so one
	 * product can appear more than once. For example, fullname 'Milk' with the argument 'Milk'
	 * matches tier 2 and also tier 3, because ? || '%' is a prefix pattern that includes the exact
	 * name. The account filter applies to all three tiers; arguments are barcode, fullname,
	 * prefix, then account.
	 */
	public static final String select_similar_product = "SELECT * FROM (" +
			"SELECT P.*, 1 AS priority " +
			"FROM products P " +
			"WHERE P.barcode = ? " +
			"UNION " +
			"SELECT P.*, 2 AS priority " +
			"FROM products P " +
			"WHERE P.fullname = ? " +
			"UNION " +
			"SELECT P.*, 3 AS priority " +
			"FROM products P " +
			"WHERE P.fullname LIKE ? || '%'" +
			") WHERE account_id = ? " +
			"ORDER BY priority, fullname";
	
	/**
	 * The join condition 0 = 1 returns no rows but keeps the search column layout, so this can
	 * stand in as a UNION member that adds nothing.
	 */
	public static final String search_blank = "SELECT %search_fields%, " +
			"\t? || IFNULL(' > ' || L.name, '') AS path, " +
			"\t? AS uri, " +
			"\t1 AS priority, L.name AS priority2 " +
			"FROM items I INNER JOIN " +
			"\tlists L ON 0 = 1 ";
	
	/**
	 * Five arguments. With a value such as 'mil%', the first pattern matches names starting with
	 * 'mil' and '% ' || ? matches a later word starting with it, such as 'Whole milk'. Generic
	 * names are tested only when non-empty.
	 */
	public static final String search_condition = "WHERE (I.fullname LIKE ? OR I.fullname LIKE '% ' || ? " +
			"  OR (I.barcode LIKE ?) " +
			"  OR ( " +
			"\t(LENGTH(I.generic_name) > 0) AND " +
			"\t(I.generic_name LIKE ? OR I.generic_name LIKE '% ' || ?) " +
			"  )) ";
	
	public static final String search_condition_linked_items = "WHERE (I.fullname = ?)";
	
	public static final String search_condition_price_compare = "WHERE (CASE WHEN LENGTH(I.generic_name) > 0 THEN I.generic_name ELSE I.fullname END = ?) ";
	
	@Deprecated
	public static final String search_create_new = "SELECT 1 AS _id, " +
			"\t? AS suggest_text_1, " +
			"\t? AS suggest_text_2, " +
			"\t? AS suggest_intent_data_id " +
			"FROM dual";
	
	/**
	 * The nested %search_pantry_fields% token must also be replaced, by search_pantry_fields or
	 * search_pantry_fields_blank. The UNIONed search branches stay aligned only if all of them
	 * pick variants that give the same column count.
	 */
	public static final String search_fields =
			"\tI._id AS _id, I.name AS name, I.fullname AS fullname, I.comments AS comments, " +
			"   I.quantity AS quantity, I.units AS units, I.details AS details, " +
			"   I.unit_price AS unit_price, I.price AS price, I.best_price AS best_price, " +
			"   I.compare_price AS compare_price, I.compare_units AS compare_units, " +
			"   I.tax_amount AS tax_amount, I.tax_percent AS tax_percent, I.increment AS increment, " +
			"   I.coupon_type AS coupon_type, I.discount_amount AS discount_amount, " +
			"   I.compare_price_effective AS compare_price_effective, " +
			"\tI.account_id AS account_id, " +
			"\t%search_pantry_fields% ";
	public static final String search_fields_placeholder = "%search_fields%";
	/**
	 * Starts with a comma so it can be appended after the expanded field list; the nochecks
	 * variant supplies constant 0 flags in the same two columns.
	 */
	public static final String search_fields_items = "," +
			"\tI.is_draft AS is_draft, I.is_checked AS is_checked ";
	public static final String search_fields_nochecks = "," +
			"\t0 AS is_draft, 0 AS is_checked ";
	public static final String search_pantry_fields = " I.target_qty AS target_qty, I.start_date AS start_date ";
	public static final String search_pantry_fields_blank = " null AS target_qty, null AS start_date ";
	public static final String search_pantry_fields_placeholder = "%search_pantry_fields%";
	
	/**
	 * Each search_* body ends at its join so a search_condition can follow it. Two ? values give
	 * the path prefix and the uri. For example, prefix 'Lists' and list 'Weekly' give the path
	 * 'Lists > Weekly'. The priority constants order items 1, pantry 2, favorites 3, pick list 4,
	 * recipes 5 and history 6.
	 */
	public static final String search_items = 
			"SELECT %search_fields%, " +
			"\t? || IFNULL(' > ' || L.name, '') AS path, " +
			"\t? AS uri, " +
			"\t1 AS priority, L.name AS priority2 " +
			"FROM items I INNER JOIN " +
			"\tlists L ON L._id = I.list_id AND L.listtype IN ('shopping', 'master') ";
	public static final String search_pantry = 
			"SELECT %search_fields%, " +
			"\t? || IFNULL(' > ' || L.name, '') AS path, " +
			"\t? AS uri, " +
			"\t2 AS priority, L.name AS priority2 " +
			"FROM items I INNER JOIN " +
			"\tlists L ON L._id = I.list_id AND L.listtype = 'pantry' ";
	public static final String search_favorites = 
			"SELECT %search_fields%, " +
			"\t? || IFNULL(' > ' || L.name, '') AS path, " +
			"\t? AS uri, " +
			"\t3 AS priority, L.name AS priority2 " +
			"FROM items I INNER JOIN " +
			"\tlists L ON L._id = I.list_id AND L.listtype = 'favorites' ";
	/**
	 * If R.name or R.created is NULL, the whole concatenation is NULL, so IFNULL leaves just the
	 * prefix.
	 */
	public static final String search_history_items = 
			"SELECT %search_fields%, " +
			"\t? || IFNULL(' > ' || R.name || ' > ' || R.created, '') AS path," +
			"\t? AS uri, " +
			"\t6 AS priority, R.created AS priority2 " +
			"FROM history_items I INNER JOIN " +
			"\treceipts R ON R._id = I.receipt_id ";
	public static final String search_recipes = 
			"SELECT %search_fields%, " +
			"\t? || IFNULL(' > ' || R.name, '') AS path," +
			"\t? AS uri, " +
			"\t5 AS priority, R.created AS priority2 " +
			"FROM recipe_items I INNER JOIN " +
			"\trecipes R ON R._id = I.recipe_id AND R.listtype = 'recipe' ";
	public static final String search_pick_list = 
			"SELECT %search_fields%, " +
			"\t? || IFNULL(' > ' || A.name, '') AS path," +
			"\t? AS uri, " +
			"\t4 AS priority, A.name AS priority2 " +
			"FROM products I INNER JOIN " +
			"\taisles A ON A._id = I.aisle_id ";
	
	/**
	 * The %s is text placed before the full-text match; the arguments are the LIKE pattern, the
	 * match expression, the list id twice, then the account.
	 */
	@Deprecated
	public static final String search_for_name_new = "SELECT FT.docid AS _id, " +
			"\tFT.name AS suggest_text_1, " +
			"\tFT.details AS suggest_text_2, " +
			"\tFT.product_name AS suggest_intent_data_id, " +
			"\tCASE WHEN FT.name LIKE ? THEN 1 ELSE 2 END AS priority FROM products_ft FT INNER JOIN " +
			"\tproducts P ON FT.docid = P._id WHERE (%s FT.product_name match ?)" +
			"\tAND P.is_searchable = 1 " +
			"\tAND P.aisle_id IN (" +
			"\t\t\tSELECT _id FROM aisles " +
			"\t\t\tWHERE list_id = ? " +
			"\t\t\t  AND is_visible = 1 " +
			"\t\t\tUNION " +
			"\t\t\tSELECT parent_id FROM aisles " +
			"\t\t\tWHERE list_id = ? " +
			"\t\t\t  AND is_visible = 1) " +
			"\tAND P.account_id = ? " +
			"ORDER BY priority, suggest_text_1 COLLATE NOCASE ";
	
	/**
	 * Appended after the UNIONed branches, so it sorts the combined rows by their first-branch
	 * column names and keeps at most 100 of them.
	 */
	public static final String search_query_tail = " ORDER BY priority, fullname COLLATE NOCASE, priority2, path LIMIT 100";
	/**
	 * Ranks by compare_price_effective before name; SQLite sorts NULL first in ascending order, so
	 * rows without an effective price lead each priority.
	 */
	public static final String search_query_tail_for_price_compare = " ORDER BY priority, compare_price_effective, fullname COLLATE NOCASE, priority2, path LIMIT 100";
	
	/**
	 * Covers items of the list and of lists linked to it in either direction. WHERE I.is_checked =
	 * 1 discards the NULL row of the LEFT JOIN, so a list with no checked items returns one row of
	 * NULL sums.
	 */
	public static final String select_checkout_summary = "SELECT SUM(I.price) AS subtotal, " +
			"\t\tSUM(I.discount_amount) AS savings, " +
			"\t\tSUM(I.tax_amount) AS taxes " +
			"FROM lists L LEFT JOIN " +
			"\titems I ON I.list_id = L._id " +
			"\t\t\tOR I.list_id IN (SELECT LL.child_id FROM list_links LL WHERE LL.parent_id = L._id) " +
			"\t\t\tOR I.list_id IN (SELECT LL.parent_id FROM list_links LL WHERE LL.child_id = L._id) " +			
			"WHERE I.is_checked = 1 " +
			"  AND I.is_draft = 0 " +
			"  AND L._id = ? ";
	
	/**
	 * The %s takes condition_select_lists_for_master_selected_only or condition_none. The
	 * arguments are the parent list id, the list type, then the account.
	 */
	public static final String select_lists_for_superlist = "SELECT L.*, " +
			"\tCASE WHEN LL._id IS NULL THEN 0 ELSE 1 END AS is_selected " +
			"FROM lists L LEFT JOIN " +
			"\tlist_links LL ON LL.child_id = L._id AND LL.parent_id = ? WHERE L.is_system = 0 " +
			"\tAND L.listtype = ? %s " +
			"\tAND L.account_id = ? ORDER BY L.name";
	
	/**
	 * COUNT of an empty join gives 0, but the SUMs are NULL, so the difference is NULL for a
	 * receipt without items, or with only NULL discounts.
	 */
	public static final String select_receipt_stats = "SELECT " +
			"\tCOUNT(I._id) AS total_items, " +
			"\tSUM(I.price) - SUM(I.discount_amount) AS total_price, " +
			"\tSUM(I.tax_amount) AS total_tax " +
			"FROM receipts R LEFT JOIN history_items I ON I.receipt_id = R._id " +
			"WHERE R._id = ? GROUP BY R._id";
	
	/**
	 * AND binds tighter than OR, so is_postponed = 0 filters only the list's own items and not
	 * those reached through list_links. The IFNULL wrappers and COUNT over NULL give an empty list
	 * zeros; for example, a list with no items returns total_items 0 and total_price 0. COUNT
	 * ignores the NULL from each CASE, so only matching rows are counted.
	 */
	public static final String select_list_stats = "SELECT " +
			"\tL._id AS _id, " +
			"\tCOUNT(I._id) AS total_items, " +
			"\tCOUNT(CASE I.is_checked WHEN 1 THEN 1 ELSE null END) AS total_checked, " +
			"\tCOUNT(CASE I.is_draft WHEN 1 THEN 1 ELSE null END) AS total_draft, " +
			"\tIFNULL(SUM(I.price), 0) - IFNULL(SUM(I.discount_amount), 0) AS total_price, " +
			"\tIFNULL(SUM(CASE I.is_checked WHEN 1 THEN I.price ELSE 0 END), 0) " +
			"\t\t- IFNULL(SUM(CASE I.is_checked WHEN 1 THEN I.discount_amount ELSE 0 END), 0) AS total_price_checked, " +
			"\tIFNULL(SUM(I.tax_amount), 0) AS total_tax, " +
			"\tIFNULL(SUM(CASE I.is_checked WHEN 1 THEN I.tax_amount ELSE 0 END), 0) AS total_tax_checked " +
			"FROM lists L LEFT JOIN " +
			"\titems I ON I.list_id = L._id AND I.is_postponed = 0 " +
			"\t\t\tOR I.list_id IN (SELECT LL.child_id FROM list_links LL WHERE LL.parent_id = L._id) " +
			"\t\t\tOR I.list_id IN (SELECT LL.parent_id FROM list_links LL WHERE LL.child_id = L._id) " +			
			"WHERE L._id IN (??1) GROUP BY L._id";
	
	/**
	 * Arguments bind as the flag, the from date, the to date, the account, the start date, then
	 * the flag again; a flag other than '1' returns nothing. The %s must add further rows to
	 * SELECT 0 AS id, and each id becomes a day header, so id 2 adds '2 days' to the start date.
	 * Joining on M._id < 0 leaves the M.* columns NULL as long as no meal id is negative, which
	 * keeps the column count equal to the first branch. row_type 0 puts a header before the meals
	 * of the same group_date.
	 */
	public static final String select_meals_for_listing = "SELECT M.*, " +
			"\tM.when_date AS group_date, 1 AS row_type, " +
			"\t'MealEntity' AS entity_class " +
			"FROM meals M WHERE ? = '1'  " +
			"AND (M.when_date >= ? AND M.when_date < ?) " +
			"  AND M.account_id = ? " +
			"UNION SELECT M.*, " +
			"\tdatetime(?, 'start of day', I.id || ' days') AS group_date, 0," +
			"\t'MealDateEntity' " +
			"FROM (SELECT 0 AS id %s) I LEFT JOIN " +
			"   meals M ON M._id < 0 " +
			"WHERE ? = '1' " +
			"ORDER BY group_date, row_type, order_idx ";
	
	public static final String select_recipe_meals = "SELECT * FROM meals WHERE recipe_id = ? " +
			"  AND when_date >= ? " +
			"  AND account_id = ? ";
	
	/**
	 * Ten arguments: flag, from, to, account for the ingredients, then flag, list type, exclusion
	 * flag, from, to, account for the pantry. Each recipe item is scaled per meal; for example, 2
	 * eggs with meals of 3 and 1 servings gives 2*3+2*1 = 8. Because WHERE keeps only target_qty >
	 * 0, the CASE returns target_qty for every pantry row. When the exclusion flag is '1', pantry
	 * items whose fullname appears in a planned recipe are dropped.
	 */
	public static final String select_meal_plan = 
			"SELECT MAX(I._id) AS _id, " +
			"\tI.fullname AS fullname, I.name AS name, I.details AS details, " +
			"\tI.generic_name AS generic_name, I.price AS price, " +
			"\tSUM(I.quantity * M.servings) AS quantity, I.units AS units, " +
			"\tSUM(I.quantity * M.servings) AS reorder_qty, " +
			"\t'ingredient' AS type FROM recipe_items I INNER JOIN " +
			"\trecipes R ON R._id = I.recipe_id INNER JOIN " +
			"\tmeals M ON M.recipe_id = I.recipe_id " +
			"WHERE ? = '1' " +
			"  AND (M.when_date >= ? AND M.when_date < ?) " +
			"  AND M.is_checked = 0 " +
			"  AND M.account_id = ? " +
			"GROUP BY I.fullname, I.name, I.details, I.units " +
			"HAVING quantity > 0 " +
			"UNION ALL SELECT I._id AS _id, " +
			"\tI.fullname AS fullname, I.name AS name, I.details AS details, " +
			"\tI.generic_name AS generic_name, I.price AS price, " +
			"\tCASE WHEN I.target_qty IS NOT NULL AND I.target_qty > 0 " +
			"\t\tTHEN I.target_qty ELSE I.quantity END AS quantity, " +
			"\tI.units, " +
			"\tI.reorder_qty AS reorder_qty, " +
			"\t'pantry' FROM items I INNER JOIN " +
			"\tlists L ON L._id = I.list_id " +
			"WHERE ? = '1' " +
			"  AND L.listtype IN (?) " +
			"  AND (I.reorder_qty IS NULL OR I.quantity <= I.reorder_qty) " +
			"  AND (I.target_qty > 0) " +
			"  AND (? <> '1' " +
			"\t\tOR " +
			"  \tI.fullname NOT IN ( " +
			"\t\t\tSELECT I.fullname " +
			"\t\t\tFROM recipe_items I INNER JOIN " +
			"\t\t\t\trecipes R ON R._id = I.recipe_id INNER JOIN " +
			"\t\t\t\tmeals M ON M.recipe_id = I.recipe_id " +
			"\t\t\tWHERE (M.when_date >= ? AND M.when_date < ?) " +
			"\t\t\t  AND M.is_checked = 0" +
			"\t\t   )" +
			"\t) " +
			"  AND I.account_id = ? " +
			"ORDER BY fullname ";

	public static final String select_unread_items = "SELECT COUNT(*) AS item_count FROM lists L INNER JOIN " + 
			"\titems I ON I.list_id = L._id WHERE L.listtype IN ('shopping', 'master') " + 
			"  AND L.is_system = 0 " + 
			"  AND I.is_checked = 0 " +
			"  AND I.account_id = ?";
	
	/**
	 * There is no LIMIT; rows come back by ascending order_idx, so the first row is the earliest
	 * list of that type.
	 */
	public static final String select_first_list_id_of_given_type = "SELECT _id FROM lists WHERE listtype = ? " +
			"  AND account_id = ? " +
			"ORDER BY order_idx ASC ";
	/**
	 * The units value binds twice so that it can match either units or compare_units.
	 */
	public static final String select_pantry_items_by_name_and_units =
			"SELECT I.*, L.name AS list_name FROM items I INNER JOIN " + 
			"\tlists L ON L._id = I.list_id WHERE L.listtype IN ('pantry') " + 
			"  AND I.fullname = ? AND (I.units = ? OR I.compare_units = ?) " +
			"  AND I.account_id = ? " +
			"ORDER BY L.order_idx, I.order_idx ";
	/**
	 * Adds up the quantities of the same product across every list of the given type. For example,
	 * 'Rice' in kg at 1 and 2 in two pantry lists yields one row with quantity 3.
	 */
	public static final String select_all_pantry_items_grouped =
			"SELECT I.fullname AS fullname, " + 
			"\tSUM(I.quantity) AS quantity, " + 
			"\tSUM(I.target_qty) AS target_qty, " + 
			"\tI.units AS units, " + 
			"\tMAX(I.compare_price) AS compare_price, " + 
			"\tI.compare_units AS compare_units FROM items I INNER JOIN " + 
			"\tlists L ON L._id = I.list_id WHERE L.listtype = ? " + 
			"  AND I.account_id = ? GROUP BY fullname, units, compare_units";		
	
	/**
	 * MAX without GROUP BY always yields a row, with a NULL _id when no recipe of the type exists.
	 * Sorting by the order column puts the requested id first when it exists; the account check
	 * applies only to the fallback branch.
	 */
	public static final String select_any_recipe_id = "SELECT _id, 1 AS order_idx FROM recipes WHERE _id = ? UNION SELECT MAX(_id), 2 FROM recipes WHERE listtype = ? " +
			"  AND account_id = ? ORDER BY order_idx";	

	/**
	 * Priority 1 is the child aisle in the list's aisle config whose parent is the second
	 * argument; priority 2 is the aisle's own name, looked up by the third argument.
	 */
	public static final String select_best_aisle_name_match = "SELECT A.name AS name, 1 AS priority FROM aisles A INNER JOIN " +
			"\tlists L ON L.aislesconfig_id = A.list_id AND L._id = ? WHERE A.parent_id = ? UNION SELECT name, 2 AS priority FROM aisles WHERE _id = ? ORDER BY priority";	

	public static final String select_generic_names = "SELECT DISTINCT generic_name AS name FROM items WHERE generic_name IS NOT NULL " +
			"  AND account_id = ? ORDER BY generic_name ";
	
	public static final String select_pick_list_for_export = "SELECT P.*, A.name AS aisle_name FROM products P LEFT JOIN " +
			"\taisles A ON P.aisle_id = A._id WHERE P.account_id = ? ORDER BY A.name, P.fullname ";
	/**
	 * %value_field% and %key_field% take list_links column names; for example, parent_id and
	 * child_id return the superlists of a child list.
	 */
	public static final String select_superlists_or_sublists =
			"SELECT L.uid AS uid FROM list_links LL INNER JOIN " + 
			"\tlists L ON L._id = LL.%value_field% WHERE LL.%key_field% = ?";
	/**
	 * UNION removes duplicates across all four tables, so each referenced aisle id, including a
	 * single NULL, appears once.
	 */
	public static final String select_used_aisles =
				"SELECT DISTINCT aisle_id FROM items UNION SELECT DISTINCT aisle_id FROM products UNION SELECT DISTINCT aisle_id FROM history_items UNION SELECT DISTINCT aisle_id FROM recipe_items ";
	
	/**
	 * Products filed under the parent of a visible aisle also qualify through the second
	 * sub-select. Arguments bind as the LIKE pattern, the match expression, the list id twice,
	 * then the account.
	 */
	public static final String select_products_by_partial_name = "SELECT P.*, " +
			"\tCASE WHEN FT.name LIKE ? THEN 1 ELSE 2 END AS priority FROM products_ft FT INNER JOIN " +
			"\tproducts P ON FT.docid = P._id WHERE (%s FT.product_name match ?)" +
			"\tAND P.is_searchable = 1 " +
			"\tAND P.aisle_id IN (" +
			"\t\t\tSELECT _id FROM aisles " +			
			"\t\t\tWHERE list_id = ? " +
			"\t\t\t  AND is_visible = 1 " +
			"\t\t\tUNION " +			
			"\t\t\tSELECT parent_id FROM aisles " +			
			"\t\t\tWHERE list_id = ? " +
			"\t\t\t  AND is_visible = 1) " +
			"\tAND P.account_id = ? " +
			"ORDER BY priority, P.fullname COLLATE NOCASE ";	
	
	/**
	 * Lists each (list, parent) pair with more than one child aisle; such pairs make the A2 joins
	 * in the list queries return the same item more than once.
	 */
	public static final String select_duplicate_child_aisles = ""
			+ "SELECT list_id, parent_id, COUNT(*) AS _count FROM aisles "
			+ "WHERE parent_id IS NOT NULL "
			+ "GROUP BY list_id, parent_id "
			+ "HAVING COUNT(*) > 1";
	
	/**
	 * Bind order is the name, the item id to exclude, the ??1 list-type values, then the account.
	 */
	public static final String selector_price_compare = "CASE WHEN LENGTH(generic_name) > 0 THEN generic_name ELSE fullname END = ? AND _id <> ? AND list_id IN (" +
			"\tSELECT _id FROM lists WHERE listtype IN (??1) AND account_id = ? ) ";
	
	/**
	 * Has no WHERE, so the %s table gets the bound account on every row.
	 */
	public static final String update_account_for_a_table = "UPDATE %s SET account_id = ? ";
	/**
	 * Points rows whose aisle no longer exists at the bound aisle id; rows with no aisle keep
	 * NULL.
	 */
	public static final String update_aisle_bad_recipe_items = "UPDATE %s SET aisle_id = ? WHERE aisle_id IS NOT NULL " +
			" AND aisle_id NOT IN (" +
			"\tSELECT _id FROM aisles " +
			")";
	public static final String update_parent_id_for_anylist_aisles = "UPDATE aisles SET parent_id = NULL WHERE parent_id IS NOT NULL " +
			"  AND list_id = ? ";
	/**
	 * Resets revision_code to 1 when it is NULL, below 1, or above the bound maximum.
	 */
	public static final String update_revision_code_for_a_table = "UPDATE %s SET revision_code = 1 WHERE revision_code IS NULL " +
			"\tOR revision_code < 1 " +
			"\tOR revision_code > ?";
	/**
	 * NOT IN yields NULL for a row whose key is NULL, so such rows survive these orphan deletes
	 * unless the parent table is empty.
	 */
	public static final String delete_bad_items = "DELETE FROM items WHERE list_id NOT IN (" +
			"\tSELECT _id FROM lists " +
			")";
	public static final String delete_bad_history_items = "DELETE FROM history_items WHERE receipt_id NOT IN (" +
			"\tSELECT _id FROM receipts " +
			")";
	public static final String delete_bad_aisles = "DELETE FROM aisles WHERE list_id NOT IN (" +
			"\tSELECT _id FROM lists " +
			")";
	public static final String delete_bad_list_links = "DELETE FROM list_links WHERE parent_id NOT IN (" +
			"\tSELECT _id FROM lists ) OR child_id NOT IN (" +
			"\tSELECT _id FROM lists )";
	public static final String delete_bad_recipe_items = "DELETE FROM recipe_items WHERE recipe_id NOT IN (" +
			"\tSELECT _id FROM recipes " +
			")";
	public static final String delete_bad_meals = "DELETE FROM meals WHERE recipe_id NOT IN (" +
			"\tSELECT _id FROM recipes " +
			")";
	public static final String update_modified_for_barcode = "UPDATE barcodes SET is_modified = 0 WHERE _id = ?";
	public static final String update_set_null_bad_parent_list = "UPDATE lists SET parent_id = NULL WHERE parent_id IS NOT NULL " +
			"  AND parent_id NOT IN (" +
			"\t   SELECT _id FROM lists " +
			")";
	/**
	 * Products already at source 4 or 5 are left unchanged; the rest move to 4 when their fullname
	 * appears in items, history items or recipe items.
	 */
	public static final String ensure_automatic_picks = "UPDATE products SET source_id = 4 WHERE source_id NOT IN (4, 5) " +
			"  AND fullname IN ( " +
			"\t\tSELECT fullname FROM items " +
			"\t\tUNION " +
			"\t\tSELECT fullname FROM history_items " +
			"\t\tUNION " +
			"\t\tSELECT fullname FROM recipe_items " +
			")";
	/**
	 * The first ? is the favorites-style list type whose parents are excluded, and the ??1 values
	 * then give the list types to keep.
	 */
	public static final String filter_any_shoppinglist_with_default_favorite = "_id NOT IN (" +
			"\t\tSELECT parent_id FROM lists " +
			"\t\tWHERE listtype = ?" +
			"          AND parent_id IS NOT NULL) " +
			"  AND listtype IN (??1) " +
			" AND is_system = 0 ";
	/**
	 * Keeps the given list plus every non-system list whose aisle config differs from the second
	 * argument.
	 */
	public static final String filter_customized_lists = "_id = ? " +
			"   OR (aislesconfig_id <> ? AND is_system = 0) ";
	/**
	 * recipe_id IS NOT NULL is needed because one NULL in a NOT IN subquery makes the test NULL
	 * for every recipe, which would match none.
	 */
	public static final String filter_standalone_adhoc_recipes = "_id NOT IN (" +
			"\tSELECT recipe_id " +
			"\tFROM meals " +
			"  WHERE recipe_id IS NOT NULL " +
			") AND listtype = ?";
	/**
	 * The same list id binds three times, so the list itself and the lists linked to it in either
	 * direction match.
	 */
	public static final String filter_linked_lists = "_id = ? " +
			"  OR _id IN (SELECT parent_id FROM list_links WHERE child_id = ?) " +
			"  OR _id IN (SELECT child_id " +
			" FROM list_links WHERE parent_id = ?) ";
	public static final String filter_shopping_list_with_default_aisles = "aislesconfig_id = ? " +
			"  AND listtype IN (??1) " +
			" AND is_system = 0";
	public static final String filter_child_aisles_with_items = "parent_id IS NOT NULL " +
			"  AND _id IN ( " +
			"\t\tSELECT aisle_id FROM items " +
			"\t\tUNION " +
			"\t\tSELECT aisle_id FROM products " +
			"\t\tUNION " +
			"\t\tSELECT aisle_id FROM recipe_items " +
			"\t\tUNION " +
			"\t\tSELECT aisle_id FROM history_items " +
			")";
	/**
	 * fullname IS NOT NULL keeps NULL names out of the subquery, since one NULL there would stop
	 * NOT IN from matching anything.
	 */
	public static final String filter_has_no_related_product = "fullname NOT IN ( " +
			"\tSELECT fullname FROM products "
			+ "   WHERE fullname IS NOT NULL " 
			+ "     AND account_id = ?)";
	public static final String filter_lists_of_item_by_fullname_and_listtype = "_id IN (SELECT list_id FROM items WHERE fullname = ?) AND listtype IN (??1)";
	public static final String filter_lists_of_item_by_fullname_units_and_listtype = "_id IN (SELECT list_id FROM items WHERE fullname = ? AND (units = ? OR compare_units = ?))  AND listtype IN (??1)";
	public static final String filter_items_by_list_types = "list_id IN (" +
			"\tSELECT _id FROM lists L " +
			"\tWHERE L.listtype IN (??1) " +
			"\t  AND account_id = ? )";
	public static final String filter_superlists_of_child = "_id IN (SELECT parent_id FROM list_links" +
						"         WHERE child_id = ? )";
	/**
	 * The second ? is selected as a value, so aisle 40 with parent 7 gives aisle_id IN (7, 40)
	 * when 40 binds to both. The ??1 values then give the allowed is_searchable states.
	 */
	public static final String filter_products_in_picklist = "aisle_id IN (" +
			"\tSELECT parent_id FROM aisles WHERE _id = ? " +
			"\tUNION SELECT ?) AND is_searchable IN (??1)";
}
