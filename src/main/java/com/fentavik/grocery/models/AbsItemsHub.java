/*
 * Records, per table Uri, which item ids count as new, and tells registered listeners each time
 * one is reported. notifyNewItem adds ids, isNew and getNewIdsFor read them, and removeNewItem,
 * cleanNewItemsFor and cleanNewItems drop them. Every lookup goes through findIdsFor. The nested
 * holder classes each lazily create their own separate shared hub.
 */
package com.fentavik.grocery.models;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

public class AbsItemsHub {
    //region Variables
    private HashMap<Uri, ArrayList<Long>> _newItems;
    /**
     * Kept free of duplicates by registerNewItemListener and notified in registration order.
     */
    private ArrayList<OnNewItemListener> _newItemListeners;

        //endregion

    //region Constructors
    public AbsItemsHub() {
        _newItems = new HashMap<>();
        _newItemListeners = new ArrayList<>();
    }

    //endregion

    //region Public Methods
    public boolean isNew(Uri tableUri, long id) {
        ArrayList<Long> idList = findIdsFor(tableUri);
        return (idList == null)
                ? false
                : idList.contains(id);
    }

    public void notifyNewItem(Uri tableUri, long itemId) {
        ArrayList<Long> idList = findIdsFor(tableUri);
        if ( idList == null ) {
            idList = new ArrayList<Long>();
            _newItems.put(tableUri, idList);
        }

        // An id is stored once per table, e.g. reporting id 5 twice leaves a single 5.
        if ( ! idList.contains(itemId) )
            idList.add(itemId);

        // Listeners fire on every call, even when the id was already recorded.
        for (OnNewItemListener listener : _newItemListeners)
            listener.onNewItemAdded(tableUri, itemId);
    }

    public void removeNewItem(Uri tableUri, long itemId) {
        ArrayList<Long> idList = findIdsFor(tableUri);

        if ( idList != null )
            if ( idList.contains(itemId) ) {
                // Removes the matching value rather than an element at a position.
                idList.remove(Long.valueOf(itemId));
            }
    }

    public void cleanNewItemsFor(Uri tableUri) {
        ArrayList<Long> idList = findIdsFor(tableUri);
        if ( idList != null ) {
            // Drops the whole id list for this table and leaves other tables untouched.
            ArrayList<Uri> arr = new ArrayList<>(_newItems.keySet());
            for (Uri u : arr)
                if ( u.equals(tableUri) )
                    _newItems.remove(u);
        }
    }

    public void cleanNewItems() {
        _newItems.clear();
    }

    public ArrayList<Long> getNewIdsFor(Uri tableUri) {
        ArrayList<Long> idList = findIdsFor(tableUri);
        // Returns a copy, so changes by the caller don't touch the stored ids. With no entry it
        // returns an empty list, not null.
        return (idList == null)
                ? new ArrayList<Long>()
                : new ArrayList<Long>(idList);
    }


    public void registerNewItemListener(OnNewItemListener listener) {
        if ( ! _newItemListeners.contains(listener) )
            _newItemListeners.add(listener);
    }

    public void unregisterNewItemListener(OnNewItemListener listener) {
        _newItemListeners.remove(listener);
    }
    //endregion

    //region Private Methods
    private ArrayList<Long> findIdsFor(Uri tableUri) {
        ArrayList<Long> list = null;

        // Linear scan using equals over a copy of the keys. It returns null when the table has no
        // entry.
        ArrayList<Uri> arr = new ArrayList<>(_newItems.keySet());
        for (Uri u : arr)
            if ( u.equals(tableUri) ) {
                list = _newItems.get(u);
                break;
            }

        return list;
    }
    //endregion

    //region Static Types
    public static class NewItemsHub {
        /**
         * Created on the first getInstance call. Ids marked here are not visible through
         * SyncItemsHub's instance.
         */
        private static AbsItemsHub _instance;

        public static AbsItemsHub getInstance() {
            if ( _instance == null )
                _instance = new AbsItemsHub();
            return _instance;
        }
    }

    public static class SyncItemsHub {
        private static AbsItemsHub _instance;

        public static AbsItemsHub getInstance() {
            if ( _instance == null )
                _instance = new AbsItemsHub();
            return _instance;
        }
    }

    public interface OnNewItemListener {
        void onNewItemAdded(Uri tableUri, long itemId);
    }
    //endregion
}
