/*
 * Finds and updates records that share an item's fullname across shopping, master, favorites and
 * history lists and the product catalog. selectPropagateToFavorites and selectPropagateToProducts
 * return the linked records matching an edited item. canBeSearchable consults the catalog's
 * searchable flag. setSearchableForName sets is_searchable on every record with that fullname
 * whose flag differs, passing its arguments to collectSearchables through fields, and a static
 * flag makes calls that come while an update runs return without changes.
 */
package com.fentavik.grocery.services;

import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.FavoriteItemEntity;
import com.fentavik.grocery.entities.HistoryItemEntity;
import com.fentavik.grocery.entities.ItemEntity;
import com.fentavik.grocery.entities.ProductEntity;
import com.fentavik.grocery.models.ModelFields;
import com.renvatro.main.EntityList;
import com.renvatro.main.EntityValues;
import com.renvatro.main.RenvaTro;

public class PropagateService extends MightyORMService implements
		ModelFields.ProductModelConsts, ModelFields.ProductModelFields {

	/**
	 * Static, so it is shared by all instances: while one update runs, any other run that reaches
	 * the check returns with nothing changed.
	 */
	static boolean isUpdatingSearchable = false;
	/**
	 * Reused buffer, cleared at the start of each update.
	 */
	private EntityList<AbsItemEntity> searchables = new EntityList<AbsItemEntity>();
	private String fullname;
	private boolean isSearchable;

	public PropagateService(RenvaTro orm) {
		super(orm);
	}

	/**
	 * Returns linked favorites items with the given fullname in the source item's account. A
	 * favorites list qualifies when its parent is the source item's list, or when the source list
	 * has no child list of any type and the favorites list has no parent.
	 */
	public EntityList<FavoriteItemEntity> selectPropagateToFavorites(
			String fullname, long itemId) {
		String query = "SELECT D.* "
				+ "FROM items S INNER JOIN "
				+ "     lists LS ON LS._id = S.list_id INNER JOIN "
				+ "     items D ON D.fullname = ? INNER JOIN "
				+ "     lists LD ON LD._id = D.list_id LEFT JOIN "
				+ "     lists LSF ON LSF.parent_id = LS._id "
				+ "WHERE LS.listtype <> 'favorites'"
				+ "   AND LD.listtype = 'favorites'"
				+ "   AND (LD.parent_id = LS._id "
				+ "\t\tOR (LSF._id IS NULL AND LD.parent_id IS NULL)   "
				+ ") "
				+ "   AND D.is_linked = 1"
				+ "   AND S._id = ?"
				+ "   AND D.account_id = S.account_id"
				+ "   AND LD.account_id = S.account_id"
				+ "   AND (LSF._id IS NULL OR LSF.account_id = S.account_id) "
				;		
		// Bound in order: fullname for D.fullname, then itemId for S._id.
		return orm().rawQuery(FavoriteItemEntity.class, query)
				.where(new Object[]{fullname, itemId}).get();
	}

	/**
	 * False only when products with this fullname exist and none has is_searchable equal to 1;
	 * with no matching product it is true. E.g. two matching products both at 0 give false.
	 */
	public boolean canBeSearchable(AbsItemEntity item) {
		EntityList<ProductEntity> products = (EntityList<ProductEntity>) orm()
				.select(ProductEntity.class).where("fullname = ?", new String[]{item.fullname().get()})
				.get();
		if (products.size() > 0 && products.find("is_searchable", "1") == null)
			return false;
		return true;
	}
	
	/**
	 * exceptId leaves out the edited product itself; a null exceptId is bound as the text "null"
	 * by String.valueOf.
	 */
	public EntityList<ProductEntity> selectPropagateToProducts(String fullname, Long exceptId) {		
		return (EntityList<ProductEntity>) orm().select(ProductEntity.class)
				.where("fullname = ? AND _id <> ? AND is_linked = 1", 
						new String[]{fullname, String.valueOf(exceptId)}).get();
	}

	/**
	 * Acts only when the change set includes is_searchable, and skips entities without a fullname.
	 */
	public void updateSearchableForProduct(AbsItemEntity entity, EntityValues changedValues) {
		if (changedValues.containsKey("is_searchable")) {
			boolean searchable = entity.isSearchable().getBool();
			String fullname = entity.fullname().get();
			if (fullname != null)
				setSearchableForName(fullname, searchable);
		}
	}

	// parameters are kept in fields for use by collectSearchables
	public void setSearchableForName(String fullname, boolean searchable) {
		this.fullname = fullname;
		this.isSearchable = searchable;
		orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Set searchable"){
			@Override
			public void run() 
			{
				// Checked inside the transaction. The finally clears the flag even when a save
				// throws, so later updates are not blocked.
				if (!PropagateService.isUpdatingSearchable) 
				{
					isUpdatingSearchable = true;
					try {
						searchables.clear();
						// Items and favorites are limited to lists of the named type, while
						// history items and products are taken from all rows with this fullname.
						collectSearchables(ItemEntity.class, "shopping");
						collectSearchables(ItemEntity.class, "master");
						collectSearchables(FavoriteItemEntity.class, "favorites");
						collectSearchables(HistoryItemEntity.class);
						collectSearchables(ProductEntity.class);
						
						for (AbsItemEntity e : searchables) {
							e.isSearchable().set(isSearchable);
							transaction().save(e);
						}
					} finally {
						isUpdatingSearchable = false;
					}
				}
			}
		}).awaitSafe();
	}

	/**
	 * Selects rows with this fullname whose is_searchable differs from the target bound as 1 or 0,
	 * so rows already holding the target value are not saved again.
	 */
	private void collectSearchables(Class<? extends AbsItemEntity> type, String listtype) {
		EntityList<? extends AbsItemEntity> listing;
		listing = (EntityList) orm().select(type)
				.where("fullname = ? AND is_searchable <> ?"
						+ " AND list_id IN "
						+ "(\tSELECT _id FROM lists "
						+ "\tWHERE listtype = ?) "
						, new String[] {
							fullname,
							isSearchable ? "1" : "0",  
							listtype
				}).get();
		
		searchables.addAll(listing);
	}
	
	private void collectSearchables(Class<? extends AbsItemEntity> type) {
		EntityList<? extends AbsItemEntity> listing;
		listing = (EntityList) orm().select(type)
				.where("fullname = ? AND is_searchable <> ?"
						, new String[] {
							fullname,
							isSearchable ? "1" : "0"							  
				}).get();
		
		searchables.addAll(listing);
	}

}
