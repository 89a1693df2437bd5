/*
 * Caches an aisle's parent row. parent() queries it by parent_id at most once until clear() drops
 * it, load() fetches it eagerly, and a null parent_id always gives null without a query.
 */
package com.fentavik.grocery.entities;

import com.fentavik.grocery.app.MightyORM;
import com.renvatro.main.BaseEntity;

public class AisleEntityCache extends BaseEntity.BaseEntityCache<AisleEntity> {
  AisleEntity mParent;

  public AisleEntityCache(AisleEntity e) {
    super(e);
  }

  MightyORM orm() {
    return entity().orm();
  }

  @Override
  public void load() {
    super.load();
    parent();
  }

  @Override
  public void clear() {
    mParent = null;
    super.clear();
  }

  public AisleEntity parent() {
    if (entity().parentId().isNull()) {
      return null;
    }

    if (mParent == null) {
      mParent = orm().selectOne(AisleEntity.class, "_id = ?", entity().parentId()).get();
    }
    return mParent;
  }
}
