/*
 * Stores one planned meal (a recipe on a date, with servings, comments and a checked flag) and
 * holds the service that lists, creates, copies, moves and deletes meals. A meal caches its recipe
 * and its recipe's upcoming meals, and it formats several computed display fields from them.
 * MealService runs each change inside an ORM transaction and hands back a Promise. For the meal
 * listing it builds one SQL query that mixes meal rows with one header row for each day of the
 * range. Drag-drop in that list uses those header rows to move meals between days.
 */
package com.fentavik.grocery.entities;

import android.text.TextUtils;

import com.taltalio.lib.DateRange;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyEntity;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.entities.distribution.RecipeItemEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.renvatro.main.DragDrop;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.EntityValues;
import com.renvatro.main.SweetField;
import com.renvatro.main.RenvaTro;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Meal rows take part in cloud sync and use the meal field constants from ModelFields.
 */
public class MealEntity extends MightyEntity implements ModelFields.MealModelFields, Entity.SyncWithCloud {
    /**
     * Sets the display formatting for the two date columns and for servings as a float.
     */
    public MealEntity(RenvaTro orm) {
        super(orm);
        setFieldFormatting("when_date", "date");
        setFieldFormatting("group_date", "date");
        setFieldFormatting("servings", "float");
    }

    @Override
    public String getTableName() {
        return "meals";
    }

    @Override
    public Map<String, String> references() {
        Map<String, String> result = new HashMap<String, String>();
        result.put("recipe_id", "recipes");
        return result;
    }

    public SweetField whenDate() { return field("when_date"); }

    public SweetField recipeId() { return field("recipe_id"); }

    public SweetField servings() { return field("servings"); }

    /**
     * Changes servings by delta but never below zero, so servings 1 with delta -3 gives max(0, -2)
     * = 0; an unset value counts as 0.
     */
    public void increaseServings(int delta) {
        servings().set(Math.max(0, servings().getFloat(0) + delta));
    }

    public SweetField isChecked() { return field("is_checked"); }

    /**
     * These fields are copied when a meal is duplicated; _id, order_idx and is_checked are left
     * out, so copies get fresh values for them.
     */
    public String[] getCopyFields() {
        return new String[] { "name", "recipe_id", "comments", "when_date", "servings" };
    }

    /**
     * Returns the dates of every stored meal with this meal's recipe_id, past or future and
     * including this meal; copyMeal uses the list to skip dates that already hold the recipe.
     */
    public List<Date> getMealDates() {
        List<Date> result = new ArrayList<Date>();
        EntityList<MealEntity> meals = orm().select(MealEntity.class)
            .where("recipe_id = ?", new String[] { getField("recipe_id") }).get();
        for(MealEntity e : meals) {
            result.add(e.whenDate().getDate());
        }
        return result;
    }

    @Override
    public String format(String fieldName, String value) {
        // The stored name is ignored; the displayed name always comes from the recipe, or is empty
        // when there is no recipe.
        if ("name".equals(fieldName)) { return getRecipeName(); }
        else if ("calc_recipe_listtype".equalsIgnoreCase(fieldName)) {
            return Rx.string(recipe() != null && recipe().isAdhocRecipe() ? R.string.title_adhoc_recipe : R.string.title_recipe);
        }
        else if ("calc_is_checked_resid".equalsIgnoreCase(fieldName)) {
            return UIHelperMG.getCheckResourceString(isChecked().getBool());
        }
        else if ("calc_servings".equals(fieldName)) {
            // Servings of 1 or less return null so no label is shown; 2.5 is formatted by the
            // default locale NumberFormat and inserted into the servings title.
            float servings = getFieldFloat("servings");
            if (servings <= 1) return null;
            else {
                NumberFormat f = NumberFormat.getInstance();
                String str = f.format(servings);
                return String.format(Rx.string(R.string.title_format_servings), str);
            }
        }
        else if ("calc_when_date".equals(fieldName)) {
            String result = formatField("when_date");
            // Count the other upcoming meals of the same recipe
            int found = similarMeals().findAll("_id", new String[] { String.valueOf(getId()) }).size();
            int count = similarMeals().size() - found;
            if (count >= 1) {
                result += ", +" + count;
            }
            return result;
        }
        else if ("comments".equals(fieldName)) {
            // Empty comments are shown as a dash in the detail view, while the list variant below
            // returns null so that nothing is shown.
            return TextUtils.isEmpty(value) ? "-" : value;
        }
        else if ("calc_comments_in_list".equals(fieldName)) {
            String s = field("comments").get();
            return TextUtils.isEmpty(s) ? null : s;
        }
        else { return super.format(fieldName, value); }
    }

