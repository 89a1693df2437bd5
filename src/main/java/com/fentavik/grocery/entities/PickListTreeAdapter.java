/*
 * Supplies a two-level tree for picking products into a destination list: the groups are aisles
 * and the children are the products in each aisle. Aisles come from the destination list's
 * effective aisle config and are filtered unless `isEditMode` is set. Each aisle's products are
 * loaded inside one transaction. Every product is tagged with the destination list and that list's
 * current listing before the result is delivered.
 */
package com.fentavik.grocery.entities;

import com.fentavik.grocery.app.MightyORM;
import com.fentavik.lib.Promise;
import com.renvatro.main.EntityList;

public class PickListTreeAdapter extends EntityTreeAdapter<AisleEntity, ProductEntity.ProductDistributionEntity> {
	protected boolean isEditMode = false;
	/**
	 * Id of the list that picked products go into; both queries read it.
	 */
	protected Long mDestinationListId = null;
	
	public PickListTreeAdapter(MightyORM orm, Long listId) {
		super(orm);
		mDestinationListId = listId;
	}
	public Long destinationListId() {
		return mDestinationListId;
	}
	
	@Override protected Promise<EntityList<AisleEntity>> createGroupListPromise() {
		// If no list is found, the config id is null and `list_id = ?` binds NULL. In SQL that
		// comparison is never true, so no aisles are returned.
		ListEntity list = orm().selectOne(ListEntity.class, destinationListId()).get();
		String sql = String.format(
			"SELECT A.* FROM aisles A " +
			" WHERE A.list_id = ? %s ORDER BY %s",
			getAisleVisibilityFilter(), "order_idx");
		Long l = list != null ? list.getEffectiveAisleConfigId() : null;
		return orm().rawQuery(AisleEntity.class, sql).where(l).promise();
	}
	
	protected String getAisleVisibilityFilter() {
		// Outside edit mode only visible aisles are kept, and only those with at least one
		// searchable product whose aisle is this aisle or its parent. In edit mode the fragment is
		// empty, so every aisle of the config is listed.
		return isEditMode ? "" : " AND EXISTS(SELECT * FROM products P " + 
				"\t\tWHERE P.aisle_id IN (A._id, A.parent_id) AND P.is_searchable = 1) = 1 " + 
				" AND A.is_visible = 1 ";
	}

	@Override
	protected Promise<EntityList<ProductEntity.ProductDistributionEntity>> createChildListPromise(final long groupId) {
		PickSourceEntity container = new PickSourceEntity(orm());
		// The product sort order comes from the pick source's stored sort options and is resolved
		// before the transaction starts.
		final String orderBy = container.sortOptions().getOrderBySQL();
		Promise<EntityList<ProductEntity.ProductDistributionEntity>> p = orm().inTransaction(new MightyORM.MightyTransactionRunnable<EntityList<ProductEntity.ProductDistributionEntity>>("Select products") {
			@Override public void run() {
				Promise<EntityList<ProductEntity.ProductDistributionEntity>> p = orm().productService().selectProductsOfAisle(groupId, isEditMode, destinationListId(), orderBy);
				final ListEntity.ListService service = orm().listService();
				final ListEntity destinationList = service.selectList(mDestinationListId).get();
				EntityList<? extends AbsItemEntity> destinationListing = service.selectListingOf(destinationList);
				EntityList<ProductEntity.ProductDistributionEntity> listing = p.get();
				// Every product gets the same destination list and listing, which are fetched once
				// per aisle rather than once per product.
				for(ProductEntity.ProductDistributionEntity e : listing)
					e.cache().setDestinationList(destinationList, destinationListing);
				promise().set(listing);
			}
		});
		return p;
	}
	
	@Override protected Class<?>[] getObservedEntityClasses() {
		return new Class<?>[] {
			ProductEntity.class, AisleEntity.class
		};
	}
}
