/*
 * Lists products grouped under aisle header rows so they can be picked into a shopping list.
 * ProductSelector builds one SQL string by text substitution, maps each product's aisle onto the
 * destination list's aisle setup and can filter by source. select() loads every row inside a
 * transaction and returns a plain list. Choosing a product yields the product itself as the item,
 * and the counts come from the filtered items.
 */
package com.fentavik.grocery.selectors;

import com.taltalio.lib.SortingOptionsDialog;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.entities.ProductEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.renvatro.cursors.CursorBrowser;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

import java.util.Locale;

public class ProductList extends ShoppingList implements ModelFields.ProductModelConsts
{
	public ProductList(MightyORM orm, long shoppingListId)
	{
		// Passes -1 on as the selector's source id.
		this(orm, shoppingListId, -1);
	}

	public ProductList(MightyORM orm, long shoppingListId, long sourceId)
	{
		super(orm, shoppingListId);
		setSelector(new ProductSelector(orm, shoppingListId, sourceId));
	}
	public static class ProductEntityProjection extends ProductEntity {
		public ProductEntityProjection(RenvaTro orm) {
			super(orm);
		}
	}

	@Override
	public Promise<AbsItemEntity>  createItemFromProduct(ProductEntity product) {
		// No row is created: the product itself is returned as the item, in a promise that is
		// already resolved.
		return new Promise<AbsItemEntity>().set((AbsItemEntity)product);
	}

	@Override
	public long getTotalCount() {
		return filterItems().size();
	}

	@Override
	public long getCheckedCount() {
		return filterItemsWithCheck(true).size();
	}

	@Override
	public ListStats formatStats() {
		ListStats result = new ListStats();
		result.line1 = String.format(Rx.string(com.fentavik.grocery.R.string.title_total_items_format), getTotalCount());
		return super.formatStats();
	}

	/**
	 * Tells ItemFetcher that entities of ProductEntityProjection, the class named in the
	 * entity_class column of each product row, are projections.
	 */
	static class ProductFetcher extends ItemFetcher
	{
		public ProductFetcher(AbsItemEntity entitySample) {
			super(entitySample);
		}
		@Override
		protected boolean isProjection(Entity entity) {
			return (entity instanceof ProductEntityProjection);
		}

		@Override
		protected Class<? extends Entity> getProjectionClass() {
				return ProductEntityProjection.class;
			}


	}
	public static class ProductSelector extends ShoppingListSelector {
		@Override
		protected ItemFetcher getFetcher() {
			return (ItemFetcher)new ProductFetcher(sampleEntity());
		}

		private long mDestinationListId;
		private long mSourceId = ANY_SOURCE_ID;
		public ProductSelector(MightyORM orm, long listId) {
			this(orm, listId, -1);
		}
		public ProductSelector(MightyORM orm, long destinationListId, long sourceId)  {
			super(orm, destinationListId);
			mDestinationListId = destinationListId;
			mSourceId = sourceId;
			setEntitySample(orm().sampleOf(ProductEntity.class));
		}

		@Override
		public Promise<EntityList<Entity>> select() {
			// Only the non-fetchable mode is supported, and the whole result is loaded at once.
			if (mIsFetchable)
				throw new RuntimeException("Fetchable Product List is not supported");
			return orm().inTransaction(
				new RenvaTro.TransactionRunnable<EntityList<Entity>>("Select Products") {
					@Override
					public void run() {
						// Caches every row, copies the rows to a list and closes the browser
						// before the transaction ends, so the returned list no longer needs the
						// cursor.
						CursorBrowser<Entity> browser = asBrowser();
						browser.onNeedCache(0, browser.size());
						promise().set(browser.toList());
						browser.close();
					}
				});
		}

