/*
 * Edits a single meal entity: its recipe, date, servings and comments. It also copies the meal to
 * other dates and opens its recipe or ingredients. Most field edits go through inherited helpers
 * such as onLookupField, onEditField and onEditDateField. Copying and date selection hand both the
 * chosen dates and the cleared dates to the meal service. The date picker offers whole weeks
 * around the meal and today.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.view.View;

import com.taltalio.lib.DateRange;
import com.taltalio.lib.MightyDatePickerDialog;
import com.taltalio.lib.MightyMultipleChoiceMenu;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.entities.MealEntity;
import com.fentavik.grocery.entities.RecipeEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.renvatro.main.EntityList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MealEditActivity
        extends AbsEditActivity<MealEntity>
        implements ModelFields.MealModelFields {

    @Override
    protected ContentController.ContentViewLayoutProvider onCreateLayoutProvider() {
        return new ContentController.ContentViewLayoutProvider() {
            public int getFragmentLayoutResId() {
                return R.layout.edit_meal_fragment;
            }
            public int getActionbarLayoutResId() {
                return R.layout.edit_meal_actionbar;
            }
        };
    }

    public void onNameClick(View view) {
        // Ad hoc recipes can't be swapped by lookup. Otherwise the user picks among permanent
        // recipes, shown by "name", and the result is written to recipe_id.
        if (!entity().isAdhocRecipe()) {
            onLookupField("recipe_id", R.string.title_select_recipe,
                    (EntityList) orm().recipeService().selectPermanentRecipes().get(), "name");
        }
    }

    public void onMakePermanentClick(View view) {
        // The recipe id falls back to 0 when the meal has none.
        confirmSaveAdhocRecipe(activity(), orm(), entity().recipeId().getLong(0L), entity().getId());
    }

    public static void confirmSaveAdhocRecipe(Activity activity, MightyORM orm, long recipeId, long mealId) {
        RecipeEntity.RecipeService service = orm.recipeService();
        // Only recipeId is used; the service turns that recipe into a permanent one.
        service.convertRecipeToPermanent(recipeId);
    }

    public void onCommentsClick(View view) {
        onEditField("comments", R.string.field_comments);
    }

    public void onEditDateClick(View view) {
        MightyMenu menu = 
            new MightyMenu(activity(), R.string.field_date);
        menu.addItem(R.string.title_move_to, new Runnable() {
            public void run() { onChangeDateClick(); } });
        // The copy-to-one-date entry appears only when the debug setting is on.
        if (SettingsWrapper.isDebug()) {
            menu.addItem(R.string.title_copy_to, new Runnable() {
                public void run() { onCopyMealToDate(); } });
        }
        menu.addItem(R.string.title_select_date, new Runnable() {
                public void run() { onSelectMealDates(); } });
        menu.show();
    }

    protected void onSelectMealDates() {
        DateRange range = getRangeForMeal();
        MightyMultipleChoiceMenu<Date> menu
            = new MightyMultipleChoiceMenu<Date>(activity(), R.string.title_select_date);
        // Dates already holding this meal start checked. List.contains uses Date.equals, so a date
        // matches only if its time is equal to the millisecond.
        List<Date> thisMealDates = entity().getMealDates();
        for (Date date: range.dates()) {
            menu.addItem(FormatHelper.formatDateWithWeekDay(date),
                date, thisMealDates.contains(date), null);
        }
        menu.addPositiveButton(R.string.title_ok, new MightyMultipleChoiceMenu.MultipleSelectRunnable<Date>() {
            public void run(List<Date> selectedDates, List<Date> unselected) {
                MightyLog.i("Selected dates for meal: [" + selectedDates + "], unselected: [" + unselected + "]");
                MealEntity.MealService service = orm().mealService();
                // copyMeal receives both the checked and the unchecked dates, so one call can add
                // and clear meal dates.
                service.copyMeal(entity(), selectedDates, unselected);
            }
        });
        menu.addCancel();
        menu.show();
    }

    protected DateRange getRangeForMeal() {
        // The range starts at the earlier of the meal's week start and this week's start. It ends
        // at the later of the week start seven days after the meal and the week start 21 days from
        // today. Example: a meal later in the current week gives from = this week's start and to =
        // the start of the week three weeks ahead.
        Date thisMealDate = entity().getFieldDate("when_date");
        Date from = FormatHelper.minDate(DateRange.getStartOfWeek(thisMealDate), DateRange.getStartOfWeek(new Date()));
        Date mealNextWeek = FormatHelper.dateAddDays(thisMealDate, 7);
        Date twoWeeks = FormatHelper.dateAddDaysOnlyDate(new Date(), 21);
        Date to = FormatHelper.maxDate(DateRange.getStartOfWeek(mealNextWeek), DateRange.getStartOfWeek(twoWeeks));
        return new DateRange(from, to);
    }

    protected void onCopyMealToDate() {
        Date date = entity().whenDate().getDate();
        // A meal with no date opens the picker on the current date.
        if (date == null) {
            date = new Date();
        }
        MightyDatePickerDialog dlg = 
            new MightyDatePickerDialog(activity(), date) {
                public void onDateChanged(Date newDate) {
                    super.onDateChanged(newDate);
                    MightyLog.i("Copy meal [" + entity().getNameForUI() + "] to: " + newDate);
                    List<Date> dates = new ArrayList<Date>();
                    dates.add(newDate);
                    MealEntity.MealService service = orm().mealService();
                    // Copies to just the picked date, with an empty unselected list so no existing
                    // dates are cleared.
                    service.copyMeal(entity(), dates, new ArrayList<Date>());
                }
        };
        dlg.show();
    }

    protected void onChangeDateClick() {
        onEditDateField("when_date", R.string.field_date, 0);
    }

    public void onEditServingsClick(View view) {
        MightyMenu menu = new MightyMenu(this, R.string.field_servings);
        menu.addItem(R.string.command_edit, new Runnable() {
            public void run() { onEditField("servings", R.string.field_servings); } });
        menu.addItem(R.string.title_set_as_default,
            new Runnable() {
                public void run() {
                    // Stores the meal's servings as the default, or 0 when servings is unset.
                    SettingsWrapper.setDefaultServings(entity().servings().getLong(0L));
                } });
        menu.addCancel();
        menu.show();
    }

    public void onIncreaseClick(View view) {
        // Each tap changes servings by one inside uiUpdate, labeled for the change; decrease
        // passes -1.
        entity().uiUpdate("Increase meal servings", new Runnable() {
            public void run() {
                entity().increaseServings(1); } });
    }

    public void onDecreaseClick(View view) {
        entity().uiUpdate("Decrease meal servings", new Runnable() {
            public void run() {
                entity().increaseServings(-1); } });
    }

    public void onOpenRecipeClick(View view) {
        // A missing recipe id becomes 0 before the recipe screen is opened.
        long recipeId = entity().recipeId().getLong(0L);
        TaltaLioApp
            .transitionFrom(activity())
            .toEntity(RecipeEntity.class, recipeId);
    }

    public void onOpenIngredientsClick(View view) {
        long recipeId = entity().recipeId().getLong(0L);
        TaltaLioApp
            .transitionFrom(activity())
            .toIngredients().recipeId(recipeId);
    }
}
