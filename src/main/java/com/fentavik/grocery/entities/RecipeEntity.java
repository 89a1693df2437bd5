/*
 * Stores recipes in the recipes table and reuses ListEntity behaviour for them. The listtype
 * column separates permanent recipes ("recipe") from ad hoc ones ("adhocrecipe"). RecipeService
 * adapts the list service: existence checks, name lookup, turning an ad hoc recipe into a
 * permanent one, finding a default recipe and deleting the meals that reference a recipe.
 */
package com.fentavik.grocery.entities;

import android.text.TextUtils;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.models.BaseModelFeatures;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

import java.util.HashMap;
import java.util.Map;

public class RecipeEntity extends ListEntity implements ModelFields.ListModelFields, Entity.SyncWithCloud {

	public RecipeEntity(RenvaTro ormObject) {
		super(ormObject);
	}

	@Override
	public String getTableName() {
		return "recipes";
	}

	@Override
	public Map<String, String> references() {
		// An empty map, so recipes declare no references.
		Map<String, String> result = new HashMap<String, String>();
		return result;
	}

	@Override
	public BaseModelFeatures createFeatures() {
		BaseModelFeatures result = super.createFeatures();
		result.isFullnameCombinedFromNameAndDetails = true;
		return result;
	}

	@Override
	public boolean hasStats() {
		return false;
	}
	
	@Override
	public void onBeforeInsert() {
		// listtype is ensured before the superclass insert logic runs, so new recipes default to
		// permanent.
		ensureFieldValue("listtype", "recipe");
		super.onBeforeInsert();
	}

	public boolean isAdhocRecipe() {
		return "adhocrecipe".equals(getField("listtype"));
	}

	@Override
	public String format(String type, String defaultValue) {
		if ("calc_details".equals(type)) {
			String value = getField("details");
			// Empty or missing details show as "-"; calc_comments_in_list returns null rather than
			// the superclass value.
			return TextUtils.isEmpty(value) ? "-" : value;
		}
		else  {
			if ("calc_comments_in_list".equals(type)) {
				return null;
			}
		}
		return super.format(type, defaultValue);
	}
	
	@Override
	public long getEffectiveAisleConfigId() {
		// Aisle grouping for a recipe uses the config of whatever list anyListId returns, not one
		// of its own.
		return orm().anyListId();
	}

	public static class RecipeService extends ListService {

		public RecipeService(RenvaTro orm) {
			super(orm);
		}
		
		@Override
		public boolean isListExists(Long listId) {
			long count = orm().countOf(RecipeEntity.class).where("_id = ?", listId).get();
			return count > 0;
		}

		public Promise<RecipeEntity> convertRecipeToPermanent(final long recipeId) {
			return orm().inTransaction(new RenvaTro.TransactionRunnable<RecipeEntity>("Convert recipe to permanent") {
				@Override
				public void run() {
					RecipeEntity recipe = orm().selectOne(RecipeEntity.class, recipeId).get();
					// Switching listtype to "recipe" is the whole conversion; the row keeps its
					// id.
					recipe.listtype().set("recipe");
					promise().set(recipe);
				}
			});
		}

		public Promise<EntityList<RecipeEntity>> selectPermanentRecipes() {
			return orm().select(RecipeEntity.class).where(
					"listtype = ?", "recipe"
			).promise();
		}

		@Override
		protected String nonSystemFilter(String lt) {
			// Always true, so no rows are excluded by the non-system filter for recipes.
			return "1=1";
		}

		public Promise<EntityList<MealEntity>> deleteChildMeals(final long id) {
			return orm().delete(
					MealEntity.class, 
					"recipe_id = ?", 
					id 
			).then(new Promise.PromisedRunnable<EntityList<MealEntity>>() {
				@Override
				public void run() {
					MightyLog.i("Deleted [" + promise().get().size() + "] meals for recipe id: " + id);
				}
			});
		}

		public long queryAnyRecipe(Long lastRecipeId) {
			// Prefers lastRecipeId if that row exists (order_idx 1); otherwise it takes the
			// highest id among this account's permanent recipes. With 7 deleted and permanent
			// recipes 3 and 9, it returns 9; getLong(0L) gives the default.
			return TaltaLioApp.orm().valueOf(
							"SELECT _id, 1 AS order_idx FROM recipes WHERE _id = ? " +
							"UNION " +
							"SELECT MAX(_id), 2 FROM recipes WHERE listtype = ? " +
							"AND account_id = ? " +
							"ORDER BY order_idx",
							lastRecipeId, 
							"recipe", orm().accountId()
					).getLong(0L);
		}

		@Override
		public Promise<String> selectListName(final Long listId) {
			return orm().inTransaction(new RenvaTro.TransactionRunnable<String>("Select recipe title") {
				@Override
				public void run() {
					ListEntity list = orm().selectOne(RecipeEntity.class, listId).get();
					// The promise is set only when the recipe is found.
					if (list != null) {
						promise().set(list.getNameForUI());
					}
				}
			});
		}
		
	}
}