    @Override
    public void loadCache() {
        // Loads the recipe in advance so that later formatting does not query the database for it.
        super.loadCache();
        recipe();
    }

    @Override
    public void clearCache() {
        // Both lazy caches are dropped here; similarMeals is otherwise never reloaded.
        super.clearCache();
        _recipe = null;
        _similarMeals = null;
    }

    /**
     * Cached recipe, filled by recipe() or setRecipesCollection.
     */
    RecipeEntity _recipe;

    public RecipeEntity recipe() {
        // Queries again whenever recipe_id no longer matches the cached recipe, so changing
        // recipe_id is picked up without clearing the cache; the result can be null if no such
        // recipe exists.
        if (_recipe == null || _recipe.getId() != recipeId().getLong()) {
            _recipe = orm().selectOne(RecipeEntity.class, recipeId().getLong()).get();
        }
        return _recipe;
    }

    /**
     * Lets a caller that has already loaded many recipes fill this cache without one query per
     * meal; if the id is not in the list, the cache is left as it was.
     */
    public void setRecipesCollection(EntityList<RecipeEntity> recipes) {
        RecipeEntity o = recipes.find("_id", recipeId().get());
        if (o != null) {
            _recipe = o;
        }
    }

    public String getRecipeName() {
        return recipe() == null ? "" : recipe().getName();
    }

    public boolean isAdhocRecipe() {
        return recipe() == null ? false : recipe().isAdhocRecipe();
    }

    private EntityList<MealEntity> _similarMeals;

    /**
     * Loaded once from selectRecipeMeals and kept until clearCache, even if recipe_id changes
     * later; a null recipe_id is read as 0.
     */
    public EntityList<MealEntity> similarMeals() {
        if (_similarMeals == null) {
            _similarMeals = orm().mealService().selectRecipeMeals(recipeId().getLong(0)).get();
        }
        return _similarMeals;
    }

    @Override
    public void onBeforeInsert() {
        // Fills the insert defaults: a dash as name, one serving, and today's date formatted for
        // the database.
        super.onBeforeInsert();
        ensureFieldValue("name", "-");
        ensureFieldValue("servings", 1L);
        Date date = FormatHelper.dateFromDateTime(new Date());
        ensureFieldValue("when_date", FormatHelper.formatDbDate(date));
    }

    /**
     * Returns the recipe's ingredient rows by matching recipe_id against this meal's recipe.
     */
    public EntityList<RecipeItemEntity> selectIngredients() {
        return (EntityList<RecipeItemEntity>)orm().select(RecipeItemEntity.class)
            .where("recipe_id = ?", new String[] { recipeId().get() }).get();
    }

    public static class MealService extends MightyORMService implements Entity.DragDropService {

        public MealService(RenvaTro orm) { super(orm); }

        /**
         * Builds the listing for meals in the range [from, to) of the current account, with day
         * header rows, ordered by day, then header before meals, then order_idx.
         */
        public Promise<EntityList<Entity>> selectAllForListing(DateRange range) {
            boolean recipesOK = true;
            String showMeals = recipesOK ?
                "1" : "0";

            // One extra row per day of the range, used as day group headers
            List<String> daysSelects =  new ArrayList<String>();
            if (recipesOK) {
                // Adds one UNION SELECT per day after the first, up to the day before range.to;
                // for a 7-day range, i runs 1..6 and stops at 7, so with SELECT 0 the day index
                // rows are 0..6.
                for (int i = 1; ; i++) {
                    Date candidate = FormatHelper.dateAddDaysOnlyDate(range.from(), i);
                    if (!candidate.before(range.to())) { break; }

                    String s =  String.format(Locale.US, " UNION SELECT %d ", i);
                    daysSelects.add(s);
                }
            }

            // The first half selects meals tagged row_type 1, and the second half makes one header
            // row per day index, with group_date set to from at the start of day plus that many
            // days and row_type 0. The LEFT JOIN on M._id < 0 gives header rows the meal column
            // layout that UNION needs, with those columns null unless some meal has a negative id.
            // entity_class labels each row 'MealEntity' or 'MealDateEntity', the two types that
            // dragDrop tells apart.
            String sql = String.format(""
                    + "SELECT M.*, "
                    + "\tM.when_date AS group_date, 1 AS row_type, "
                    + "\t'MealEntity' AS entity_class FROM meals M WHERE ? = '1' " +
                    " AND (M.when_date >= ? AND M.when_date < ?)  " +
                    " AND M.account_id = ? "
                    + "UNION SELECT M.*, "
                    + "\tdatetime(?, 'start of day', I.id || ' days') AS group_date, 0,"
                    + "\t'MealDateEntity' FROM (SELECT 0 AS id %s) I "
                    + "LEFT JOIN    meals M ON M._id < 0 WHERE ? = '1' ORDER BY group_date, row_type, order_idx ",
                    TextUtils.join(" ", daysSelects)
            );

            // The parameters follow the order of the ? marks: the show flag, range from and to,
            // account id, range from again for the header dates, and the show flag again.
            Object[] selectionArgs = new Object[] {
                    showMeals,
                    FormatHelper.formatDbDate(range.from()), FormatHelper.formatDbDate(range.to()), orm().accountId(),
                    FormatHelper.formatDbDate(range.from()), showMeals
            };

            MightyLog.i("Meals filter: " + range);

            return orm().rawQuery(Entity.class, sql).where(selectionArgs).collectCache(true).promise();
        }

