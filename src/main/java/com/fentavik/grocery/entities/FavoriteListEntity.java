/*
 * Defines a list whose type is forced to "favorites" on insert. It borrows its aisle configuration
 * from a parent shopping list found by parentId, and caches that lookup until clearCache.
 */
package com.fentavik.grocery.entities;

import com.renvatro.main.RenvaTro;

public class FavoriteListEntity extends ListEntity {

public FavoriteListEntity(RenvaTro orm) {
  super(orm);
}

ShoppingListEntity _parentlist;
/**
 * Kept separately from _parentlist, so a lookup that found no parent is cached as well and not
 * repeated.
 */
boolean readParentList = false;

@Override
public void onBeforeInsert() {
  super.onBeforeInsert();
  listtype().set("favorites");
}

@Override
public long getEffectiveAisleConfigId() {
  ListEntity parent = parentList();
  // Falls back to this list's own aisle configuration when no parent shopping list exists.
  return parent != null ? parent.getEffectiveAisleConfigId() : super.getEffectiveAisleConfigId();
}

@Override
public void loadCache() {
  super.loadCache();
  // Preloads the parent list as part of the cache load.
  parentList();
}

@Override
public void clearCache() {
  super.clearCache();
  // Resetting only the flag is enough, because the next parentList call queries again and
  // overwrites _parentlist.
  readParentList = false;
}

public ListEntity parentList() {
  if (!readParentList) {
    _parentlist = orm().selectOne(ShoppingListEntity.class, parentId().getLong()).get();
    readParentList = true; 
  }
  return _parentlist;
}

}
