/*
 * Models the ingredient rows of a recipe, stored in recipe_items, where recipe_id points to a
 * RecipeModel parent. It narrows the inherited item features (no price compare, linking or
 * coupons), turns off the checkbox click in list rows, and lets the edit screen pick the owning
 * recipe through the lookup widget. Shared text gets the recipe's details and directions placed
 * ahead of the inherited item text. The main extra work is moving ingredients into the current
 * shopping list. A multiplier scales the quantity, then the matching item, found by fullname and
 * units, is raised, lowered, deleted or created.
 */
package com.fentavik.grocery.models;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.UIHelper;

public class RecipeItemModel extends AbsSelectableItemModel {
    final static String TABLE_NAME = "recipe_items";
    public static final String RECIPE_ID = "recipe_id";
    /**
     * Sentinel multiplier: when addIngredientsToCurrentShoppingList receives exactly this value,
     * it deletes the matching shopping item instead of changing its quantity.
     */
    public static float MAGIC_MULTIPLY_DELETE_ITEM = -10000;
    
    @Override
    public String getDefaultOrderBy() {
        return "order_idx";
    }
    
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
    
    @Override
    protected String[] getRequiredUndoFields() {
        // Undo needs the row id, the owning recipe, the full name and the link flag to restore a
        // recipe item.
        return new String[]{ "_id", RECIPE_ID, "fullname", "is_linked" };
    }

    @Override
    public String getParentFieldName() {
        return RECIPE_ID;
    }
    
    @Override
    public AbsListingModel getParentModel() {
        return new RecipeModel();
    }
    
    @Override
    public ItemModelFeatures features() {
        ItemModelFeatures result = super.features();
        result.isPriceCompare = false;
        result.isLinkingSupported = false;
        result.isShowLinkButton = false;
        result.isCouponUI = false;
        result.isForceNoSeparator = true;
        result.isDoneItemStrikeout = false;
        result.canChangeShoppingList = true;
        return result;
    }

    @Override
    protected String getCheckResource(boolean isChecked) {
        // Checked rows use the shared check image; unchecked rows use the empty-checkbox drawable,
        // with its resource id returned as a string.
        return isChecked ? UIHelperMG.getCheckResourceString(true) : String.valueOf(R.drawable.check_empty);
    }

    @Override
    protected void onPopulateModelSpecificFields(DataSet model, boolean isDuringRecognition) {
        // Recipe items are always stored as unlinked, whether or not the row comes from
        // recognition.
        model.setField("is_linked", 0L);        
    }

    @Override
    protected DataSet openListForShare(long listId) {
        return openList(listId);
    }
    
    @Override
    public String getSuperTitle() {
        return getContext().getString(R.string.title_recipe);
    }
    
    /**
     * Each block is prepended to the result, so directions go on first and details in front of
     * them, giving details, directions, then the inherited item text. Blocks are separated by a
     * blank line. If the recipe id does not open a valid record, the inherited text is returned
     * unchanged.
     */
    public String getShareText(long listId) {
        String CR = System.getProperty("line.separator");
        String result = super.getShareText(listId);
        RecipeModel recipe = new RecipeModel();
        recipe.open(listId);
        String directions = recipe.getField(RecipeModel.COMMENTS);
        if (recipe.isValidRecord() && !TextUtils.isEmpty(directions)) {
            result = getString(R.string.field_directions) + ":" + CR + directions + CR + CR + result;
        }
        String details = recipe.getField("details");
        if (recipe.isValidRecord() && !TextUtils.isEmpty(details)) {
            result = getString(R.string.field_details) + ":" + CR + details + CR + CR + result;
        }
        recipe.close();
        return result;
    }
    
    /**
     * A recipe item involves only its own list, so the enumeration is the single given id.
     */
    protected String getInvolvedListsEnum(long id) {
        return String.valueOf(id);
    }
    
    @Override
    public void doUpdateOnClick() {
        // Only real item rows toggle. The flipped is_checked value is written first, then
        // saveChecked is called with isChecked() evaluated after that write.
        if (isItemRow()) {
            setField("is_checked", isChecked() ? 0 : 1);
            saveChecked(getId(), isChecked(), null);
        }
    }
    
