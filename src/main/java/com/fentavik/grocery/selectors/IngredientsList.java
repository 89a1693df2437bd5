/*
 * Shows a recipe's ingredients as a shopping list. IngredientsSelector queries RecipeItemEntity
 * rows whose parent field equals the recipe id, ordered by the sort options. It then attaches one
 * ItemDistributor, aimed at the current shopping list, to every loaded ingredient. Adding a
 * product creates a new recipe ingredient inside a transaction rather than a list item.
 */
package com.fentavik.grocery.selectors;

import android.database.Cursor;

import com.taltalio.lib.SortingOptionsDialog;
import com.fentavik.grocery.activities.RecipeIngredientsActivity;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.ProductEntity;
import com.fentavik.grocery.entities.distribution.ItemDistributor;
import com.fentavik.grocery.entities.distribution.RecipeItemEntity;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.renvatro.cursors.CursorFetcher;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

public class IngredientsList extends ShoppingList
{
	public IngredientsList(MightyORM orm, long recipeId) {
		super(orm);
		setSelector(new IngredientsSelector(orm, recipeId));
		setShareTextFormatter(new RecipeIngredientsActivity.RecipeShareTextFormatter(orm));
		// Stored list settings are not read for a recipe's ingredient list.
		selector().setIsReadSettings(false);
	}

	public static class IngredientsFetcher extends CursorFetcher<Entity> {
	}

	@Override
	public Promise<AbsItemEntity>  createItemFromProduct(final ProductEntity product) {
		// The new ingredient copies the product fields named by fieldsForCopyFromSimilarProduct
		// and takes the context list id as its parent, which here is the recipe. The promise
		// resolves once the entity has been created.
		return orm().inTransaction(
			new RenvaTro.TransactionRunnable<AbsItemEntity>("Create Ingredient from Product") {
				@Override
				public void run() {
					RecipeItemEntity newIngredient = orm().newEntity(RecipeItemEntity.class, new RenvaTro.EntityCreator<RecipeItemEntity>() {
						@Override
						public void populate(RecipeItemEntity entity) {
							entity.copyFields(product, entity.fieldsForCopyFromSimilarProduct());
							long recipeId = getContextListId();
							entity.parentId().set(recipeId);
						}
					}).get();
					promise().set(newIngredient);
				}
			});
	}

	public static class IngredientsSelector extends ShoppingListSelector {

		@Override
		protected CursorFetcher<Entity> getFetcher() {
			return (CursorFetcher<Entity>)new IngredientsFetcher();
		}

		public IngredientsSelector(MightyORM orm, long parentId) {
			super(orm, parentId);
			setEntitySample(orm().sampleOf(RecipeItemEntity.class));
		}

		@Override
		protected Cursor queryForCursor(String[] projection) {

			SortingOptionsDialog.SortOptionsReader sortOptions = sortOptions();
			// The parent column name comes from the sample entity and is bound to _listId, so only
			// rows of this recipe are returned.
			String selection = String.format("%s = ?", sampleEntity().getParentFieldName());
			String orderBy = sortOptions.getOrderBySQL();

			Cursor cursor = orm().select(sampleEntity().getClass()).where(selection, _listId).orderBy(orderBy).cursor().get();
			return cursor;
		}

		@Override
		protected void onAfterLoaded(EntityList<Entity> thisList) {
			super.onAfterLoaded(thisList);

			// One distributor is created per load and shared by all ingredients; rows that cannot
			// be viewed as RecipeItemEntity are skipped.
			ItemDistributor distributor = new ItemDistributor();

			long destinationListId = orm().currentListId();
			distributor.setDestinationListId(destinationListId);
			distributor.create();
			MightyLog.g("Destination list: %s", destinationListId);

			for (Entity e : thisList) {
				RecipeItemEntity item = e.as(RecipeItemEntity.class);
				if (item == null) continue;
				item.setDistributor(distributor);
			}

		}

	};

}
