/*
 * Maps rows of the "aisles" table to an entity and adds a nested service that queries, copies,
 * sorts, deletes and customizes aisles per list. Aisles stored under the list id returned by
 * anyListId serve as shared parents. A list with customized aisles gets its own rows whose
 * parent_id points back to those shared rows. The aisle whose id otherAisleId returns is left out
 * of the service's bulk deletes and prepended to UI lookups when absent. Parent lookups go through
 * AisleEntityCache, and most service methods run inside orm().inTransaction and hand back results
 * through the returned Promise.
 */
package com.fentavik.grocery.entities;

import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyEntity;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.db.OnEntityFieldChangeObserver;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.renvatro.main.BaseEntity;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.SweetField;
import com.renvatro.main.RenvaTro;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AisleEntity extends MightyEntity implements ModelFields.AisleModelFields, ModelFields.TaltaLioTableNames, Entity.SyncWithCloud {

  /**
   * Registered once in the constructor; its onFieldChanged returns true only when the changed
   * field is list_id.
   */
  private Entity.OnFieldChangeObserver changeObserver = new AisleFieldChangeListener(this);

  public AisleEntity(RenvaTro orm) {
    super(orm);
    addFieldChangeObserver(changeObserver);
  }

  @Override
  public String getTableName() {
    return "aisles";
  }

  @Override
  public Map<String, String> references() {
    Map<String, String> result = new HashMap<String, String>();
    result.put("parent_id", "aisles");
    result.put("list_id", "lists");
    return result;
  }

  @Override
  public String orderBy() {
    return "order_idx";
  }

  @Deprecated
  public SweetField defaultName() {
    return field("default_name");
  }

  public SweetField listId() {
    return field("list_id");
  }

  public SweetField parentId() {
    return field("parent_id");
  }

  public SweetField isVisible() {
    return field("is_visible");
  }

  public SweetField isSystem() {
    return field("is_system");
  }

  @Override
  public AisleEntityCache cache() {
    return (AisleEntityCache)super.cache();
  }

  @Override
  public BaseEntity.BaseEntityCache<?> onCreateCache() {
    return new AisleEntityCache(this);
  }

  /**
   * True for every aisle except the one whose id equals orm().otherAisleId(), and canDelete relies
   * on this to protect that aisle.
   */
  public boolean isCustomAisle() {
    return getId() != orm().otherAisleId();
  }

  /**
   * Only aisles stored on the shared list can be parents, which matches the rows queryParentAisles
   * offers.
   */
  public boolean canBeParent() {
    return getFieldLong("list_id") == orm().anyListId();
  }

  /**
   * Uses the cached parent, so the result is null both when parent_id is null and when no row has
   * that id.
   */
  public String getParentName() {
    AisleEntity parent = cache().parent();
    return parent == null ? null : parent.getNameForUI();
  }

  /**
   * Groups a customized copy with its shared original; for example parent_id 7 gives 7, while a
   * null parent_id gives the aisle's own id.
   */
  public Long getParentIdOrId() {
    return parentId().isNull() ? getId() : parentId().getLong();
  }

  /**
   * Computed calc_ fields are matched case-insensitively and never reach the base formatter. For
   * example, a hidden aisle gives "1" for calc_strikeout_visible and a visible one gives "0".
   * calc_parent_aisle swaps a missing parent name for a dash, while calc_desc can return null for
   * a non-system aisle without a parent.
   */
  @Override
  public String format(String fieldName, String value) {
    String result;
    if ("calc_is_visible_resid".equalsIgnoreCase(fieldName)) {
      boolean isChecked = isVisible().getBool();
      result = UIHelperMG.getCheckResourceString(isChecked);
    } else if ("calc_parent_aisle".equalsIgnoreCase(fieldName)) {
      result = getParentName();
      result = FormatHelper.stringOrDash(result);
    } else if ("calc_desc".equalsIgnoreCase(fieldName)) {
      result = isSystem().getBool() ? Rx.string(R.string.title_system_default_aisle) : getParentName();
    } else if ("calc_strikeout_visible".equalsIgnoreCase(fieldName)) {
      result = isVisible().getBool() ? "0":"1";
    } else {
      // Case-sensitive, unlike the checks above; the raw id is replaced by the list's name before
      // the base formatter sees it.
      if ("list_id".equals(fieldName)) {
        long listId = getFieldLong("list_id");
        value = orm().listService().getListName(listId);
      }
      result = super.format(fieldName, value);
    }
    return result;
  }

  /**
   * Fills list_id with the shared list and order_idx with the tail position through
   * ensureFieldValue before the base insert hook runs.
   */
  @Override
  public void onBeforeInsert() {
    ensureFieldValue("list_id", orm().anyListId());
    ensureFieldValue("order_idx", getTailOrderIdx());
    super.onBeforeInsert();
  }

  @Override
  public boolean canDelete() {
    return isCustomAisle();
  }

  /**
   * Service for aisle operations. Each query filters on list_id, so a list's aisles are only the
   * rows stored under that exact list id.
   */
  public static class AisleService extends MightyORMService implements ModelFields.ListModelConsts, ModelFields.ListModelFields {
    public AisleService(RenvaTro orm) {
      super(orm);
    }

    /**
     * Deletes every aisle of the list except the other aisle, whose id is bound to the second
     * placeholder.
     */
    public Promise<EntityList<AisleEntity>> deleteAll(long listId) {
      return orm().delete(AisleEntity.class, "list_id = ? AND _id <> ?", listId, orm().otherAisleId());
    }

    /**
     * Same as deleteAll but limited to rows with is_visible = 0.
     */
    public Promise<EntityList<AisleEntity>> deleteAllHidden(long listId) {
      return orm().delete(AisleEntity.class, "list_id = ? AND is_visible = 0 AND _id <> ?", listId, orm().otherAisleId());
    }

    /**
     * Deletes aisles of the list that no item, product, history item or recipe item references,
     * either directly or through their parent. The union subquery is spliced into both %s slots
     * with String.format before binding, so only two ? remain. The other aisle's id is bound first
     * because _id <> ? comes first in the condition.
     */
    public Promise<EntityList<AisleEntity>> deleteAllEmpty(long listId) {
      String condition = "_id <> ? AND list_id = ? AND _id NOT IN (%s) AND (parent_id IS NULL OR parent_id NOT IN (%s))";
      String sql = "SELECT DISTINCT aisle_id FROM items UNION SELECT DISTINCT aisle_id FROM products UNION SELECT DISTINCT aisle_id FROM history_items UNION SELECT DISTINCT aisle_id FROM recipe_items ";
      condition = String.format(condition, sql, sql);
      return orm().delete(AisleEntity.class, condition, orm().otherAisleId(), listId);
    }

    /**
     * Loads the list's aisles ordered by name and passes that list to normalizeOrderIdx, all
     * inside one transaction.
     */
    public Promise<Boolean> sortByName(final long listId) {
      return orm().inTransaction(new MightyORM.MightyTransactionRunnable<Boolean>("Sort aisles by name") {
        @Override
        public void run() {
          EntityList<AisleEntity> aisles = orm().aisleService().selectAislesOfListSortedBy(listId, "name").get();
          orm().entityService().normalizeOrderIdx(aisles);
        }
      });

    }

    /**
     * Does nothing when no list has that id. Otherwise it clears the list's aisle config when
     * canConfigAisles allows, then deletes every aisle stored under the list id, with no exclusion
     * for the other aisle.
     */
    public Promise<Boolean> resetAislesForList(final long listId) {
      return orm().inTransaction(new MightyORM.MightyTransactionRunnable<Boolean>("Reset aisles for list") {
        @Override
        public void run() {
          ListEntity list = orm().selectOne(ListEntity.class, listId).get();
          if (list != null) {
            if (list.canConfigAisles()) {
              list.aisleConfigId().setNull();
            }
            orm().delete(AisleEntity.class, "list_id = ?", list.getId());
          }
        }
      });
    }

    /**
     * The shared list is never reset; an already finished promise is returned instead of running a
     * transaction.
     */
    public Promise<Boolean> resetAislesForList(ListEntity list) {
      return list.getId() == orm().anyListId() ? new Promise<Boolean>().finish() : resetAislesForList(list.getId());
    }

    public Promise<Boolean> customizeAislesForList(final ListEntity list) {
      return customizeAislesForList(list, true);
    }

    /**
     * Returns a finished promise without work when the list is the shared list or is already
     * customized. Otherwise it reloads the list inside the transaction and points its aisle config
     * at itself. When copyAnyListAisles is set, it creates one copy per shared aisle, carrying
     * name, order_idx and is_visible, with parent_id set to the source id and the list's account
     * id. Each get() waits for a copy to be created before the next one starts.
     */
    public Promise<Boolean> customizeAislesForList(final ListEntity listId, final boolean copyAnyListAisles) {
      return listId.isAnyList() || listId.isCustomizedAisles() ?
          new Promise<Boolean>().finish() :
          orm().inTransaction(new MightyORM.MightyTransactionRunnable<Boolean>("Customize aisles") {
            @Override
            public void run() {
              ListEntity list = orm().selectOne(listId.getClass(), listId.getId()).get();
              if (list.canConfigAisles()) {
                list.aisleConfigId().set(list.getId());
              }
              if (copyAnyListAisles) {
                EntityList<AisleEntity> aisles = orm().aisleService().selectAislesOfList(orm().anyListId()).get();
                for (final AisleEntity e: aisles) {
                  orm().newEntity(AisleEntity.class, new RenvaTro.EntityCreator<AisleEntity>() {
                    @Override public void populate(AisleEntity newAisle) {
                      newAisle.setField("parent_id", e.getId());
                      newAisle.setField("list_id", list.getId());
                      newAisle.setName(e.getName());
                      newAisle.setField("order_idx", e.getFieldLong("order_idx"));
                      newAisle.setField("is_visible", e.getFieldLong("is_visible"));
                      newAisle.accountId().set(list.accountId());
                    }
                  }).get();
                }
              }
            }
          });
    }

    /**
     * A missing list counts as not customized.
     */
    public boolean isCustomizedList(long listId) {
      ListEntity list = orm().selectOne(ListEntity.class, listId).get();
      return list != null && list.isCustomizedAisles();
    }

    /**
     * Returns the effective aisle config id for the listId.
     */
    public long getAislesConfigFor(long listId) {
      ListEntity list = orm().selectOne(ListEntity.class, listId).get();
      return list.getEffectiveAisleConfigId();
    }

    /**
     * Lists the shared list's aisles; with isAddBlankRecord an unsaved blank entity is put at
     * index 0, so it is always the first entry.
     */
    public EntityList<? extends Entity> queryParentAisles(boolean isAddBlankRecord) {
      EntityList<AisleEntity> listing = orm().select(AisleEntity.class).where("list_id = ?", orm().anyListId()).get();
      if (isAddBlankRecord) {
        AisleEntity blank = orm().newEntity(AisleEntity.class);
        listing.add(0, blank);
      }
      return listing;
    }


    /**
     * Lists whose aisles config is not 'Any List', plus 'Any List' itself
     */
    public Promise<EntityList<ListEntity>> selectListsWithCustomizedAisles() {
      return orm().select(ListEntity.class)
        .where("aislesconfig_id <> ? OR _id = ?", orm().anyListId(), orm().anyListId())
        .promise();
    }

    /** aisle of a list sorted by order_idx */
    public Promise<EntityList<AisleEntity>> selectAislesOfList(long listId) {
      return selectAislesOfListSortedBy(listId, "order_idx");
    }


    /** Returns aisle of a list sorted by a given field name */
    public Promise<EntityList<AisleEntity>> selectAislesOfListSortedBy(long listId, String fieldName) {
      // fieldName goes straight into orderBy, so it must be a column name of the aisles table.
      return orm().select(AisleEntity.class)
        .where("list_id = ?", listId)
        .orderBy(fieldName).promise();
    }

    /** count of lists with customized aisles */
    public long getCustomizedListCount() {
      // Counts the 'Any List' row, plus non-system lists with their own
      // aisle config.
      return orm().countOf(ListEntity.class)
        .where("_id = ?    OR (aislesconfig_id <> ? AND is_system = 0) ",
            orm().anyListId(), orm().anyListId())
        .get();
    }

    /**
     * Picks the account's system aisle, checking rows in _id order. If there are several, the one
     * with the lowest _id is kept and each of the others has is_system cleared and is saved in the
     * current transaction. For example, ids 4, 9 and 12 return 4 and demote 9 and 12. If there are
     * none, a new one is created.
     */
    public AisleEntity ensureOtherAisleEntity(long accountId) {
      EntityList<AisleEntity> others = orm().select(AisleEntity.class).where("is_system = 1 AND account_id = ?", accountId).orderBy("_id").get();
      AisleEntity other;

      if (others.size() == 1) {
        other = others.get(0);
      } else if (others.size() > 1) {
        for (int idx = 1; idx < others.size(); idx++) {
          AisleEntity entity = others.get(idx);
          entity.isSystem().set(false);
          orm().transaction().save(entity);
        }
        other = others.get(0);
      } else {
        other = createOtherAisleEntity(accountId);
      }
      return other;
    }

    /**
     * Sets both name and default_name to the same resource title, marks the aisle as system and
     * ties it to the account; no list_id is set here.
     */
    public AisleEntity createOtherAisleEntity(final long accountId) {
      return orm().newEntity(AisleEntity.class, new RenvaTro.EntityCreator<AisleEntity>() {
        @Override public void populate(AisleEntity newEntity) {
          newEntity.name().set(Rx.string(R.string.title_other_aisle));
          newEntity.defaultName().set(Rx.string(R.string.title_other_aisle));
          newEntity.isSystem().set(true);
          newEntity.accountId().set(accountId);
        }
      }).get();
    }

    /** selects aisles which should be displayed in the list editing UI */
    public Promise<EntityList<AisleEntity>> selectAislesForUILookup(final long listId) {
      // Selects aisles stored under the list's effective aisle config id rather than under the
      // list's own id. It prepends the other aisle when neither it nor a copy of it is present.
      // The result is set on the promise explicitly because run returns nothing.
      return orm().inTransaction(new MightyORM.MightyTransactionRunnable<EntityList<AisleEntity>>("Select aisles for UI lookup") {
        @Override
        public void run() {
          ListEntity list = orm().selectOne(ListEntity.class, listId).get();
          long aisleconfigId = list.getEffectiveAisleConfigId();

          EntityList<AisleEntity> aisles = orm().select(AisleEntity.class).where("list_id = ?", aisleconfigId).get();

          if (!hasOtherAisle(aisles)) {
            AisleEntity otherAisle = orm().selectOne(AisleEntity.class, orm().otherAisleId()).get();
            aisles.add(0, otherAisle);
          }

          promise().set(aisles);
        }
      });
    }

    /**
     * A list counts as having the other aisle when it contains that aisle itself or a customized
     * copy whose parent_id equals its id.
     */
    public boolean hasOtherAisle(EntityList<AisleEntity> listing) {
      Long otherId = orm().otherAisleId();
      for (AisleEntity e: listing) {
        if (e.getId() == otherId || otherId.equals(e.parentId().getLong())) {
          return true;
        }
      }
      return false;
    }

    /**
     * True when the list holds the aisle itself or a customized copy whose parent_id is that
     * aisle.
     */
    public boolean isListHasAisle(long currentListId, long aisleId) {
      return orm().countOf(AisleEntity.class).where("list_id = ? AND (_id = ? OR parent_id = ?)", currentListId, aisleId, aisleId).get() > 0;
    }

    /**
     * Copies only name and list id, and keeps the order of selected. The copied entities are
     * collected into the list that the returned promise delivers.
     */
    public Promise<EntityList<AisleEntity>> copyAisles(final List<AisleEntity> selected, final long fromListId, final long toListId) {
      return orm().inTransaction(new MightyORM.MightyTransactionRunnable<EntityList<AisleEntity>>("Copy aisles from other list") {
        @Override
        public void run() {
          EntityList<AisleEntity> result = new EntityList<AisleEntity>();

          for (final AisleEntity src : selected) {
            AisleEntity copy = orm().newEntity(AisleEntity.class, new RenvaTro.EntityCreator<AisleEntity>() {
              @Override public void populate(AisleEntity newAisle) {
                newAisle.name().set(src.name().get());
                newAisle.listId().set(toListId);
                if (toListId != orm().anyListId()) {
                  /* only for custom aisles, not copying aisles for 'any list' */
                  newAisle.parentId().set(src.getId());
                }
              }
            }).get();

            result.add(copy);
          }
          promise().set(result);
        }
      });

    }
  }

  /**
   * Non-static inner class, so each instance belongs to the AisleEntity that created it; it
   * reports only list_id changes.
   */
  class AisleFieldChangeListener extends OnEntityFieldChangeObserver<AisleEntity> {
    public AisleFieldChangeListener(AisleEntity dataset) {
      super(dataset);
    }

    @Override
    protected boolean onFieldChanged(String fieldName, String oldValue, String newValue) {
      return "list_id".equals(fieldName);
    }
  }
}
