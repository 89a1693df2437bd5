/*
 * Holds where one name and units pair appears: the ids of lists holding it, the matching row per
 * list, and quantities summed over all lists and for the current list. ItemDistributor fills it,
 * and the edit methods adjust only the list id set.
 */
package com.fentavik.grocery.entities.distribution;

import android.annotation.SuppressLint;

import com.renvatro.main.Entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public class DistributionResult {
    /**
     * A list of Id's where a particular item exists
     */
    public Set<Long> existsInLists = new HashSet<Long>();

    /**
     * One row per list id; a later match for the same list replaces the earlier one.
     */
    public Map<Long, Entity> itemsInLists = new HashMap<Long, Entity>();

    /**
     * Whether or not this item exists in the CURRENT active list
     */
    public boolean isInCurrentList = false;

    /**
     * Id of this item in the current list
     */
    public long idInCurrentList = 0;

    public float qtyAllLists;
    public float qtyCurrentList;

    /**
     * Recomputes the current-list flag from the set and resets idInCurrentList, since the row id
     * in that list is no longer known here.
     */
    public void addLists(List<Long> listIds, long currentListId) {
        existsInLists.addAll(listIds);
        isInCurrentList = existsInLists.contains(currentListId);
        idInCurrentList = 0;
    }

    public void removeLists(List<Long> listIds, long currentListId) {
        existsInLists.removeAll(listIds);
        isInCurrentList = existsInLists.contains(currentListId);
        idInCurrentList = 0;
    }

    public long listId() {
        // With one list this is that id; with several it is whichever the hash set yields first;
        // with none it is 0.
        return existsInLists.size() > 0 ? existsInLists.toArray(new Long[0])[0] : 0;
    }

    /**
     * Either argument may be null to skip that step. Removal runs after adding, so an id in both
     * ends up absent. Quantities and the current-list flag are left as they were.
     */
    public void distributeToLists(List<Long> newSelected, List<Long> newUnselected) {
        if (newSelected != null)
            existsInLists.addAll(newSelected);
        if (newUnselected != null)
            existsInLists.removeAll(newUnselected);
    }
}
