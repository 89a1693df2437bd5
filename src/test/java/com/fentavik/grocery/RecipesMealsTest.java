/*
 * Tests recipes, meals and the meal plan on a local account, using helpers that navigate from the
 * shopping list. addRecipe creates a named recipe and adds ingredients on its ingredients screen.
 * planMeal schedules a recipe on the last day offered by the meals screen. onTheList reads back
 * the quantities of a named item on the current list. The tests then check the rows those screens
 * write: recipe items, meals with a date and servings, and list items produced from ingredients.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static com.fentavik.grocery.ListsSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;

import com.fentavik.grocery.activities.ListOfRecipesActivity;
import com.fentavik.grocery.activities.MealEditActivity;
import com.fentavik.grocery.activities.MealPlanActivity;
import com.fentavik.grocery.activities.MealsActivity;
import com.fentavik.grocery.activities.RecipeEditActivity;
import com.fentavik.grocery.activities.RecipeIngredientsActivity;
import com.fentavik.grocery.entities.ItemEntity;
import com.fentavik.grocery.entities.MealEntity;
import com.fentavik.grocery.entities.RecipeEntity;
import com.fentavik.grocery.entities.distribution.RecipeItemEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Recipes with their ingredients, meals on dates, and the meal plan. */
@RunWith(RobolectricTestRunner.class)
public class RecipesMealsTest extends AppHarness {
    /**
     * From the shopping list: Recipes in the drawer, +, the name, then Ingredients in the recipe editor and each
     * ingredient through the add panel; returns the ingredients screen.
     */
    static Activity addRecipe(Activity list, String name, String... ingredients) {
        tapDrawer(list, "Recipes");
        Activity recipes = followNextStarted();
        assertTrue(recipes instanceof ListOfRecipesActivity);
        assertEquals("Recipes", text(recipes, R.id.TitleText1));
        // The add button asks for the name in a dialog. Confirming it opens the editor for the new
        // recipe, whose Open button leads to the ingredients screen.
        click(recipes, R.id.ButtonAddTop);
        typeAndOk(name);
        Activity edit = followNextStarted();
        assertTrue(edit instanceof RecipeEditActivity);
        assertEquals(name, text(edit, R.id.EditName));
        click(edit, R.id.ButtonOpen);
        Activity ingredientsScreen = followNextStarted();
        assertTrue(ingredientsScreen instanceof RecipeIngredientsActivity);
        for (String ingredient : ingredients)
            addByLookup(ingredientsScreen, ingredient);
        return ingredientsScreen;
    }

    /** The quantities of the items with this name on the current list. */
    static List<String> onTheList(String name) {
        // Builds a mutable copy of the quantity column of the matching rows, as strings such as
        // "3". An empty result means the item is not on the list.
        return new ArrayList<>(orm().select(ItemEntity.class).where("list_id = ? AND name = ?", orm().currentListId(), name).get()
                .asListingOf("quantity", false));
    }

