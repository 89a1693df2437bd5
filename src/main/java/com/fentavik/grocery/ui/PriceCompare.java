package com.fentavik.grocery.ui;

import android.text.TextUtils;

import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.lib.Rx;
import com.renvatro.main.EntityList;

import java.util.ArrayList;
import java.util.List;

/**
 * Compares an item's price with comparable items; analyze() must run before getMessage or the is
 * methods give meaningful answers.
 */
public class PriceCompare {
    private long itemId;
    private AbsItemEntity entity;

    public int comparableCount = 0;
    public String comparableUnits = null;
    public boolean incomparableUnits = false;
    public float bestPrice;
    public String bestListNames;

    public List<Long> bestPriceIds = new ArrayList<Long>();
    public List<Long> worstPriceIds = new ArrayList<Long>();
    public List<Long> unknownPriceIds = new ArrayList<Long>();
    public List<Long> bestListIds = new ArrayList<Long>();

    public PriceCompare(AbsItemEntity model) {
        itemId = model.getId();
        entity = model;
    }

    /**
     * fullname and genericName are not used; id is the id looked up in the result lists.
     */
    public PriceCompare(AbsItemEntity model, long id, String fullname,
                        String genericName) {
        itemId = id;
        entity = model;
    }

    public MightyORM orm() {
        return entity.orm();
    }

    public void analyze() {
        AbsItemEntity.PriceCompareService service = new AbsItemEntity.PriceCompareService(orm());
        EntityList<AbsItemEntity> ds = service.selectComparableItems(entity);

        // Fewer than two priced items or mixed units means no comparison is made.
        if (!checkCanCompare(ds)) {
            // Nothing to compare against: every item's price counts as unknown.
            for (AbsItemEntity e : ds) {
                long id = e.getId();
                unknownPriceIds.add(id);
            }
        } else {
            boolean firstRound = true;

            for (AbsItemEntity e : ds) {
                long id = e.getId();
                long listId = e.listId().getLong(0);

                if (e.isNullComparePrice()) {
                     unknownPriceIds.add(id);
                     continue;
                }

                float testPrice = e.getComparePriceEffective();

                // The first priced item seeds the best price; items without a price were already
                // set aside.
                if (firstRound) {
                    bestPrice = testPrice;
                    bestListIds.add(listId);
                    bestPriceIds.add(id);
                    firstRound = false;
                    continue;
                }

                // A cheaper price moves every item that was best into the worst list. Example:
                // prices 3, 3, 2 give best [third] and worst [first, second].
                if (bestPrice > testPrice) {
                    worstPriceIds.addAll(bestPriceIds);
                    bestPriceIds.clear();
                    bestPriceIds.add(id);
                    bestListIds.clear();
                    bestListIds.add(listId);
                    bestPrice = testPrice;
                } else if (bestPrice == testPrice) {
                    bestPriceIds.add(id);
                    if (!bestListIds.contains(listId)) {
                        bestListIds.add(listId);
                    }
                } else {
                    worstPriceIds.add(id);
                }
            }
        }
    }

    /**
     * Units are taken from the first item, even one with no price, and every later item must be
     * comparable with them.
     */
    private boolean checkCanCompare(EntityList<AbsItemEntity> ds) {
        comparableUnits = null;
        comparableCount = 0;
        incomparableUnits = false;

        for (AbsItemEntity e : ds) {
            String units2 = e.getCompareUnits();
            if (comparableUnits == null) {
                comparableUnits = units2;
                if (!e.isNullComparePrice()) {
                    comparableCount++;
                }
            } else if (!e.isComparableUnits(comparableUnits, units2)) {
                incomparableUnits = true;
                break;
            } else if (!e.isNullComparePrice()) {
                comparableCount++;
            }
        }

        // Any unit mismatch forces a count of 0 so the caller treats it as not comparable.
        if (incomparableUnits) {
            comparableCount = 0;
        }
        return comparableCount > 1;
    }

    public String getMessage() {
        if (!Features.priceCompare().enabled()) {
            return Rx.string(R.string.msg_upgrade_for_price_compare);
        }
        if (incomparableUnits) {
            return Rx.string(R.string.msg_compare_error_different_units);
        }
        if (comparableCount <= 1) {
            return Rx.string(R.string.msg_compare_no_other_items);
        }
        if (isSamePrice()) {
            return String.format(Rx.string(R.string.msg_compare_this_is_same_price),
            			comparableCount);
        }
        if (isBestPrice()) {
            return String.format(Rx.string(R.string.msg_compare_this_is_best_price),
                        comparableCount);
        }
        return String.format(Rx.string(R.string.msg_compare_this_is_not_best_price),
                FormatHelper.formatMoney(bestPrice), getListNames());
    }

    /**
     * True only when every priced item shares the best price and there are at least two of them.
     */
    public boolean isSamePrice() {
        return bestPriceIds.contains(itemId) && bestPriceIds.size() > 1 && worstPriceIds
            .size() == 0;
    }

    public boolean isBestPrice() {
        return bestPriceIds.contains(itemId);
    }

    public boolean isOtherItemsToCompareWith() {
        return comparableCount > 1 || incomparableUnits;
    }

    /**
     * List names are computed once and cached; an empty result is recomputed on each call.
     */
    protected String getListNames() {
        if (TextUtils.isEmpty(bestListNames)) {
            List<String> listNames = new ArrayList<String> ();
            EntityList<ListEntity> lists = orm().listService().selectListsAll().get();
            for (ListEntity e : lists) {
                if (bestListIds.contains(e.getId())) {
                    listNames.add(e.getNameForUI());
                }
            }
            bestListNames = TextUtils.join(", ", listNames);
        }
        return bestListNames;
    }
}
