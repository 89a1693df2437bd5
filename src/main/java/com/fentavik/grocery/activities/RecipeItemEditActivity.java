/*
 * Edits one recipe ingredient: it hides the favorites section, and its list button lets the user
 * choose the owning recipe.
 */
package com.fentavik.grocery.activities;

import android.os.Bundle;
import android.view.View;

import com.fentavik.grocery.R;
import com.fentavik.grocery.entities.RecipeEntity;
import com.fentavik.grocery.entities.distribution.RecipeItemEntity;
import com.fentavik.grocery.ui.UIHelperMG;
import com.renvatro.main.EntityList;

public class RecipeItemEditActivity extends EditActivity<RecipeItemEntity> {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      UIHelperMG.showView(this, R.id.FavoritesWrapper, false);
   }

   @Override
   public void onListClick(View view) {
      // The lookup appears only when the entity's features allow its parent to change.
      if (entity().features().canChangeShoppingList()) {
         RecipeEntity.RecipeService service = orm().recipeService();
         RecipeItemEntity m = entity();
         // The parent field is filled from permanent recipes, which are listed by name.
         onLookupField(m.getParentFieldName(),
               R.string.msg_select_recipe, (EntityList)service.selectPermanentRecipes().get(), "name");
      }
   }
}
