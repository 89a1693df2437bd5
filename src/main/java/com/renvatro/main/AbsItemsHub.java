/*
 * Keeps an in-memory set of entity ids marked as new for each content Uri. Ids are added by
 * notifyEntity, queried by isNew and getNewIdsFor, and removed one at a time, per type or all at
 * once. Each set keeps insertion order and is capped at MAX_NEW_ENTITIES by dropping the oldest
 * ids. The outer map is concurrent, but the sets inside it are plain LinkedHashSets.
 */
package com.renvatro.main;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AbsItemsHub extends RenvaTroService {

    /**
     * Per-Uri cap: adding a 31st id evicts the first one that was added.
     */
    public static final int MAX_NEW_ENTITIES = 30;

    private Map<Uri, Set<Long>> mHighlightedItems = new ConcurrentHashMap<Uri, Set<Long>>();

    public AbsItemsHub(RenvaTro orm) {
        super(orm);
    }

    /* Highlighting */

    public boolean isNew(Entity e) {
        final Set<Long> ids = idsOf(e.getUriOfClass());
        return ids != null? ids.contains(e.getId()) : false;
    }
    
    public Set<Long> getNewIdsFor(Class<?> type) {
        return getNewIdsFor(new Class<?>[] { type });
    }

    /**
     * Each type is mapped to its Uri through a sample instance. Because the result is a HashSet,
     * equal ids from different types collapse into one entry.
     */
    public Set<Long> getNewIdsFor(Class<?>[] types) {
        final Set<Long> result = new HashSet<Long>();

        for (Class<?> type : types) {
            final Uri uri = orm().sampleOf((Class<? extends Entity>)type).getUriOfClass();
            final Set<Long> ids = idsOf(uri);
            if (ids == null || ids.size() == 0) continue;

            result.addAll(ids);
        }

        return result;
    }
    
    /**
     * Clears the marks of every type first, so afterwards only this entity is marked.
     */
    public void highlight(Entity e) {
        cleanAll();
        notifyEntity(e.getUriOfClass(), e.getId());
    }

    public void notifyEntity(Entity e) {
        if (e != null) {
            notifyEntity(e.getUriOfClass(), e.getId());
        }
    }

    public void notifyEntity(Set<Entity> insertedEntities) {
        for (Entity e : insertedEntities) {
            notifyEntity(e);
        }
    }                        
    
    /**
     * Adds the id, then trims from the front of the insertion order. For example, with 30 ids
     * stored, adding one makes 31 and the loop removes the earliest id. Re-adding an existing id
     * changes neither the order nor the size. A null uri is ignored.
     */
    public void notifyEntity(Uri uri, long newId) {
        if (uri != null) {
            Set<Long> idsOfUri = idsOf(uri);
            if (idsOfUri == null) {
                idsOfUri = new LinkedHashSet<Long>();
                mHighlightedItems.put(uri, idsOfUri);
            }
            idsOfUri.add(newId);
            
            Iterator<Long> iterator = idsOfUri.iterator();
            while (iterator.hasNext() && idsOfUri.size() > MAX_NEW_ENTITIES) {
                iterator.next();
                iterator.remove();
            }
        }
    }   
    
    public void removeEntity(Entity e) {
        Set<Long> ids = idsOf(e.getUriOfClass());
        if (ids != null) ids.remove(e.getId());
    }
    
    public void cleanFor(Class<? extends Entity> type) {
        cleanFor(orm().sampleOf(type).getUriOfClass());
    }
    
    public void cleanFor(Uri uri) {
        mHighlightedItems.remove(uri);
    }

    public void cleanAll() {
        mHighlightedItems.clear();
    }
    
    /**
     * Finds the set by scanning a snapshot of the keys with equals. Returns null when uri is null
     * or has no set.
     */
    protected Set<Long> idsOf(Uri uri) {
        if (uri != null) {
            final ArrayList<Uri> listCopy = new ArrayList<Uri>(mHighlightedItems.keySet());
            for (Uri u : listCopy) {
                if (u.equals(uri)) return mHighlightedItems.get(u);
            }
        }

        // nothing found
        return null;
    }

}
