/*
 * Finds every copy of an item across lists of the chosen list types and, on demand, the summed
 * pantry stock for it. create loads all rows of those list types for the account into memory once.
 * getDistribution then scans those rows for ones matching the entity's full name and units, and
 * caches one DistributionResult per name and units key. setDestinationListId and destroy empty
 * that cache. getDistribution and getPantryStock call create themselves when it has not run.
 */
package com.fentavik.grocery.entities.distribution;

import android.text.TextUtils;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.ItemEntity;
import com.fentavik.grocery.models.ListTypeModel;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.lib.MightyLog;
import com.renvatro.main.EntityList;

import java.util.HashMap;
import java.util.Map;

public class ItemDistributor implements ModelFields.ItemModelFields {
    /**
     * -1 means no destination list, so no row is marked as current.
     */
    protected long mDestinationListId = -1;
    @Deprecated
    protected AbsItemEntity entity;

    public ItemDistributor() {
    }

    @Deprecated
    public ItemDistributor(AbsItemEntity entity) {
        this.entity = entity;
    }

    public MightyORM orm() {
        return TaltaLioApp.orm();
    }

    public boolean isCreated() {
        return _isCreated;
    }

    public void create() {

        MightyLog.g("Distributor.create before read items");
        // Loads every item row in lists whose type is in destinationListTypes for the current
        // account, with the list name as parent_name; the types must be set before this runs.
        itemsInLists = orm().rawQuery(ItemEntity.class,
                "SELECT I.*, L.name AS parent_name FROM items I INNER JOIN " +
                        "\tlists L ON L._id = I.list_id " +
                        "WHERE L.listtype IN (??1) " +
                        "  AND I.account_id = ?").where(new Object[]{destinationListTypes, orm().accountId()}).get();

        MightyLog.g("Distributor.create after read items count: %s", itemsInLists.size());

        selectPantryItems();

        // Cached results were built from the old rows, so they are dropped.
        _cachedDistribution.clear();
        _isCreated = true;
    }

    protected void selectPantryItems() {
        // Runs the pantry query at most once per loaded state; destroy resets it so the next
        // create reads it again.
        if (mReadPantryItems && itemsInPantry == null) {
            // Rows are summed per name, units and compare units over all pantry lists, so two
            // pantry lists holding 2 and 3 of the same item give one row with 5; the largest
            // compare_price is kept.
            itemsInPantry = orm().rawQuery(PantryItemEntity.class,
                    "SELECT I.fullname AS fullname, " +
                            "\tSUM(I.quantity) AS quantity, " +
                            "\tSUM(I.target_qty) AS target_qty, " +
                            "\tI.units AS units, " +
                            "\tMAX(I.compare_price) AS compare_price, " +
                            "\tI.compare_units AS compare_units " +
                            "FROM items I INNER JOIN " +
                            "\tlists L ON L._id = I.list_id " +
                            "WHERE L.listtype = ? " +
                            "  AND I.account_id = ? " +
                            "GROUP BY fullname, units, compare_units").where(new Object[]{"pantry", orm().accountId()}).get();

            MightyLog.g("Distributor.create after read pantries, count: %s", itemsInPantry.size());
        }
    }

    public void destroy() {
        itemsInLists = null;
        itemsInPantry = null;
        _isCreated = false;
        _cachedDistribution.clear();
    }

    public long destinationListId() {
        return mDestinationListId;
    }

    /**
     * Shopping and master lists by default; ItemDistributorUI replaces this with the item's own
     * destination list types.
     */
    String[] destinationListTypes = ListTypeModel.LISTTYPES_SHOPPING_AND_MASTER;

    public void setDestinationListId(Long listId) {
        // A null id becomes -1. The cache is cleared because the current-list fields of cached
        // results depend on this id.
        mDestinationListId = listId != null ? listId.longValue() : -1;
        _cachedDistribution.clear();
    }

    Map<String, DistributionResult> _cachedDistribution = new HashMap<String, DistributionResult>();
    EntityList<ItemEntity> itemsInLists = null;
    EntityList<PantryItemEntity> itemsInPantry = null;
    boolean _isCreated = false;

