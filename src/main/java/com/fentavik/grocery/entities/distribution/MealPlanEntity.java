/*
 * A meal plan entry handled as a distributable item, whose planned quantity is compared with
 * pantry stock and with what the lists already hold. plannedQty takes the larger of the entry's
 * own quantity and the pantry target, and recommendedQty subtracts pantry stock; both read the
 * distributor's pantry totals. The results drive the row color, the name and quantity text, the
 * stock note among the comments and the quantity written into lists on copy. MealPlanService opens
 * meal plan entries for a span of days.
 */
package com.fentavik.grocery.entities.distribution;

import android.graphics.Color;
import android.text.TextUtils;

import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.db.DetailsFormatter;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.models.ItemModelFeatures;
import com.fentavik.grocery.selectors.MealPlanSelector;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class MealPlanEntity extends AbsDistributableItemEntity {

    public static final String TYPE_NAME = "mealplan";

    public static class MealPlanService extends MightyORMService {
        public MealPlanService(RenvaTro orm) {
            super(orm);
        }

        public Promise<EntityList<Entity>> openAll(int days) {
            MealPlanSelector selector = new MealPlanSelector(orm());
            selector.setDays(days);
            return selector.promiseList();
        }

        public Promise<EntityList<Entity>> openAll() {
            // Defaults to a seven-day span.
            return openAll(7);
        }
    };

    public MealPlanEntity(RenvaTro orm) {
        super(orm);
    }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    @Override
    public ItemModelFeatures createFeatures() {
        ItemModelFeatures features = super.createFeatures();
        features.isHide1each = false;
        features.isSourcePickListAndFavorites = true;
        features.isShowNumberOfDestinationLists = true;
        return features;
    }

    @Override
    protected boolean isVerifyFieldExists() {
        return false;
    }

    @Override
    protected boolean isShowDueDateColor() {
        return plannedQty() > 0;
    }

    @Override
    protected int getDueDateListViewRowColor() {

        DistributionResult dist = distributionResult();
        // Green when the lists hold within 5% of the plan of the needed amount, red when they are
        // short, yellow when over. With a plan of 10 and no stock, lists holding 9.8 give delta
        // 0.2 and ratio 0.02, so green; 8 gives red; 12 gives yellow.
        float delta = recommendedQty() - dist.qtyAllLists;

        boolean isPlannedQty = Math.abs(delta) / plannedQty() < 0.05F;
        int color = Color.GREEN;

        if (!isPlannedQty) {

            if (delta > 0F)
                color = Color.RED;
            else
                color = Color.YELLOW;
        }
        return color;
    }

    @Override
    public String format(String fieldName, String value) {
        String s;
        if ("name".equals(fieldName)) {
            s = super.format(fieldName, value);
            // The name is followed by the planned quantity and its units.
            s += ", " + formatPlannedQty();
        } else if ("calc_quantity_text".equals(fieldName)) {
            // The quantity column shows the total held across all lists rather than this entry's
            // own quantity.
            s = formatAllListsQty();
        } else {
            s = super.format(fieldName, value);
        }
        return s;
    }

    @Override
    protected void onShowCommentsInList(List<String> tokens) {
        super.onShowCommentsInList(tokens);
        String str = stockStr();
        if (!TextUtils.isEmpty(str)) {
            // A star marks stock shown for an entry whose type field is pantry.
            if (TextUtils.equals(getField("type"), "pantry"))
                str += "*";
            GenericUtils.addSafe(tokens, Rx.string(R.string.title_icon_stock) + str);
        }
    }

    @Override
    protected float getQtyAfterCopy() {
        // On item copy into a list, the qty value should be needed or planned qtty
        // If there are no items in the pantry, needed qty is equal to planned.
        float result = recommendedQty();
        // When stock covers the plan, the needed amount is zero or below, so the full plan is
        // copied instead; planned 5 and stock 7 give -2, so 5 is used.
        if (result <= 0)
            result = plannedQty();
        return result;
    }

    @Override
    protected boolean isUpdateQuantityAfterCopy(AbsItemEntity dst, AbsItemEntity src) {
        // It is always true for meal plan items. Needed qty is always different from planned one and therefore should be updated in all copies
        return true;
    }

    @Override
    public void internalGetCandidatesToEdit(Collection<Entity> result) {
        super.internalGetCandidatesToEdit(result);

        // Meal plan entries are removed from the candidates, leaving the list and pantry rows.
        Iterator<Entity> i = result.iterator();
        while (i.hasNext()) {
            Entity e = i.next();
            if (e instanceof MealPlanEntity)
                i.remove();
        }
    }

    public String stockStr() {
        PantryStockResult stock = distributor().getPantryStock(this);
        return stock == null ? null : stock.format();
    }

    public float plannedQty() {
        // The larger of the entry's own quantity and the pantry target, so a target of 6 against a
        // quantity of 4 plans 6.
        return Math.max(getFieldFloat("quantity"), targetQty());
    }

    public float targetQty() {
        PantryStockResult stock = distributor().getPantryStock(this);
        // 0 when the pantry has no matching row.
        return (stock != null)? stock.targetQty : 0;
    }

    public float recommendedQty() {
        float plannedQty = plannedQty();
        PantryStockResult stock = distributor().getPantryStock(this);
        // Goes negative when stock exceeds the plan.
        float result = plannedQty - (stock != null ? stock.quantity : 0F);
        return result;
    }

    public String formatNeedQty() {
        DetailsFormatter formatter = new DetailsFormatter();
        // Formats the raw quantity field, not recommendedQty.
        formatter._quantity = getFieldFloat("quantity");
        formatter._units = getField("units");
        return formatter.formatQtySection();
    }

    public String formatPlannedQty() {
        DetailsFormatter formatter = new DetailsFormatter();
        formatter._quantity = plannedQty();
        formatter._units = getField("units");
        return formatter.formatQtySection();
    }

    public String formatAllListsQty() {
        DistributionResult dist = distributionResult();
        DetailsFormatter formatter = new DetailsFormatter();
        formatter._quantity = dist.qtyAllLists;
        formatter._units = getField("units");
        return formatter.formatQtySection();
    }

    public String formatCurrentListQty() {
        DistributionResult dist = distributionResult();
        DetailsFormatter formatter = new DetailsFormatter();
        // Only the row in the distributor's destination list contributes here; it is 0 when the
        // item is not in that list.
        formatter._quantity = dist.qtyCurrentList;
        formatter._units = getField("units");
        return formatter.formatQtySection();
    }
}
