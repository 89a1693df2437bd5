/*
 * Maps list type codes to behavior classes that decide how a list of that type is shown, named,
 * opened and deleted. behaviorOf reads the list's type, builds a new behavior instance for it and
 * binds the list. Unknown types, and classes that fail to instantiate, get the plain AbsBehavior
 * defaults. Subclasses override only the hooks that differ, such as item and list classes,
 * navigation target, delete rule, titles and icons.
 */
package com.fentavik.grocery.entities;

import android.app.Activity;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.TaltaLioDispatcher;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.entities.distribution.PantryItemEntity;
import com.fentavik.grocery.entities.distribution.RecipeItemEntity;
import com.fentavik.grocery.models.ListTypeModel;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.lib.Rx;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

import java.util.HashMap;
import java.util.Map;

public class ListBehaviorService extends MightyORMService {
	
	protected Map<String, Class<? extends AbsBehavior>> mapping;
	
	public ListBehaviorService(RenvaTro orm) {
		super(orm);
		// Keys are the stored listtype codes; a code missing here, or null, yields the default
		// behavior.
		mapping = new HashMap<String, Class<? extends AbsBehavior>>();
		
		mapping.put("shopping", ShoppingBehavior.class);
		mapping.put("master", SuperlistBehavior.class);
		mapping.put("favorites", FavoritesBehavior.class);
		mapping.put("pantry", PantryBehavior.class);
		mapping.put("todo", TodoBehavior.class);
		mapping.put("recipe", RecipeBehavior.class);
		mapping.put("adhocrecipe", AdHocRecipeBehavior.class);
	}
	
	@Override
	public MightyORM orm() {
		return TaltaLioApp.orm();
	}

	public AbsBehavior behaviorOf(Entity list) {
		ListEntity lst = list.as(ListEntity.class);
		// Returns null when the entity cannot be viewed as a ListEntity, so callers must check
		// before use.
		if (lst == null) return null;
		
		String listtype = lst.listtype().get();
		AbsBehavior behavior = behaviorByType(listtype);		
		behavior.setEntity(lst);		
		
		return behavior;
	}

	public AbsBehavior behaviorByType(String listtype) {
		// Each call builds a fresh instance, so behaviors hold no state shared between lists.
		AbsBehavior behavior, defaultBehavior = new AbsBehavior();
		Class<? extends AbsBehavior> behaviorClass = mapping.get(listtype);
		if (behaviorClass != null) {
			try {
				// Reflection needs a public no-argument constructor, which every nested behavior
				// class has implicitly.
				behavior = behaviorClass.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				behavior = defaultBehavior;
			}
		} else {
			behavior = defaultBehavior;
		}
		return behavior;
	}
	
	/**
	 * Most methods read the bound list, so setEntity must be called first; a behavior from
	 * behaviorByType alone has no list.
	 */
	public static class AbsBehavior implements ModelFields.ListModelFields {
		protected ListEntity list;

		public MightyORM orm() {
			return TaltaLioApp.orm();
		}		
		
		public void setEntity(ListEntity entity) {
			list = entity;
		}
		
		public Class<? extends Entity> getListClass() {
			return ListEntity.class;
		}
		
		public Class<? extends AbsItemEntity> getEntityClass() {
			return AbsItemEntity.class;
		}
		
		/**
		 * Discards the dispatch request that navigate returns.
		 */
		public final void onOpenClick(Activity from) {
			navigate(from);
		}
		
		public TaltaLioDispatcher.DispatchRequest navigate(Activity from) {
			// Returns null in the default behavior: there is no destination to open.
			return null;
		}
		
		public String getListTypeName() {
			return ListTypeModel.getNameByCode(list.listtype().get());
		}
		
		public String formatName() {
			return list.name().get();
		}

		public String formatDetails() {
			return "";
		}

		public boolean isListSpecificFavorites() {
			return false;
		}
		
		public boolean canDelete() {
			// The any-list and the favorites list are protected from deletion; every other list
			// may be deleted.
			boolean canDelete = !list.isAnyList();
			canDelete = canDelete && !list.isFavorites();
			return canDelete;
		}
		
		public String getSuperTitle() {
			return Rx.string(R.string.title_shopping_list);
		}
		public int getEmptyMessageResId() {
			return R.string.msg_list_of_lists_is_empty;
		}
		
		public boolean isShowEditButtons() {
			return true;
		}
		
		public int getNavigationIcon() {
			return R.attr.navList;
		}
	}
	
	public static class ShoppingBehavior extends AbsBehavior {
		
		@Override
		public Class<? extends Entity> getListClass() {
			return ShoppingListEntity.class;
		}
		
		@Override
		public Class<? extends AbsItemEntity> getEntityClass() {
			return ItemEntity.class;
		}

