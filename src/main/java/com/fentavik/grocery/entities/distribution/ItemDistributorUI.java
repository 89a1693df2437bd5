/*
 * Drives the list-choice menu for copying an item and the check-box toggle. onSelectCopyToLists
 * and onCheckItem each build an instance around the item. The menu preselects the lists already
 * holding the item and passes the OK result to the entity's distributeToLists. onCheckItem chooses
 * by how many lists hold the item: several open the menu, one removes the item from that list,
 * none adds it through onAddToSingleList. Afterwards the distributor's cached result for the item
 * is dropped and the row is redrawn.
 */
package com.fentavik.grocery.entities.distribution;

import android.app.Activity;

import com.taltalio.lib.MightyMultipleChoiceMenu;
import com.fentavik.grocery.R;
import com.fentavik.grocery.UIPartial;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.entities.QueryEntities;
import com.fentavik.grocery.models.SourceItemModelLocator;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.ThisApp;
import com.renvatro.main.EntityList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Encapsulates the UI handling of item's copy to list and distributions.
 */
public class ItemDistributorUI extends UIPartial {

    static AbsDistributableItemEntity modelCopy;

    public ItemDistributorUI(Activity activity, AbsItemEntity item) {
        super(activity);
        mItem = item;
    }

    ItemDistributor mDistributor;
    AbsItemEntity mItem;

    public ItemDistributor d() {
        return mDistributor;
    }

    public AbsItemEntity entity() {
        return mItem;
    }

    public static void onSelectCopyToLists(Activity activity, AbsItemEntity item) {
        ItemDistributorUI ui = new ItemDistributorUI(activity, item);
        // A separate distributor limited to the list types that this item's features allow as
        // destinations.
        ItemDistributor d = new ItemDistributor(item);
        d.destinationListTypes = item.features().destinationListTypes();
        ui.mDistributor = d;
        ui.showDistributeItem();
    }

    public void showDistributeItem() {
        // Lists already holding an item with the same full name and units start checked in the
        // menu.
        List<Long> existingListsForItem = orm().listService().selectListsOfItemByFullnameAndUnits(entity());

        MightyMultipleChoiceMenu<Long> menu = new MightyMultipleChoiceMenu<Long>(activity(), R.string.title_shopping_list);
        EntityList<ListEntity> lists = (EntityList) entity().selectDestinationLists().get();
        for(ListEntity ds : lists) {
            boolean isSelected = existingListsForItem.contains(ds.getId());
            menu.addItem(ds.getNameForUI(), ds.getId(), isSelected, null);
        }
        menu.addPositiveButton(R.string.title_ok, new MightyMultipleChoiceMenu.MultipleSelectRunnable<Long>() {
            @Override
            public void run(List<Long> selected, List<Long> unselected) {
                // Both lists come straight from the menu: the checked and the unchecked choices,
                // passed on unchanged.
                ItemDistributorUI.this.distributeItem(selected, unselected);
            }
        });
        menu.addCancel();
        menu.show();
    }

    public Promise<?> distributeItem(List<Long> newSelected, List<Long> newUnselected) {
        Promise<Boolean> promise;
        promise = entity().distributeToLists(newSelected, newUnselected);
        return promise;
    }

    public Promise<?> removeFromList(long listId) {
        // An empty selection with one id to unselect removes the item from just that list.
        List<Long> nolists = new ArrayList<Long>();
        List<Long> listIds = Arrays.asList(listId);
        MightyLog.g("Remove item [%s] from lists: %s", entity(), listIds);
        return distributeItem(nolists, listIds);
    }

    public static Promise<?> onCheckItem(Activity activity, AbsDistributableItemEntity item) {
        // Finished up front, so the null return and the menu branch hand back an already completed
        // promise.
        Promise<?> result = new Promise<Object>();
        result.finish();

        if (item == null)
            return result;

        // Read from the entity's cached distribution, so it reflects in-memory edits made since
        // its last cache clear.
        int numberOfLists = item.distributionResult().existsInLists.size();
        ItemDistributorUI ui = new ItemDistributorUI(activity, item);
        if (numberOfLists > 1) {
            // if item exists in multiple lists
            ui.showDistributeItem();
        }
        else if (numberOfLists == 1) {
            // just uncheck if item exists in only one list
            result = ui.removeFromList(item.distributionResult().listId());
        }
        else {
            result = ui.onAddToSingleList();
            item.updateUI();
        }
        // Drops the distributor's cached result for this name and units so its next
        // getDistribution call rebuilds it from the loaded rows, and redraws the row.
        item.distributor().clearCache();

        return result;
    }

    protected Promise<?> onAddToSingleList() {
        Promise promise;
        AbsDistributableItemEntity entity = entity().as(AbsDistributableItemEntity.class);
        if (ThisApp.isUIThread() || TestHelper.isInTests())
            entity.distributionResult().isInCurrentList = true; // update UI before DB
        long dstList = entity.distributor().destinationListId();
        SourceItemModelLocator locator = new SourceItemModelLocator(entity.orm(), entity, dstList);
        SourceItemModelLocator.SourceLocatorResult locatorResult = locator.selectSourceOptions();

        // With list-specific favorites the item goes to each favorite's target list that has an
        // id. Otherwise it goes to the distributor's destination list, which is -1 if none was
        // set.
        if (locatorResult.listSpecificFavorites.size() > 0) {
            List<Long> listIds = new ArrayList<Long>();
            for (QueryEntities.ListSpecificFavoriteEntity e : locatorResult.listSpecificFavorites) {
                Long listId = e.targetListId().getLong(0);
                String listName = e.targetListName().get();
                if (listId != null) {
                    MightyLog.i("Add item [%s] to favorite-based list [%s] ", entity.getNameForUI(), listName);
                    listIds.add(listId);
                }
            }
            promise = entity.copyToLists(listIds);
        } else {
            MightyLog.i("Add item [%s] to list [%s] ", entity.getNameForUI(), dstList);
            promise = entity.copyToList(dstList);
        }
        return promise;
    }
}
