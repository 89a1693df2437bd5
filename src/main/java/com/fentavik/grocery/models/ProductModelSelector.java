/*
 * Builds cursors of products for two screens. The editing selector runs one raw query that merges
 * product rows with one heading row per aisle, resolving aisle names and order through an aisle
 * configuration. The aisle selector runs a plain table query for the products of one aisle and its
 * parent. Both read sort options from the wrapped model, which must be an AbsItemModel because of
 * the casts in model().
 */
package com.fentavik.grocery.models;

import android.database.Cursor;

import com.taltalio.lib.SortingOptionsDialog;
import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetSelector;
import com.fentavik.grocery.db.DatabaseHelper;

public abstract class ProductModelSelector extends DataSetSelector {
	
	public ProductModelSelector(DataSet dataset) {
		super(dataset);
		
	}
	
	public static class ProductModelForEditingSelector extends DataSetSelector {

		public ProductModelForEditingSelector(DataSet dataset, long aisleconfigId, long sourceId) {
			super(dataset);
			_aisleconfigId = aisleconfigId;
			_sourceId = sourceId;
		}
		
		private long _aisleconfigId;
		private long _sourceId;

		protected AbsItemModel model() {
			return (AbsItemModel)_dataset;
		}
		
		/**
		 * -1 selects every source; any other id filters, e.g. 7 gives " I.source_id = 7 ".
		 */
		private String sourceSQL() {
			return _sourceId == -1 ?
					" 1 = 1 " : 
					String.format(" I.source_id = %d ", _sourceId);
		}
		
		@Override
		public Cursor query() {
			SortingOptionsDialog.SortOptionsReader sortOptions = new SortingOptionsDialog.SortOptionsReader();
			sortOptions.read(model().sortOptionsValue());
			
			// The first SELECT yields product rows. A2 is a child aisle in the chosen
			// configuration, and its name, order and id take priority over the product's own
			// aisle. The UNION adds one heading row per aisle name with _id 0 and aisle_sort -1,
			// so in the ORDER BY it comes before that aisle's products, which have aisle_sort 0.
			// Rows are kept only for aisle 1, for aisles that have a child in the configuration,
			// or for aisles belonging to the configuration.
			String SQL = 
					"SELECT I._id AS _id, I.name AS name, I.fullname AS fullname, I.comments AS comments, " +
					"\t\t IFNULL(A2.name, A.name) AS aisle_name, IFNULL(A2.order_idx, A.order_idx) AS aisle_order_idx, " +
					"      I.is_draft AS is_draft, I.is_checked AS is_checked, " +
					"      0 AS separator_sort, 0 AS aisle_sort, IFNULL(A2._id, A._id) AS aisle_id, " +
					"      I.quantity AS quantity, I.units AS units, I.details AS details, " +
					"      I.unit_price AS unit_price, I.price AS price, I.best_price AS best_price, " +
					"      I.tax_amount AS tax_amount, I.tax_percent AS tax_percent, I.increment AS increment, " +
					"      I.coupon_type AS coupon_type, I.discount_amount AS discount_amount, I.coupon_expire AS coupon_expire, " +
					"\t\t I.generic_name AS generic_name, I.photos AS photos, I.is_postponed AS is_postponed, " +
					"\t\t I.order_idx AS order_idx, I.is_searchable AS is_searchable" +
					" FROM products I LEFT JOIN " +
					"     aisles A ON A._id = I.aisle_id LEFT JOIN " +
					"     aisles A2 ON A2.parent_id = A._id AND A2.list_id = %aisleconfig%" +
					" WHERE %source% " +
					"  AND (A._id = 1 OR A2._id IS NOT NULL OR A.list_id = %aisleconfig%)" +
					" UNION SELECT 0, ? AS name, null, null, " +
					"\t\t  IFNULL(A2.name, A.name) AS aisle_name, IFNULL(A2.order_idx, A.order_idx) AS aisle_order_idx, " +
					"       0, 0 AS is_checked, " +
					"       0, -1, MIN(IFNULL(A2._id, A._id)) AS aisle_id, " +
					"       null, null, null, null, null, null, " +
					"       null, null, null, " +
					"       null, null, null, " +
					"\t\t  null, null, null, " +
					"\t\t  null, null" +
					" FROM products I LEFT JOIN " +
					"     aisles A ON I.aisle_id = A._id LEFT JOIN " +
					"     aisles A2 ON A._id = A2.parent_id AND A2.list_id = %aisleconfig%" +
					" WHERE %source% " +
					"  AND (A._id = 1 OR A2._id IS NOT NULL OR A.list_id = %aisleconfig%)" +
					" GROUP BY IFNULL(A2.name, A.name)" +
					" ORDER BY aisle_order_idx, aisle_name, aisle_sort, " +
					"%sort_by_name_or_order_idx%, " +
					"details";
			
			// Placeholders are replaced as plain text; both inserted ids are longs, so only digits
			// enter the SQL.
			SQL = SQL.replace("%source%", sourceSQL());
			SQL = SQL.replace("%aisleconfig%", String.valueOf(_aisleconfigId));
			SQL = SQL.replace("%sort_by_name_or_order_idx%", sortOptions.isSortByName() ? "name COLLATE NOCASE" : "order_idx");
			
			// The single bound argument fills the name column of the heading rows.
			Cursor c = getDB().rawQuery(SQL, new String[] {
					"Aisle name (2743)"});
			DatabaseHelper.registerNotificationUri(c, new ProductModel().getUri());
			return c;
		}
	}
	
	/**
	 * Reads the products of one aisle through the model's own table, projection and ORDER BY
	 * clause.
	 */
	public static class ProductModelForAisleSelector extends DataSetSelector {

		public ProductModelForAisleSelector(DataSet dataset, long aisleId, boolean isEditing) {
			super(dataset);
			_aisleId = aisleId;
			_isEditing = isEditing;
		}
		
		private long _aisleId;
		private boolean _isEditing;

		protected AbsItemModel model() {
			return (AbsItemModel)_dataset;
		}
		
		@Override
		public Cursor query() {
			SortingOptionsDialog.SortOptionsReader sortOptions = new SortingOptionsDialog.SortOptionsReader();
			sortOptions.read(model().sortOptionsValue());

			// While editing, non-searchable products (is_searchable 0) are listed too.
			String searchable = _isEditing ? "0, 1" : "1";

			// Matches products filed under the aisle itself or under its parent; the aisle id is
			// bound twice. Example: aisle 12 whose parent is 3 gives aisle_id IN (3, 12).
			String SQL = 
					"aisle_id IN (SELECT parent_id FROM aisles WHERE _id = ?        " +
					"\t\t\t\tUNION SELECT ?)                                         " +
					"\t\tAND is_searchable IN (%s)";
			
			String orderBy = model().getOrderBySQL(sortOptions);
			
			Cursor c = getDB().query(_dataset.getTableName(), _dataset.getDefaultProjection(), 
					String.format(SQL, searchable), new String[] {String.valueOf(_aisleId), String.valueOf(_aisleId)},
					null, null, orderBy);
			return c;
		}
	}
}