        /**
         * Wraps the work in a named transaction so that the recipe and its meals are created
         * together.
         */
        public Promise<EntityList<MealEntity>> createAdHocRecipe(final List<Date> selectedDates, final String name) {
            return orm().inTransaction(new RenvaTro.TransactionRunnable<EntityList<MealEntity>>("Create AdHoc Recipe") {
                public void run() {
                    promise().set(internalCreateAdHocRecipe(selectedDates, name));
                }
            });
        }

        private EntityList<MealEntity> internalCreateAdHocRecipe(List<Date> selectedDates, final String name) {
            // Creates a recipe with the given name and list type "adhocrecipe", then plans one
            // meal of it on each selected date.
            final RecipeEntity e = orm().newEntity(RecipeEntity.class, new RenvaTro.EntityCreator<RecipeEntity>() {
                public void populate(RecipeEntity recipe) {
                    recipe.setName(name);
                    recipe.listtype().set("adhocrecipe");
                }
            }).get();

            List<Long> recipeIds = new ArrayList<Long>(); recipeIds.add(e.getId());

            return createMealRecords(selectedDates, recipeIds).get();
        }

        public Promise<EntityList<MealEntity>> createMealRecords(final List<Date> selectedDates,
                                                                 final List<Long> recipeIds) {
            // Creates one meal for each pair of recipe and date, recipe first, so 2 recipes and 3
            // dates give 6 meals; ids that match no recipe are skipped. Each meal gets the default
            // servings from settings, not the insert default of 1.
            return orm().inTransaction(new RenvaTro.TransactionRunnable<EntityList<MealEntity>>("Create meals") {
                public void run() {
                    EntityList<MealEntity> result = new EntityList<MealEntity>();
                    String recipeIdsEnum = TextUtils.join(",", recipeIds);
                    EntityList<RecipeEntity> recipes = orm().select(RecipeEntity.class)
                            .where(String.format("_id IN (%s)", recipeIdsEnum)).get();
                    final float defaultServings = SettingsWrapper.getDefaultServings();
                    for (final RecipeEntity recipe : recipes) {
                        for (final Date date : selectedDates) {
                            MealEntity meal = orm().newEntity(MealEntity.class, new RenvaTro.EntityCreator<MealEntity>() {
                                public void populate(MealEntity meal) {
                                    meal.setName("-");
                                    meal.setField("recipe_id", recipe.id());
                                    meal.setField("when_date", FormatHelper.dateFromDateTime(date));
                                    meal.servings().set(defaultServings);
                                }
                            }).get();
                            result.add(meal);
                        }
                    }
                    promise().set(result);
                }
            });
        }

        /**
         * Duplicates every meal of the src range into dst, moved by the same number of days,
         * inside one transaction.
         */
        public Promise<EntityList<MealEntity>> copyWeekOfMeals(final DateRange from, final DateRange to) {
            return orm().inTransaction(new RenvaTro.TransactionRunnable<EntityList<MealEntity>>("Copy week of meals") {
                public void run() {
                    EntityList<MealEntity> result = internalCopyWeekOfMeals(from, to);
                    promise().set(result);
                }
            });
        }

        private EntityList<MealEntity> internalCopyWeekOfMeals(final DateRange src, final DateRange dst) {
            // Converts the millisecond gap to whole days using 86,400,000 ms per day; rounding
            // absorbs an hour lost or gained to daylight saving, so 7 days minus 1 hour is 6.96,
            // which rounds to 7.
            float d = dst.from().getTime() - src.from().getTime();
            final int deltaDays = Math.round(d / 8.64E07F);

            EntityList<MealEntity> result = new EntityList<MealEntity>();
            // Copying a range onto itself would only duplicate meals in place, so equal ranges
            // return an empty list.
            if (!src.equals(dst)) {
                String condition = "when_date >= ? AND when_date < ?";
                String[] args = new String[] { FormatHelper.formatDbDate(src.from()), FormatHelper.formatDbDate(src.to()) };
                String orderBy = "when_date, order_idx";
                EntityList<MealEntity> srcMeals = orm().select(MealEntity.class).where(condition, args).orderBy(orderBy).get();
                for(final MealEntity meal : srcMeals) {
                    MealEntity newMeal = orm().newEntity(MealEntity.class, new RenvaTro.EntityCreator<MealEntity>() {
                        public void populate(MealEntity newEntity) {
                            newEntity.copyFields(meal, meal.getCopyFields());
                            Date when = meal.whenDate().getDate();
                            when = FormatHelper.dateAddDays(when, deltaDays);
                            newEntity.whenDate().set(when);
                        }
                    }).get();
                    result.add(newMeal);
                }
            }
            return result;
        }

