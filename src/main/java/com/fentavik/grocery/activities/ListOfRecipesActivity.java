/*
 * Lists recipe entities under a fixed "recipe" type, reusing the list-of-lists layouts and context
 * menu with the list-only items switched off. The adapter provider always queries recipes of that
 * type. The empty-list message also comes from the "recipe" behavior. Clicking a row navigates
 * through the behavior of the clicked entity's type.
 */
package com.fentavik.grocery.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.fentavik.grocery.TaltaLioDispatcher;
import com.fentavik.grocery.R;
import com.fentavik.grocery.db.AdapterProvider;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.entities.ListBehaviorService;
import com.fentavik.grocery.entities.RecipeEntity;
import com.fentavik.grocery.ui.OnGetHelpLinkText;
import com.fentavik.lib.Promise;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

public class ListOfRecipesActivity
        extends AbsListingEntityActivity<RecipeEntity>
        implements OnGetHelpLinkText {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen title is bound once, at creation, because this listing never changes type.
        binder().ctrl(R.id.TitleText1).bind(R.string.title_recipes);
    }

    @Override
    protected ContentController.ContentViewLayoutProvider getLayoutProvider() {
        return new ContentController.ContentViewLayoutProvider() {
            public int getFragmentLayoutResId() {
                return R.layout.listing_lists_fragment;
            }
            public int getActionbarLayoutResId() {
                return R.layout.listing_lists_actionbar;
            }
        };
    }

    //
    // HOOK METHODS
    //

    protected AdapterProvider onCreateAdapterProvider() {
        return new ListOfRecipesAdapterProvider();
    }

    @Override
    protected void onUpdateUI() {
        super.onUpdateUI();
        // Uses the behavior of the fixed "recipe" type only to supply the empty-list message.
        ListBehaviorService.AbsBehavior listtype = orm().behaviorService().behaviorByType("recipe"); 
        binder().ctrl(R.id.EmptyListText)
                .bind(listtype.getEmptyMessageResId());
    }

    @Override
    protected int getContextMenuResId() {
        return R.menu.list_of_lists_context_menu;
    }

    @Override
    protected boolean isAvailableMenuItem(MenuItem item, Entity e) {
        // Delete is shown only if the entity allows deletion. Pick, Add favorites and Configure
        // aisles come from the shared list menu and are always hidden here.
        return item.getItemId() == R.id.MenuItemDelete
            ? e.canDelete()
            : item.getItemId() == R.id.MenuItemPick
            ? false
            : item.getItemId() == R.id.MenuItemAddFavorites
            ? false
            : item.getItemId() == R.id.MenuItemConfigureAisles
            ? false
            : super.isAvailableMenuItem(item,  e);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // Sort by name is handled here and reported as handled; every other item goes to the
        // superclass.
        if (item.getItemId() == R.id.MenuItemSortByName) {
            onSortByName();
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    protected void onSortByName() {
        // Reorders the loaded entityList with a field comparator and then asks the adapter to
        // redraw.
        RenvaTro.SweetSortService sorter = new RenvaTro.SweetSortService(orm());
        sorter.sort(entityList(), new RenvaTro.EntityFieldComparator<>());
        adapter().notifyDataSetChanged();
    }

    //
    // CLICK HANDLERS
    //

    @Override
    protected void onClickEntity(Entity entity) {
        ListBehaviorService.AbsBehavior behavior = orm().behaviorService().behaviorOf(entity);
        behavior.navigate(activity()).root(false);
    }

    public void onAddRecordClick(View view) {
        super.onAddRecordClick(view);
    }

    @Override
    protected int getNewRecordTitleResId() {
        return R.string.title_add_new_recipe;
    }

    //
    // EVENT SINK
    //

    @Override
    public void onResume() {
        super.onResume();
        // The static flag is cleared on every resume, after the superclass has run.
        TaltaLioDispatcher.mLastScreenIngredients = false;
    }

    // OnGetHelpLinkText Interface

    public String getHelpLinkText() {
        return "-recipes";
    }

    //
    // LIST ADAPTER PROVIDER
    //

    class ListOfRecipesAdapterProvider extends BaseAdapterProvider {

        public Class<? extends Entity> getEntityClass() {
            return RecipeEntity.class; 
        }

        @Override
        protected Promise<EntityList<Entity>> onCreateEntityListPromise() {
            // Queries the recipe service for all entities of type "recipe", whatever the screen's
            // params hold.
            Promise<EntityList<Entity>> p
                = orm()
                  .recipeService()
                  .selectAllByType("recipe");
            return p;
        } 
    }

    // END LIST ADAPTER PROVIDER
}
