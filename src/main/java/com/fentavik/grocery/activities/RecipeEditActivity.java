/*
 * Edits a recipe using the list edit layout, with click handlers for name, details and comments,
 * the last labelled as directions. An Ingredients entry in the overflow menu and the open button
 * both navigate to the ingredient screen for this recipe's id. Making the recipe permanent is
 * handed to MealEditActivity.
 */
package com.fentavik.grocery.activities;

import android.view.View;

import com.taltalio.lib.TaltaLioMenu;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.drawers.OverflowMenuController;
import com.fentavik.grocery.entities.RecipeEntity;
import com.fentavik.grocery.models.ModelFields;

public class RecipeEditActivity extends AbsEditActivity<RecipeEntity> implements ModelFields.ListModelFields {
    /**
     * The recipe screen reuses the edit_list_fragment layout.
     */
    protected ContentController.ContentViewLayoutProvider onCreateLayoutProvider() {
        return new ContentController.ContentViewLayoutProvider() {
            public int getFragmentLayoutResId() {
                return R.layout.edit_list_fragment;
            }
        };
    }

    protected OverflowMenuController createOverflowMenuProvider() {
        return new OverflowMenuController(activity(), orm()) {
            protected void onPrepareOverflowMenu(TaltaLioMenu menu) {
                super.onPrepareOverflowMenu(menu);
                menu.add(R.string.title_ingredients).icon(R.attr.navRecipes).action(new Runnable() {
                    public void run() {
                        // Passing null is enough because onOpenClick never reads its view.
                        onOpenClick(null);
                    }
                });
            }
        };
    }

    public void onNameClick(View v) {
        onEditField("name", R.string.field_list_name);
    }

    public void onDetailsClick(View v) {
        onEditField("details", R.string.field_details);
    }

    public void onCommentsClick(View v) {
        // The comments field is shown under the directions label.
        onEditField("comments", R.string.field_directions);
    }

    public void onOpenClick(View v) {
        long id = entity().getId();
        TaltaLioApp.transitionFrom(activity()).toIngredients().recipeId(id);
    }

    public void onMakePermanentClick(View v) {
        // The recipe id and a fixed 0L are passed on; confirming the save is handled by
        // MealEditActivity.
        MealEditActivity.confirmSaveAdhocRecipe(activity(), orm(), entity().getId(), 0L);
    }
}