		@Override
		public boolean isListSpecificFavorites() {
			EntityList<ListEntity> childLists = list.cache().childLists();
			// True as soon as the list has at least one child list, through the list cache's
			// parent_id query.
			return childLists.size() > 0;
		}
		
		@Override
		public String formatDetails() {
			String format;
			long total = list.field("total_items").getLong(0);
			long totalChecked = list.field("total_checked").getLong(0);
			// Missing counts read as 0; for example, 3 checked of 10 items gives "3/10".
			format = String.format("%d/%d", totalChecked, total);
			
			return format;
		}
		
		@Override
		public TaltaLioDispatcher.DispatchRequest navigate(Activity from) {
			return TaltaLioApp.transitionFrom(from).toShoppingList(list.getId()); 
		}
		
	}
	
	/**
	 * Behaves like a shopping list but has its own empty message and hides edit buttons.
	 */
	public static class SuperlistBehavior extends ShoppingBehavior {
		@Override
		public int getEmptyMessageResId() {
			return R.string.msg_list_of_masterlists_is_empty;
		}
		@Override
		public boolean isShowEditButtons() {
			return false;
		}
	}
	
	public static class FavoritesBehavior extends AbsBehavior {
		
		@Override
		public Class<? extends Entity> getListClass() {
			return FavoriteListEntity.class;
		}
		
		@Override
		public Class<? extends AbsItemEntity> getEntityClass() {
			return FavoriteItemEntity.class;
		}
		
		@Override
		public TaltaLioDispatcher.DispatchRequest navigate(Activity from) {
			long parentId = list.parentId().getLong(0);
			// A positive parent id is made the ORM's current list before the favorites screen is
			// requested; 0 or a missing parent leaves the current list unchanged.
			if (parentId > 0) {
				orm().setCurrentListId(parentId);
			}
			TaltaLioDispatcher.DispatchRequest mode = TaltaLioApp.transitionFrom(from).toFavorites();
			return mode;
		}
		
		@Override
		public String formatName() {
			return ListEntity.ListService.formatFavoritesListName(super.formatName()); 
		}
		
		@Override
		public boolean isShowEditButtons() {
			return false;
		}
		@Override
		public int getNavigationIcon() {
			return R.attr.navFavorites;
		}
	}
	
	public static class PantryBehavior extends AbsBehavior {
		
		@Override
		public Class<? extends Entity> getListClass() {
			return PantryListEntity.class;
		}
		
		@Override
		public Class<? extends AbsItemEntity> getEntityClass() {
			return PantryItemEntity.class;
		}

		@Override
		public TaltaLioDispatcher.DispatchRequest navigate(Activity from) {
			return TaltaLioApp.transitionFrom(from).toPantry().pantryId(list.getId());
		}

		@Override
		public boolean canDelete() {
			// Only non-system pantries (is_system equal to 0) may be deleted.
			return list.getFieldLong("is_system") == 0;
		}
		@Override
		public int getNavigationIcon() {
			return R.attr.navPantry;
		}
	}
	
	public static class TodoBehavior extends AbsBehavior {
		
		@Override
		public Class<? extends Entity> getListClass() {
			return TodoListEntity.class;
		}
		
		@Override
		public Class<? extends AbsItemEntity> getEntityClass() {
			return TodoItemEntity.class;
		}

		@Override
		public TaltaLioDispatcher.DispatchRequest navigate(Activity from) {
			return TaltaLioApp.transitionFrom(from).toTodo().listId(list.getId());
		}

		@Override
		public boolean canDelete() {
			return list.getFieldLong("is_system") == 0;
		}
		
		@Override
		public int getNavigationIcon() {
			return R.attr.navTodo;
		}
	}
	
	public static class RecipeBehavior extends AbsBehavior {
		
		@Override
		public Class<? extends Entity> getListClass() {
			return RecipeEntity.class;
		}
		
		@Override
		public Class<? extends AbsItemEntity> getEntityClass() {
			return RecipeItemEntity.class;
		}
		
		@Override
		public TaltaLioDispatcher.DispatchRequest navigate(Activity from) {
			long recipeId = list.getId();
			return TaltaLioApp.transitionFrom(from).toIngredients().recipeId(recipeId);
		}
		
		@Override
		public boolean canDelete() {
			// Recipes are always deletable, unlike the any-list check in the default behavior.
			return true;
		}
		
		@Override
		public String getSuperTitle() {
			return Rx.string(R.string.title_recipe);
		}
		@Override
		public int getEmptyMessageResId() {
			return R.string.msg_list_of_recipes_is_empty;
		}
	}
	
	/**
	 * Inherits all recipe behavior unchanged; it exists so the adhocrecipe code resolves to recipe
	 * handling.
	 */
	public static class AdHocRecipeBehavior extends RecipeBehavior {
		
	}
	
}
