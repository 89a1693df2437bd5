/*
 * Models recipes as listing records in the recipes table: inserts ask for listtype recipe, and
 * openAll opens the recipe list type. The edit screen shows the details section, labels the
 * comments field as directions and shows an ingredients button. A calculated details field shows
 * "-" when empty. queryAnyRecipe returns a recipe id, falling back to the largest id when the
 * requested one is absent.
 */
package com.fentavik.grocery.models;

import android.app.Activity;
import android.content.ContentValues;
import android.text.TextUtils;
import android.view.View;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.UIHelperMG;

public class RecipeModel extends AbsListingModel {
    public static final String TABLE_NAME = "recipes";
    public static final String COMMENTS = "comments";
    public static final String LISTTYPE = "listtype";
    // calculated
    public static final String CALC_DETAILS = "calc_details";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public int getChildrenCount(long listId) {
        // Recipes always report zero children, whatever the list id.
        return 0;
    }

    @Override
    protected String nonSystemFilter() {
        // The filter matches every row, so no recipe is set apart as a system record.
        return "1=1";
    }

    @Override
    public DataSet openAll() {
        DataSet result = openAll("recipe");
        return result;
    }

    @Override
    protected void onBeforeInsert(ContentValues values) {
        super.onBeforeInsert(values);
        // Before insert, ensureFieldValue is asked to give listtype the value recipe.
        ensureFieldValue(values, LISTTYPE, "recipe");
    }

    @Override
    protected boolean onFieldChanged(DataSet model,
            String fieldName, String oldValue, String newValue) {
        // Name-change handling runs before the base handler, and the base handler's result is
        // returned.
        takeCareOfNameChanges(model, fieldName, oldValue, newValue);
        return super.onFieldChanged(model, fieldName, oldValue, newValue);
    }

    @Override
    public String onFormatValue(DataSet dataBind, String fieldName,
            String rawValue) {
        if (CALC_DETAILS.equals(fieldName)) {
            // Reads details from the current record; null and empty both show as "-".
            String value = getField("details");
            return TextUtils.isEmpty(value) ? "-" : value;
        }
        // calc_comments_in_list is not formatted for recipes and yields null.
        if ("calc_comments_in_list".equals(fieldName)) return null;
        return super.onFormatValue(dataBind, fieldName, rawValue);
    }

    @Override
    public void onPopulateBindings(DataSetBinding result) {
        super.onPopulateBindings(result);
        result.addBinding("name", R.id.EditName);
        result.addBinding(CALC_DETAILS, R.id.EditDetails);
    }

    @Override
    public void bindView(DataSetBinding binding, View view, boolean isSelected) {
        super.bindView(binding, view, isSelected);
    }

    @Override
    public void bindEditActivity(DataSetBinding binding, Activity activity) {
        super.bindEditActivity(binding, activity);

        UIHelperMG.showView(activity, R.id.DetailsWrapper, true);

        UIHelperMG.bindView(R.string.field_directions, activity, R.id.CommentsTitle);
        UIHelperMG.bindView(getString(R.string.title_ingredients), activity, R.id.ButtonOpenText);
        UIHelperMG.showView(activity, R.id.ButtonOpenText, true);
    }

    /**
     * Each UNION row is distinct through its order_idx, so a requested id that is also the largest
     * still yields two rows. Ordering puts the requested id (order_idx 1) before the largest id
     * (order_idx 2). Example: with recipes 3, 7 and 12, asking for 7 lists 7 then 12; asking for 9
     * lists only 12. The 0 is the default handed to queryLong.
     */
    public static long queryAnyRecipe(long recipeId) {
        String sql = 
                " SELECT _id, 1 AS order_idx FROM recipes WHERE _id = ?  " +
                " UNION " +
                " SELECT MAX(_id), 2 FROM recipes " +
                " ORDER BY order_idx ";
        return DatabaseHelper.queryLong(sql, new String[] { String.valueOf(recipeId) }, 0);
    }
}