    /**
     * Name and units joined by a hyphen, for example "Milk-l"; a null part appears as "null".
     */
    protected String cacheKey() {
        String fullname = entity.fullname().get();
        String units = entity.getField("units");
        String key = fullname + "-" + units;
        return key;
    }

    public void clearCache() {
        // Only this entity's cached result is dropped, then its row is redrawn.
        _cachedDistribution.remove(cacheKey());
        entity.updateUI();
    }

    public DistributionResult getDistribution(AbsItemEntity entity) {
        // Points the distributor at the given entity before the lookup, so later calls without
        // arguments use it too.
        this.entity = entity;
        return getDistribution();
    }

    @Deprecated
    public DistributionResult getDistribution() {

        if (!isCreated())
            create();

        String fullname = entity.fullname().get();
        String units = entity.getField("units");
        String key = fullname + "-" + units;
        // Returns the cached result when one exists; otherwise a new result goes into the cache
        // before the scan fills it.
        DistributionResult output = _cachedDistribution.get(cacheKey());
        if (output != null)
            return output;

        output = new DistributionResult();
        _cachedDistribution.put(key, output);

        for (ItemEntity itemInList : itemsInLists) {
            long targetListId = itemInList.field("list_id").getLong(0);
            String targetItemName = itemInList.getField("fullname");
            String targetUnits = itemInList.getField("units");
            String targetCompareUnits = itemInList.getField("compare_units");
            if (!TextUtils.equals(fullname, targetItemName))
                continue;
            float qtyInList = itemInList.getFieldFloat("quantity", 0F);
            // A row with other units still counts when its compare units equal the entity's units,
            // with its quantity multiplied by compare_price. For example, 3 of "pack" with compare
            // units "l" and compare_price 2 count as 6 for an item in "l". A compare_price of
            // zero, below zero or not a number is treated as 1.
            if (!TextUtils.equals(units, targetUnits)) {
                // matched by compare units: convert packages to units
                if (TextUtils.equals(units, targetCompareUnits)) {
                    float packageSize = itemInList.getFieldFloat("compare_price", 0F);
                    if (!(packageSize > 0F))
                        packageSize = 1F;
                    qtyInList *= packageSize;
                } else
                    continue;
            }
            output.existsInLists.add(targetListId);
            output.itemsInLists.put(targetListId, itemInList);
            output.qtyAllLists += qtyInList;

            // Only the row in the destination list sets the current-list fields; every match adds
            // to qtyAllLists.
            if (mDestinationListId == targetListId) {
                output.isInCurrentList = true;
                output.idInCurrentList = itemInList.getId();
                output.qtyCurrentList = qtyInList;
            }
        }
        return output;
    }

    public boolean mReadPantryItems = true;

    public PantryStockResult getPantryStock(AbsItemEntity model) {

        if (!isCreated())
            create();

        // Forces the pantry rows to load even if a caller turned the flag off.
        mReadPantryItems = true;
        selectPantryItems();
        PantryStockResult result = new PantryStockResult(orm());
        result.fullname = model.getFullNameOrGenericName();
        result.units = model.getField("units");
        PantryItemEntity pantryItem;

        // An exact name and units match wins. Otherwise a group whose compare units equal the
        // item's units is scaled by its compare_price, so 2 packs with compare_price 12 give 24.
        // With neither match the method returns null.
        pantryItem = itemsInPantry.find("fullname;units", new String[]{result.fullname, result.units});
        if (pantryItem != null) {
            result.quantity = pantryItem.getFieldFloat("quantity", 0F);
            result.targetQty = pantryItem.getFieldFloat("target_qty", 0F);
        }
        else {
            pantryItem = itemsInPantry.find("fullname;compare_units", new String[]{result.fullname, result.units});
            if (pantryItem != null) {
                float packageSize = pantryItem.getFieldFloat("compare_price", 0F);
                result.quantity = pantryItem.getFieldFloat("quantity", 0F) * packageSize;
                result.targetQty = pantryItem.getFieldFloat("target_qty", 0F) * packageSize;
            }
            else
                result = null;
        }

        return result;
    }
}
