/*
 * Caches a list's child lists and its items for the list entity it wraps. load() fetches both, and
 * clear() drops both before the base cache clears its own data.
 */
package com.fentavik.grocery.entities;

import com.taltalio.lib.SortingOptionsDialog;
import com.fentavik.grocery.app.MightyORM;
import com.renvatro.main.BaseEntity;
import com.renvatro.main.EntityList;

public class ListEntityCache<T extends ListEntity> extends BaseEntity.BaseEntityCache<T> {
	private EntityList<ListEntity> mChildLists;
	private EntityList<AbsItemEntity> mChildItems;
	
	public ListEntityCache(T entity) {
		super(entity);
	}
	
	public MightyORM orm() {
		return entity().orm();
	}
	
	@Override
	public void load() {
		super.load();
		childLists();
		childItems();
	}
	
	@Override
	public void clear() {
		mChildLists = null;
		mChildItems = null;
		
		super.clear();
	}
	
	@SuppressWarnings("unchecked")
	public EntityList<ListEntity> childLists() {
		if (mChildLists == null) {
			// Child lists are the rows in the list table whose parent_id equals this list's id.
			mChildLists = orm().select(ListEntity.class)
						.where("parent_id = ?", entity().getId())
						.get();
		}
		return mChildLists;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public EntityList<? extends AbsItemEntity> childItems() {
		if (mChildItems != null) {
			return mChildItems;
		}
		
		SortingOptionsDialog.SortOptionsReader sortOptions = entity().sortOptions();
		// The filter column comes from the entity, so a reference column named list_id gives
		// "list_id = ?".
		String filterCondition = String.format("%s = ?", entity().getChildFieldReferenceToParent());
		String orderSQL = sortOptions.getOrderBySQL();
		// A list with no id filters on 0.
		long listId = entity().id().getLong(0);
		
		// Item class, filter and sort order all come from the list entity, and the account filter
		// is switched off for this query.
		EntityList items = orm().select(entity().getChildEntityClass())
					.where(filterCondition, listId)
					.orderBy(orderSQL)
					.setIsFilterByAccount(false)
					.get();
		
		return items;
	}

}
