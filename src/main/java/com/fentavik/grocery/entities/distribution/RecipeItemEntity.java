/*
 * Defines a recipe ingredient row, stored in recipe_items under a recipe, and a service that moves
 * an ingredient into the current shopping list. The entity adjusts the shared item features for
 * ingredients, shows its parent references as the recipe name and adds pantry stock text to its
 * list comments. RecipeIngredientsService runs each move inside orm().inTransaction. It finds
 * shopping-list items with the same fullname and units, scales the ingredient quantity by a
 * multiplier, and then deletes those items, changes their quantities or copies the ingredient in
 * as a new item.
 */
package com.fentavik.grocery.entities.distribution;

import android.text.TextUtils;

import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.ItemEntity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.entities.RecipeEntity;
import com.fentavik.grocery.models.ItemModelFeatures;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecipeItemEntity extends AbsDistributableItemEntity implements ModelFields.TaltaLioTableNames, ModelFields.RecipeItemModelFields, Entity.SyncWithCloud {

    // Нехитрый ход. Множитель -1 означает вычитание количества ингредиента из списка покупок
    // Значит, если мы множим на -10000, то это удаление всех таких позиций из списка покупок
    public static float MAGIC_MULTIPLY_DELETE_ITEM = -10000;

    public RecipeItemEntity(RenvaTro orm) {
        super(orm);
    }

    @Override
    public String getTableName() {
        return "recipe_items";
    }

    @Override
    public Class<? extends ListEntity> getParentClass() {
        return RecipeEntity.class;
    }

    @Override
    public String getParentFieldName() {
        return "recipe_id";
    }

    @Override
    public Map<String, String> references() {
        Map<String, String> result = new HashMap<>();
        result.put("recipe_id", "recipes");
        result.put("aisle_id", "aisles");
        return result;
    }

    @Override
    public ItemModelFeatures createFeatures() {
        ItemModelFeatures result = super.createFeatures();
        result.isPriceCompare = false;
        result.isLinkingSupported = false;
        result.isShowLinkButton = false;
        result.isCouponUI = false;
        result.isForceNoSeparator = true;
        result.isDoneItemStrikeout = false;
        result.canChangeShoppingList = true;
        result.isHide1each = false;
        result.isSourcePickListAndFavorites = true;
        result.isShowNumberOfDestinationLists = true;
        result.isLookupProductBeforeInsert = true;
        result.isShowListStats = false;
        result.isAutomaticPicks = false;
        result.isCheckout = false;
        return result;
    }

    @Override
    public String[] fieldsForCopyFromSimilarProduct() {
        return ModelFields.ItemModelConsts.INGREDIENT_COPY_FIELDS;
    }

    @Override
    public long getAisleConfigId() {
        return orm().anyListId();
    }

    @Override
    public long getContextListId() {
        return orm().anyListId();
    }

    @Override
    public String format(String fieldName, String gettedValue) {
        // Both list_id and recipe_id are shown as the parent recipe's UI name rather than the raw
        // id.
        if("list_id".equals(fieldName))
            return this.getParentNameUI();
        if("recipe_id".equals(fieldName))
            return this.getParentNameUI();
        return super.format(fieldName, gettedValue);
    }

    @Override
    public void onBeforeInsert() {
        super.onBeforeInsert();
        // Не может быть избранным, никогда
        isLinked().set(false);
    }

    @Override
    protected boolean isUpdateQuantityAfterCopy(AbsItemEntity from, AbsItemEntity to) {
        // Quantity is updated after a copy only when pick-list sourcing is on and the source is
        // not another recipe ingredient.
        return features().isSourcePickListAndFavorites() && !(from instanceof RecipeItemEntity);
    }

    @Override
    protected void onShowCommentsInList(List<String> parts) {
        super.onShowCommentsInList(parts);
        // The stock line is added only when stockStr returns non-empty text, so ingredients
        // without pantry data get no extra comment.
        String str = stockStr();
        if(!TextUtils.isEmpty(str))
            GenericUtils.addSafe(parts, Rx.string(R.string.title_icon_stock) + str);
    }

    public String stockStr() {
        // Returns null when the distributor has no pantry stock for this ingredient; otherwise
        // returns the stock result's own formatting.
        PantryStockResult pantryStock = distributor().getPantryStock(this);
        if(null == pantryStock)
            return null;
        return pantryStock.format();
    }

    //
    // Сервис для добавления ингредиентов рецепта в список покупок
    //
    public static class RecipeIngredientsService extends MightyORMService {
        public RecipeIngredientsService(RenvaTro orm) {
            super(orm);
        }

        public Promise<Boolean> addIngredientsToCurrentShoppingList(final RecipeItemEntity ingredient, final float multiply) {
            return orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Add ingredients to shopping list") {
                @Override
                public void run() {
                    internalAddIngredientsToCurrentShoppingList(ingredient, multiply);
                }
            });
        }

        protected void internalAddIngredientsToCurrentShoppingList(RecipeItemEntity ingredient, float multiply) {
            // Duplicates are matched on the current list by exact fullname and units, so the same
            // product in other units counts as a new item.
            long current_list_id = orm().currentListId();
            String fullname = ingredient.fullname().get();
            String units = ingredient.units().get();

            // Ищем уже существующие в списке покупок дубли продуктов

            EntityList<ItemEntity> dupes = (EntityList) orm().select(ItemEntity.class)
                    .where("list_id = ? AND fullname = ? AND units = ?",
                            new String[]{String.valueOf(current_list_id), fullname, units}).get();

            // Получаем правильное количество товаров

            float quantity = ingredient.getFieldFloat("quantity") * multiply;
            // Rounded to three decimals after scaling: quantity 2 with multiplier 1.5 gives 3, and
            // with multiplier -1 gives -2.
            final float increase_quantity = FormatHelper.round(quantity, 0.001F);

            // Delete path: every matching item on the current list is removed whatever its
            // quantity, and nothing is added.
            if (MAGIC_MULTIPLY_DELETE_ITEM == multiply) {
                orm().delete(dupes).awaitSafe();
            } else {
                if (dupes.size() > 0) {
                    // Если добавляем покупку, то просто увеличиваем количество единиц товара
                    for (ItemEntity dupe : dupes) {
                        // A negative multiplier subtracts. An item holding 2, minus an ingredient
                        // of 2, reaches 0 and is deleted; an item holding 3 keeps 1.
                        if (dupe.increaseQuantity(increase_quantity) <= 0) {
                            // Если количество продуктов стало меньше или равно нулю, то убираем позицию вообще
                            orm().delete(dupe).awaitSafe();
                            MightyLog.i("Delete item because of ingredient: " + dupe);
                        }
                    }
                } else {
                    // Если нет такого товара в списке покупок, то добавляем
                    if(multiply > 0) {
                        // Копируем единицы измерения из рецепта
                        AbsItemEntity newItemId = (AbsItemEntity) ingredient.copyToCurrentList().get();
                        // A new item is created only for a positive multiplier, so subtracting an
                        // ingredient that is not on the list does nothing. Units and the scaled
                        // quantity replace whatever the copy carried.
                        newItemId.setField("units", units);
                        newItemId.setField("quantity", increase_quantity);
                    }
                }
            }
        }
    }
}
