/*
 * Caches, per list id, the ids of the lists that a list involves, loading each entry once through
 * the ORM. A list id with no stored list is cached as a shared empty list, so it is not looked up
 * again. Entries stay until clearInvolvedListsCache empties the whole map.
 */
package com.fentavik.grocery.entities;

import com.fentavik.grocery.app.MightyORM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MightyCache {
    private MightyORM _orm;

    Map<Long, List<Long>> cacheInvolvedLists = new HashMap<Long, List<Long>>();
    List<Long> blankList = new ArrayList<Long>();

    public MightyCache(MightyORM orm) { _orm = orm; }

    public MightyORM orm() { return _orm; }

    /**
     * The returned list is the cached object itself, so callers that change it also change what
     * later calls return.
     */
    public List<Long> getInvolvedLists(Long listId) {
        List<Long> result = cacheInvolvedLists.get(listId);
        if (result == null) {
            ListEntity list = orm().selectOne(ListEntity.class, listId).get();
            if (list != null) {
                result = list.selectInvolvedLists().asIdListing();
            } else {
                result = blankList;
            }

            cacheInvolvedLists.put(listId, result);
        }
        return result;
    }

    public void clearInvolvedListsCache() {
        cacheInvolvedLists.clear();
    }
}
