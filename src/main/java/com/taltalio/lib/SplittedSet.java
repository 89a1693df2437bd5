/*
 * Collects items into a list of hash sets, starting a new set once the last one holds mLimit
 * items.
 */
package com.taltalio.lib;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SplittedSet<T> {
    final List<Set<T>>  mSets = new ArrayList<Set<T>>();
    final int           mLimit;
    
    public SplittedSet(int limit) {
        mSets.add(new HashSet<T>());
        mLimit = limit;
    }
    
    public List<Set<T>> sets() {
        return mSets;
    }
    
    public void add(T object) {
        Set<T> lastSet = sets().get(sets().size() - 1);
        // Example: with limit 2, adding a, b and c gives [{a,b},{c}]; an item already in an
        // earlier set can be added again.
        if (lastSet.size() >= mLimit) {
            lastSet = new HashSet<T>();
            mSets.add(lastSet);
        }
        lastSet.add(object);
    }
}