    /** From the shopping list: Meals in the drawer, +, the last day of the week shown, then the recipe. */
    static Activity planMeal(Activity list, String recipe) {
        tapDrawer(list, "Meals");
        Activity meals = followNextStarted();
        assertTrue(meals instanceof MealsActivity);
        assertEquals("Meals", text(meals, R.id.TitleText1));
        click(meals, R.id.ButtonAddTop);
        // The popup offers seven days, and index 6 is the last of them. The two positive answers
        // confirm first the day and then the recipe.
        List<String> days = popupItems();
        assertEquals(7, days.size());
        choose(days.get(6));
        answer(AlertDialog.BUTTON_POSITIVE);
        choose(recipe);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> rowNames(meals).contains(recipe));
        return meals;
    }

    @Test
    public void aRecipesIngredientsGoToTheListMultipliedByAPositiveNumber() {
        Activity list = startWithLocalAccount();
        Activity ingredients = addRecipe(list, "Pancakes", "Flour", "Eggs", "Milk");
        assertEquals("Ingredients", text(ingredients, R.id.TitleText1));
        assertEquals("Groceries", text(ingredients, R.id.TitleText2));
        long recipeId = orm().select(RecipeEntity.class).where("name = ?", "Pancakes").get().get(0).getId();
        // Three ingredients give three RecipeItemEntity rows for this recipe.
        assertEquals(3, orm().countOf(RecipeItemEntity.class).where("recipe_id = ?", recipeId).get().intValue());
        assertTrue(rowNames(ingredients).containsAll(Arrays.asList("Flour", "Eggs", "Milk")));

        tapOverflow(ingredients, "Add selection");
        assertEquals(Arrays.asList("Flour", "Eggs", "Milk"), popupItems());
        choose("Flour");
        choose("Eggs");
        answer(AlertDialog.BUTTON_POSITIVE);
        // Each chosen ingredient goes on the list with quantity 1 times 3, so Flour and Eggs land
        // as "3", while Milk, which was not chosen, is not added.
        typeAndOk("3");
        assertEquals(Arrays.asList("3"), onTheList("Flour"));
        assertEquals(Arrays.asList("3"), onTheList("Eggs"));
        assertEquals(Arrays.asList(), onTheList("Milk"));

        // A multiplier of 0 is refused.
        tapOverflow(ingredients, "Add selection");
        choose("Milk");
        answer(AlertDialog.BUTTON_POSITIVE);
        typeAndOk("0");
        // Zero is refused with a toast, and Milk still does not reach the list.
        assertEquals("The value should be greater than 0.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(), onTheList("Milk"));
    }

    @Test
    public void aMealIsPlannedOnADateAndItsServingsChange() {
        Activity list = startWithLocalAccount();
        addRecipe(list, "Pancakes", "Flour").finish();
        Activity meals = planMeal(list, "Pancakes");
        MealEntity meal = orm().select(MealEntity.class).get().get(0);
        assertEquals(1f, meal.getFieldFloat("servings"), 0f);
        // The expected date is the seventh date of DateRange.thisWeek(), formatted as yyyy-MM-dd,
        // matching the day planMeal chose. when_date only has to start with it.
        java.util.Date lastDayOfTheWeek = com.taltalio.lib.DateRange.thisWeek().dates().get(6);
        assertTrue(meal.getField("when_date"), meal.getField("when_date").startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd").format(lastDayOfTheWeek)));
        assertEquals(meal.getRecipeName(), "Pancakes");

        // Edit mode shows - and + on each meal.
        click(meals, R.id.ButtonEditTop);
        // One tap on + raises servings from the stored 1 to 2, which shows in the row's second
        // text line.
        tapInRow(meals, "Pancakes", R.id.ButtonIncrease);
        assertEquals("2 servings", rowText(meals, "Pancakes", android.R.id.text2));
        click(meals, R.id.ButtonEditTop);

        tapRow(meals, "Pancakes");
        Activity edit = followNextStarted();
        assertTrue(edit instanceof MealEditActivity);
        assertEquals("Pancakes", text(edit, R.id.EditName));
        assertEquals("2", text(edit, R.id.EditTextServings));
        click(edit, R.id.ButtonIncrease);
        assertEquals("3", text(edit, R.id.EditTextServings));
        // The editor's + is saved at once: the stored servings read 3 without the editor being
        // closed.
        assertEquals(3f, orm().selectOne(MealEntity.class, meal.getId()).get().getFieldFloat("servings"), 0f);
    }

    @Test
    public void theMealPlanChecksAnIngredientIntoTheList() {
        Activity list = startWithLocalAccount();
        addRecipe(list, "Omelette", "Eggs", "Cheese").finish();
        planMeal(list, "Omelette").finish();
        idle(300);

        tapDrawer(list, "Plan");
        Activity plan = followNextStarted();
        assertTrue(plan instanceof MealPlanActivity);
        assertEquals("Groceries", text(plan, R.id.TitleText2));
        // Plan rows label each ingredient with its quantity and unit, and none of them is on the
        // list before being checked.
        assertTrue(rowNames(plan).toString(), rowNames(plan).containsAll(Arrays.asList("Eggs, 1 ea", "Cheese, 1 ea")));
        assertEquals(Arrays.asList(), onTheList("Eggs"));

        tapInRow(plan, "Eggs, 1 ea", R.id.ImageButtonCheckbox);
        // Checking Eggs adds it with quantity 1, while Cheese stays off the list.
        assertTrue(waitUntil(() -> onTheList("Eggs").equals(Arrays.asList("1"))));
        assertEquals(Arrays.asList(), onTheList("Cheese"));
    }
}
