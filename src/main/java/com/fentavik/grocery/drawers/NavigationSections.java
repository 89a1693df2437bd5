/*
 * Identifies which drawer entry belongs to the screen on display. Each section answers isCurrent
 * for an activity or a list, and the base class answers false to both. Activity sections match the
 * exact runtime class, so a subclass of the expected activity does not count as current.
 */
package com.fentavik.grocery.drawers;

import android.app.Activity;

import com.fentavik.grocery.activities.FavoritesActivity;
import com.fentavik.grocery.activities.HistoryActivity;
import com.fentavik.grocery.activities.ListOfListsActivity;
import com.fentavik.grocery.activities.ListOfRecipesActivity;
import com.fentavik.grocery.activities.MealPlanActivity;
import com.fentavik.grocery.activities.MealsActivity;
import com.fentavik.grocery.activities.PickActivity;
import com.fentavik.grocery.activities.RecipeIngredientsActivity;
import com.fentavik.grocery.activities.ShoppingListActivityBase;
import com.fentavik.grocery.entities.ListEntity;

public class NavigationSections {
    
    /**
     * The exact-class check means this matches only an activity whose runtime class is
     * ShoppingListActivityBase itself.
     */
    public static final NavigationSection sectionShopping = new NavigationSectionOfActivity(ShoppingListActivityBase.class);
    
    public static final NavigationSection sectionFavorites = new NavigationSectionOfActivity(FavoritesActivity.class);
    
    public static final NavigationSection sectionAllLists = new NavigationSectionOfActivity(ListOfListsActivity.class);
    
    public static final NavigationSection sectionPickList = new NavigationSectionOfActivity(PickActivity.class);
    
    public static final NavigationSection sectionHistory = new NavigationSectionOfActivity(HistoryActivity.class);
    
    public static final NavigationSection sectionRecipes = new NavigationSectionOfActivity(ListOfRecipesActivity.class);
    
    public static final NavigationSection sectionIngredients = new NavigationSectionOfActivity(RecipeIngredientsActivity.class);
    
    public static final NavigationSection sectionMeals = new NavigationSectionOfActivity(MealsActivity.class);
    
    public static final NavigationSection sectionPlan = new NavigationSectionOfActivity(MealPlanActivity.class);

    public static class NavigationSection {
        
        public boolean isCurrent(Activity activity) {
            return false;
        }
        
        public boolean isCurrent(ListEntity list) {
            return false;
        }
    }
    
    /**
     * Current when the list is of the given type and has the given id; a null list is never
     * current.
     */
    public static class NavigationSectionOfList extends NavigationSection {
        private String mListtype;
        private Long mId;
        public NavigationSectionOfList(String listtype, Long id) {
            this.mListtype = listtype;
            this.mId = id;
        }
        public boolean isCurrent(ListEntity list) {
            return list != null && list.isKindOf(mListtype) && list.getId() == mId;
        }
    }
    
    /**
     * Uses equals on the class, not instanceof, so inheritance is ignored.
     */
    public static class NavigationSectionOfActivity extends NavigationSection {
        private Class<? extends Activity> mExpectedClass;
        public NavigationSectionOfActivity(Class<? extends Activity> expectedClass) {
            this.mExpectedClass = expectedClass;
        }
        public boolean isCurrent(Activity activity) {
            return mExpectedClass.equals(activity.getClass());
        }
    }

}
