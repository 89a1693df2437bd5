/*
 * Shows a pantry list. When the ORM has a current list, each loaded PantryItemEntity receives one
 * shared ItemDistributor that targets that list. Without a current list, the items get no
 * distributor.
 */
package com.fentavik.grocery.selectors;

import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.distribution.ItemDistributor;
import com.fentavik.grocery.entities.distribution.PantryItemEntity;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;

public class PantryListing extends ShoppingList {

	public PantryListing(MightyORM orm, long listId) {
		super(orm);
		setSelector(new PantryListSelector(orm, listId));
	}

	public static class PantryListSelector extends ShoppingListSelector {

		public PantryListSelector(MightyORM orm, long listId) {
			super(orm, listId);
			setEntitySample(orm().sampleOf(PantryItemEntity.class));
		}

		@Override
		protected void onAfterLoaded(EntityList<Entity> thisList) {
			super.onAfterLoaded(thisList);
				if (orm().hasCurrentList()) {
					ItemDistributor distributor = new ItemDistributor();
					distributor.setDestinationListId(orm().currentListId());


					// Set before create() is called, so this distributor is built with pantry-item
					// reading turned off.
					distributor.mReadPantryItems = false;
					distributor.create();

					for (Entity e : thisList) {
						PantryItemEntity item = e.as(PantryItemEntity.class);
						if (item == null) continue;
						item.setDistributor(distributor);
					}

				}
			}

	}


}
