/*
 * Lets an item entity show and change which lists hold a copy of it, matched by name and units. A
 * lazily built ItemDistributor reads the matching list rows. Its DistributionResult is kept in
 * mDistributionResult until clearCache drops both. Each copy or remove call first edits that
 * in-memory result and redraws the row, but only on the UI thread or in tests; it then hands the
 * real change to the superclass and returns that promise. The same result feeds the checked flag,
 * the list count badge and the edit candidates.
 */
package com.fentavik.grocery.entities.distribution;

import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.ThisApp;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.SweetField;
import com.renvatro.main.RenvaTro;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class AbsDistributableItemEntity extends AbsItemEntity {

    public AbsDistributableItemEntity(RenvaTro orm) {
        super(orm);
    }

    @Override
    public void loadCache() {
        // The distributor is built right after the base cache is loaded, so its list query runs
        // now rather than on the first distributionResult call.
        super.loadCache();
        distributor().create();
    }

    @Override
    public void clearCache() {
        // The distributor and the result are both dropped, so the next distributionResult call
        // builds them again from fresh queries; this runs before the base cache is cleared.
        if (_distributor != null) {
            _distributor.destroy();
            _distributor = null;
        }
        mDistributionResult = null;
        super.clearCache();
    }

    @Override
    protected SweetField fieldInstance(String fieldName) {

        if ("is_checked".equals(fieldName)) {
            return new Entity.EntitySweetField(this, fieldName) {

                @Override
                public String get() {
                    // An item counts as checked when it exists in at least one list, not only in
                    // the current one.
                    boolean isChecked = distributionResult().existsInLists.size() > 0;

                    return isChecked ? "1" : "0";
                }
            };
        }

        return super.fieldInstance(fieldName);
    }

    @Override
    public String format(String fieldName, String value) {
        return super.format(fieldName, value);
    }

    protected boolean _isCreateDistributorInAdvance = false;
    ItemDistributor _distributor;

    /**
     * Created on first use and kept until clearCache or setDistributor replaces it.
     */
    public ItemDistributor distributor() {
        if (_distributor == null) {
            _distributor = new ItemDistributor(this);
        }
        return _distributor;
    }

    public void setDistributor(ItemDistributor d) {
        _distributor = d;
    }

    /**
     * USE distributionResult();
     */
    DistributionResult mDistributionResult;

    /**
     * Built once per cache life. The destination is set to the current list first, which also
     * empties the distributor's own cache, so isInCurrentList and idInCurrentList refer to that
     * list.
     */
    public DistributionResult distributionResult() {
        if (mDistributionResult == null) {
            distributor().setDestinationListId(orm().currentListId());
            mDistributionResult = distributor().getDistribution(this);
        }
        return mDistributionResult;
    }

    @Override
    public Promise<Boolean> distributeToLists(List<Long> newSelected, List<Long> newUnselected) {
        // The in-memory result is updated ahead of the database so the row redraws at once; off
        // the UI thread only the superclass call runs.
        if (ThisApp.isUIThread() || TestHelper.isInTests()) {
            distributionResult().distributeToLists(newSelected, newUnselected);
            updateUI();
        }
        return super.distributeToLists(newSelected, newUnselected);
    }

    @Override
    public Promise<AbsItemEntity> copyToList(long listId) {
        if (ThisApp.isUIThread() || TestHelper.isInTests()) {
            distributionResult().distributeToLists(Arrays.asList(listId), null);
            updateUI();
        }
        return super.copyToList(listId);
    }
    
    @Override
    public Promise<?> copyToLists(List<Long> listIds) {
        if (ThisApp.isUIThread() || TestHelper.isInTests()) {
            distributionResult().distributeToLists(listIds, null);
            updateUI();
        }
        return super.copyToLists(listIds);
    }

    @Override
    public Promise<Boolean> removeFromList(long listId) {
        if (ThisApp.isUIThread() || TestHelper.isInTests()) {
            // A null selected list leaves existing memberships untouched and only removes this
            // list id.
            distributionResult().distributeToLists(null, Arrays.asList(listId));
            updateUI();
        }
        return super.removeFromList(listId);
    }

    @Override
    protected Promise<?> removeFromLists(List<Long> listIds) {
        if (ThisApp.isUIThread() || TestHelper.isInTests()) {
            distributionResult().distributeToLists(null, listIds);
            updateUI();
        }
        return super.removeFromLists(listIds);
    }

    /**
     * The list count plus a star when the current list is one of them, so three lists including
     * the current one give "3*".
     */
    public String getDistributionNumberBadge() {
        DistributionResult dist = distributionResult();
        String marker = dist.isInCurrentList ? "*" : "";
        long count = dist.existsInLists.size();
        return count + marker;
    }

    @Override
    public void internalGetCandidatesToEdit(Collection<Entity> result) {
        super.internalGetCandidatesToEdit(result);

        // Besides the base candidates, pantry rows with the same full or generic name and units,
        // and every list copy found by the distribution, are offered for editing.
        PantryStockResult stockResult = new PantryStockResult(orm());
        stockResult.fullname = getFullNameOrGenericName();
        stockResult.units = getField("units");
        EntityList<PantryItemEntity> pantryItems = stockResult.pantryItems();
        result.addAll(pantryItems);

        DistributionResult dist = distributionResult();
        result.addAll(dist.itemsInLists.values());
        MightyLog.g("Distributable.getCandidatesToEdit [%s]: %s, pantry: %s", toString(), dist.itemsInLists, pantryItems);
    }
}
