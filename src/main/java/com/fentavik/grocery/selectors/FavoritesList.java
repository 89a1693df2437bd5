/*
 * Shows a favorites list as a shopping list whose items are linked to the current shopping list as
 * their destination. FavoritesList sets up a FavoriteListingSelector that loads FavoriteItemEntity
 * rows for the given list. After each load, the selector fetches the destination list and its
 * listing once and hands both to every item's cache.
 */
package com.fentavik.grocery.selectors;

import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.FavoriteItemEntity;
import com.fentavik.grocery.entities.ListEntity;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

public class FavoritesList extends ShoppingList
{
	public FavoritesList(MightyORM orm, long listId) {
		super(orm);
		setSelector(new FavoriteListingSelector(orm, listId));
		// The destination comes from the ORM's current list, not from listId, so loaded favorites
		// point at whichever list is current when this is built.
		selector().setDestinationListId(orm.currentListId());
	}
	@Override
	public FavoriteListingSelector selector() {
		return (FavoriteListingSelector)super.selector();
	}

	public static class FavoriteListingSelector extends ShoppingListSelector {

		protected Long mDestinationListId;

		public FavoriteListingSelector(RenvaTro orm, long listId) {
			super(orm, listId);
			setEntitySample(orm().sampleOf(FavoriteItemEntity.class));
		}
		public long destinationListId() {
			return mDestinationListId;
		}

		public void setDestinationListId(Long listId) {
			mDestinationListId = listId;
		}

		@Override
		protected void onAfterLoaded(EntityList<Entity> thisList) {
			super.onAfterLoaded(thisList);

			// With no destination set, the item caches are left untouched. Both lookups run once
			// per load, so every item shares the same list and listing objects.
			if (mDestinationListId != null) {
				ListEntity.ListService service = orm().listService();
				ListEntity destinationList = service.selectList(mDestinationListId).get();
				EntityList<? extends AbsItemEntity> destinationListing = service.selectListingOf(destinationList);
				for (Entity e : thisList) {
					AbsItemEntity item = e.as(AbsItemEntity.class);
					if (item == null) continue;

					item.cache().setDestinationList(destinationList, destinationListing);

				}

			}

		}
	}
}