		@Override
		protected String sql() {
			// Sort options are read from the list returned by anyListId(), which is also stored in
			// mContextList; aisles are matched against mDestinationListId.
			long otherId = orm().otherAisleId();
			long aisleconfigId = mDestinationListId;

			SortingOptionsDialog.SortOptionsReader sortOptions = new SortingOptionsDialog.SortOptionsReader();

			mContextList = orm().selectOne(ListEntity.class, orm().anyListId()).get();
			sortOptions.read(mContextList.sortOptionsValue());

			// A2 is a child aisle that belongs to the destination list, and IFNULL prefers its
			// name, order and id over the base aisle. A product is kept if it is in the other
			// aisle, has such a child aisle, or its aisle already belongs to the destination list.
			// The second SELECT adds one header row per aisle with aisle_sort -1, so in an aisle
			// with order 3 the header (-1) sorts before that aisle's products (0).
			String sql = 			"SELECT I._id AS _id, I.name AS name, I.fullname AS fullname, I.comments AS comments, " +
				"		 IFNULL(A2.name, A.name) AS aisle_name, IFNULL(A2.order_idx, A.order_idx) AS aisle_order_idx, " +
				"      I.is_draft AS is_draft, I.is_checked AS is_checked, " +
				"      0 AS separator_sort, 0 AS aisle_sort, IFNULL(A2._id, A._id) AS aisle_id, " +
				"      I.quantity AS quantity, I.units AS units, I.details AS details, " +
				"      I.unit_price AS unit_price, I.price AS price, I.best_price AS best_price, " +
				"      I.tax_amount AS tax_amount, I.tax_percent AS tax_percent, I.increment AS increment, " +
				"      I.coupon_type AS coupon_type, I.discount_amount AS discount_amount, I.coupon_expire AS coupon_expire, " +
				"		 I.generic_name AS generic_name, I.coupon_comment AS coupon_comment, I.photos AS photos, I.is_postponed AS is_postponed, " +
				"		 I.order_idx AS order_idx, I.is_searchable AS is_searchable,  " +
				"	'ProductEntityProjection' AS entity_class" +
				" FROM products I LEFT JOIN" +
				"      aisles A ON A._id = I.aisle_id LEFT JOIN" +
				"      aisles A2 ON A2.parent_id = A._id AND A2.list_id = %aisleconfig%" +
				" WHERE %source%  " +
				" AND (A._id = %other_id% OR A2._id IS NOT NULL OR A.list_id = %aisleconfig%) " +

				" UNION ALL SELECT 0, '%aislefakename%' AS name_here, null, null, " +
				"		  IFNULL(A2.name, A.name) AS aisle_name, IFNULL(A2.order_idx, A.order_idx) AS aisle_order_idx, " +
				"       0, 0 AS is_checked, " +
				"       0, -1, MIN(IFNULL(A2._id, A._id)) AS aisle_id, " +
				"       null, null, null, null, null, null, " +
				"       null, null, null, " +
				"       null, null, null, " +
				"		  null, null, null, null, " +
				"		  null, null,  " +
				"	'AisleEntityProjection' AS entity_class" +
				" FROM products I LEFT JOIN" +
				"      aisles A ON I.aisle_id = A._id LEFT JOIN" +
				"      aisles A2 ON A._id = A2.parent_id AND A2.list_id = %aisleconfig%" +
				" WHERE %source%  " +
				" AND (A._id = %other_id% OR A2._id IS NOT NULL OR A.list_id = %aisleconfig%) " +
				" GROUP BY aisle_name, aisle_order_idx "+
				" ORDER BY aisle_order_idx, aisle_name, aisle_sort, %sort_by_name_or_order_idx%, details";

			sql = sql.replace("%aislefakename%", "Aisle name (2743)");
			sql = sql.replace("%other_id%", String.valueOf(otherId));
			// All values are written straight into the text, which is why sqlParams returns null.
			sql = sql.replace("%source%", sourceSQL());
			sql = sql.replace("%aisleconfig%", String.valueOf(aisleconfigId));
			sql = sql.replace("%sort_by_name_or_order_idx%", sortOptions.isSortByName() ? "name COLLATE NOCASE" : "order_idx");
			return sql;
		}

		private String sourceSQL() {
			// Locale.US keeps the id in ASCII digits, so source 12 gives " I.source_id = 12 ".
			return mSourceId == ANY_SOURCE_ID ? " 1 = 1 " : String.format(Locale.US, " I.source_id = %d ", mSourceId);
		}

		@Override
		protected Object[] sqlParams() {
			return null;
		}

	}


}