        /**
         * Creates copies of the meal on each target date that does not already hold this recipe,
         * then, in the same transaction, deletes every meal of this recipe on each date in
         * removeFromDates.
         */
        public Promise<EntityList<MealEntity>> copyMeal(final MealEntity meal, final Collection<Date> toDates, final Collection<Date> removeFromDates) {
            return orm().inTransaction(new RenvaTro.TransactionRunnable<EntityList<MealEntity>>("Copy meal") {
                public void run() {
                    List<Date> thisMealDates = meal.getMealDates();
                    EntityList<MealEntity> result = new EntityList<MealEntity>();
                    for(final Date toDate : toDates) {
                        if (thisMealDates.contains(toDate)) { continue; }
                        MealEntity newMeal = orm().newEntity(MealEntity.class, new RenvaTro.EntityCreator<MealEntity>() {
                            public void populate(MealEntity newEntity) {
                                newEntity.copyFields(meal, meal.getCopyFields());
                                newEntity.whenDate().set(toDate);
                            }
                        }).get();
                        result.add(newMeal);
                    }
                    String recipeId = meal.recipeId().get();
                    for(Date deleteDate : removeFromDates) {
                        orm().delete(MealEntity.class, "recipe_id = ? AND when_date = ?",
                                new String[] { recipeId, FormatHelper.formatDbDate(deleteDate) });
                    }
                    promise().set(result);
                }
            });
        }

        /**
         * Deletes meals with when_date in the half-open range [from, to).
         */
        public Promise<EntityList<MealEntity>> deleteAll(DateRange range) {
            return orm().delete(MealEntity.class,
                    "when_date >= ? AND when_date < ?",
                    new String[] { FormatHelper.formatDbDate(range.from()), FormatHelper.formatDbDate(range.to()) }
            );
        }

        /**
         * The list is reordered at once for the caller, but the database work uses a copy taken
         * before the move, because the drag positions refer to the old order.
         */
        public Promise<Boolean> dragDrop(EntityList<? extends Entity> listReturn, final int from, final int to) {
            final EntityList<? extends Entity> list = listReturn.copy();
            listReturn.dragDrop(from, to);
            return orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Drag-drop meal") {
                public void run() {
                    DragDrop<Long> dd = new DragDrop<Long>();
                    for(Entity o : list) {
                        // Each day header becomes a group whose values set when_date to that day,
                        // and each meal becomes a record with its current order_idx.
                        if (o instanceof MealDateEntity) {
                            String groupId = ((MealDateEntity)o).field("group_date").get();
                            EntityValues values = new EntityValues();
                            values.put("when_date", groupId);
                            dd.addGroup(groupId, values);
                        } else if (o instanceof MealEntity) {
                            MealEntity meal = (MealEntity)o;
                            dd.addRecord(meal.getId(), meal.orderIdx().getLong(0));
                        }
                    }
                    dd.dragDrop(from, to);

                    // Writes the recomputed order_idx values for the meals.
                    orm().updateField(MealEntity.class, "order_idx", dd.resultOrderIdxValuesString());

                    // When the drag yields update values, they are applied to the single meal
                    // whose id is dd.id; they come from the group values registered above.
                    if (dd.resultUpdateValues() != null) {
                        orm().update(MealEntity.class, dd.resultUpdateValues(), "_id = ?", new String[] { String.valueOf(dd.id) });
                    }
                }
            });
        }

        /**
         * Returns the meals of the recipe dated today or later in the current account;
         * similarMeals relies on this.
         */
        public Promise<EntityList<MealEntity>> selectRecipeMeals(long recipeId) {
            Date today = FormatHelper.dateFromDateTime(new Date());
            String sql =
                    "SELECT * FROM meals WHERE recipe_id = ?  "
                    + " AND when_date >= ?   AND account_id = ? ";

            Object[] params = new Object[] { recipeId, FormatHelper.formatDbDate(today), orm().accountId() };
            return orm().rawQuery(MealEntity.class, sql).where(params).promise();
        }
    }
}