    @Override
    public String onFormatValue(DataSet dataBind, String fieldName, String rawValue) {
        // Both parent keys show the parent recipe's display name instead of a raw id.
        if ("list_id".equals(fieldName)) return getParentNameUI();
        if (RECIPE_ID.equals(fieldName)) return getParentNameUI();
        return super.onFormatValue(dataBind, fieldName, rawValue);
    }
    
    @Override
    public void onPopulateBindings(DataSetBinding result) {
        super.onPopulateBindings(result);
        // Binding recipe_id to the lookup widget is what lets the edit screen move an ingredient
        // to another recipe.
        result.addBinding(RECIPE_ID, R.id.LookupList);
    }
    
    @Override
    public void bindEditActivity(DataSetBinding binding, Activity activity) {
        super.bindEditActivity(binding, activity);
        // Favorites and searchable sections do not apply to recipe ingredients, and the lookup
        // label reads as a recipe.
        UIHelperMG.showView(activity, R.id.FavoritesWrapper, false);
        UIHelperMG.showView(activity, R.id.SearchableWrapper, false);
        UIHelper.setText(activity, R.id.LookupListFieldName, R.string.field_recipe);
    }
    
    @Override
    public void bindView(DataSetBinding binding, View view, boolean isSelected) {
        super.bindView(binding, view, isSelected);
        
        // no toggle checked
        UIHelperMG.setClickable(view, R.id.ImageButtonCheckbox, false);
    }
    
    /**
     * Returns whatever id the one-argument copy gives back for this row.
     */
    public long addToCurrentShoppingList() {
        return copyItemToCurrentList(getId());
    }
    
    @Override
    public long copyItemToCurrentList(long srcItemId, boolean allowDuplicates) {
        // Logs the add action before the base class does the copy.
        Analytics.trackAction("UI Action", "Add item", "Recipe");
        return super.copyItemToCurrentList(srcItemId, allowDuplicates);
    }
    
    public void addIngredientsToCurrentShoppingList(float multiply) {
        // The base class runs first, then the matching row in the current list is adjusted.
        super.addIngredientsToCurrentShoppingList(multiply);
        
        long currentListId = ListModel.getCurrentListId(); 
        String fullname = getField("fullname");
        String units = getField("units");
        
        ItemModel targetItem = new ItemModel();
        // The match needs all three to be equal, so the same name with different units counts as a
        // different item.
        targetItem.open("list_id = ? AND fullname = ? AND units = ?", new String[] { String.valueOf(currentListId), fullname, units });
        
        // Example: quantity 1.5 with multiply 2 gives 3; with multiply -1 it gives -1.5, which
        // lowers an existing item.
        float increaseQty = FormatHelper.round(getFieldFloat("quantity") * multiply, 0.001f);
                
        // update quantity in the current list and delete if too low
        if (MAGIC_MULTIPLY_DELETE_ITEM == multiply) {
            // The sentinel deletes a matching item whatever its quantity, and does nothing when
            // there is no match.
            if (targetItem.moveToFirst()) targetItem.deleteSelf();
        } else if (targetItem.moveToFirst()) {
            // An existing item gets the scaled amount added. At zero or below it is removed:
            // existing 2 plus -2 gives 0, so the item is deleted.
            float newQty = targetItem.increaseQuantity(increaseQty);
            if (newQty <= 0) targetItem.deleteSelf(); 
        } else if (multiply > 0) {
            // With no match, only a positive multiplier creates an item; zero or negative ones do
            // nothing. The copy allows duplicates, then the new row gets this row's units and the
            // scaled quantity.
            long newItemId = copyItemToCurrentList(getId(), true);
            targetItem.open(newItemId);
            targetItem.setField("units", getField("units"));
            targetItem.setField("quantity", increaseQty);
        }
        
        // The target is closed on every branch, including when nothing matched.
        targetItem.close();
    }
}
