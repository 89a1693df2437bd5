/*
 * After an item update, copies the changed fields to items linked with it and saves those that
 * actually change. A static set of "ClassName-id" keys keeps those saves from propagating back and
 * looping. The base selectLinkedEntities returns an empty list, and the two nested subclasses
 * supply the counterparts. One maps a shopping item to linked favorites with the same fullname in
 * its list's favorites list; the other maps a favorite back to linked items in the list that owns
 * that favorites list.
 */
package com.fentavik.grocery.entities;

import com.fentavik.grocery.models.ModelFields;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.EntityValues;
import com.renvatro.main.Watcher;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WatchPropagation<T extends AbsItemEntity> extends MightyWatcher<T> {
	/**
	 * Static, so it is shared by every watcher instance and both directions, and a save started by
	 * one watcher is recognized by the other.
	 */
	protected static Set<String> propagation = new HashSet<String>();

	public WatchPropagation(List<Watcher<?>> children, Class<T> definingClass) {
		super(children, definingClass);
	}

	@Override
	protected void onAfterUpdate(T afterChange, T beforeChange, EntityValues changedValues) {
		super.onAfterUpdate(afterChange, beforeChange, changedValues);

		// Skips the update when this entity is itself a target of a running propagation.
		if (!isPropagatingTo(beforeChange)) {
			// Only items flagged as linked propagate.
			if (afterChange.isLinked().getBool()) {
	
				EntityList<AbsItemEntity> linked = selectLinkedEntities(beforeChange);
				// Targets and source are marked before saving, so nested onAfterUpdate calls for
				// the targets return early and nothing flows back to the source.
				startPropagationTo(linked);
				startPropagationTo(beforeChange);
				try {
					
					for (AbsItemEntity entity: linked) {
						// Copies only fields that are both in changedValues and in
						// HISTORY_AND_LINK_COPY_FIELDS, and saves only when that copy altered the
						// entity.
						entity.copyFieldsIgnoreMissing(changedValues, ModelFields.ItemModelConsts.HISTORY_AND_LINK_COPY_FIELDS);
						boolean isChanged = entity.isChanged();
						if (isChanged) {
							orm().transaction().save(entity);
						}
					} // end of for entities
					
				} finally {
					// Runs in finally so the marks are cleared even if a save throws; a mark left
					// behind would block that entity's future propagation.
					stopPropagation(beforeChange);
					stopPropagation(linked);
				}
				
			}
		} // end of not propagating
	} // end of onAfterUpdate

	
	
	protected EntityList<AbsItemEntity> selectLinkedEntities(T beforeChange) {
		EntityList<AbsItemEntity> result = new EntityList<AbsItemEntity>();
		return result;
	} // end of selectLinkedEntities


	private void startPropagationTo(EntityList<AbsItemEntity> linked) {
		for(Entity e: linked) {
			startPropagationTo(e);
		}
	}

	protected void startPropagationTo(Entity e) {
		// The key looks like "ItemEntity-42"; the class name keeps equal ids from different tables
		// apart.
		String name = String.format("%s-%d", e.getClass().getSimpleName(), e.getId());
		propagation.add(name);
	}
	
	

	private void stopPropagation(EntityList<AbsItemEntity> entities) {
		for(Entity e: entities) {
			stopPropagation(e);
		}	
	}
	
	protected void stopPropagation(Entity e) {
		String name = String.format("%s-%d", e.getClass().getSimpleName(), e.getId());
		propagation.remove(name);
	}

	private boolean isPropagatingTo(Entity entity) {
		String name = String.format("%s-%d", entity.getClass().getSimpleName(), entity.getId());
		return propagation.contains(name);
	}
	
	
	//********************************* Specialized Watch Classes
	
	static public class WatchPropagationFromShopping extends WatchPropagation<ItemEntity> {

		public WatchPropagationFromShopping(List<Watcher<?>> children, Class<ItemEntity> definingClass) {
			super(children, definingClass);
		}


		@Override
		protected EntityList<AbsItemEntity> selectLinkedEntities(ItemEntity item) {
			EntityList<AbsItemEntity> result = super.selectLinkedEntities(item);
			EntityList<FavoriteItemEntity> linked;
			// A missing list id reads as 0.
			long favoritesListId = orm().favoritesListIdForList(item.listId().getLong(0L));
			String fullname = item.fullname().get();
			linked = orm().select(FavoriteItemEntity.class)
					.where("fullname = ? AND list_id = ? AND is_linked = 1", new Object[] {fullname, favoritesListId} )
					.get();
			result.addAll(linked);
			return result;
		}
	}

	
	static public class WatchPropagationFromFavorites extends WatchPropagation<FavoriteItemEntity> {

		public WatchPropagationFromFavorites(List<Watcher<?>> children, Class<FavoriteItemEntity> definingClass) {
			super(children, definingClass);
		}

		@Override
		protected EntityList<AbsItemEntity> selectLinkedEntities(FavoriteItemEntity item) {
			EntityList<AbsItemEntity> result = super.selectLinkedEntities(item);
			long listId = getListIdForFavoriteListId(item.listId().getLong(0L));
			String fullname = item.fullname().get();
			EntityList<ItemEntity> linked = orm().select(ItemEntity.class).
					where("fullname = ? AND list_id = ? AND is_linked = 1", new String[]{fullname, String.valueOf(listId)} ).
					get();
			result.addAll(linked);
			return result;
		}

		/**
		 * The current favorites list maps straight to the current list; any other favorites list
		 * maps to its parentId. A favorites list that cannot be found gives 0.
		 */
		public long getListIdForFavoriteListId(long favoritesListId) { 
			long listId = 0;
			if (favoritesListId == orm().currentFavoritesListId()) {
				listId = orm().currentListId();
			}
			else {
				ListEntity favoritesList = orm().selectOne(ListEntity.class, favoritesListId).get();
				if (favoritesList != null) {
					listId = favoritesList.parentId().getLong(0L);
				}
			}
			return listId;
		}

	}

} // end of WatchPropagation class
