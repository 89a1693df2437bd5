/*
 * Feeds the history screen's tree, with receipts as groups and history items as children. Two
 * synthetic receipts, All History and Recent Items, head the group list. selectHistoryItems
 * recognises them by their negative ids and runs aggregate queries for them instead of a receipt
 * filter. Each loaded child row gets the adapter's destination list and that list's items in its
 * cache. Changes to receipts or history items trigger a refresh of the tree.
 */
package com.fentavik.grocery.entities;

import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.renvatro.main.EntityFields;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

public class HistoryTreeAdapter extends EntityTreeAdapter<ReceiptEntity, HistoryItemEntity> implements EntityFields {
/**
 * Negative ids mark the two synthetic groups, and selectHistoryItems branches on them.
 */
public static final long ID_ALL_HISTORY = -1;
public static final long ID_RECENT_HISTORY = -2;

/**
 * Id of the list that history items are compared against. It is attached to every child row.
 */
protected Long mDestinationListId;

public HistoryTreeAdapter(MightyORM orm, Long listId) {
  super(orm);
  this.mDestinationListId = listId;
}

@Override
protected Promise<EntityList<ReceiptEntity>> createGroupListPromise() {
  return orm().inTransaction(new RenvaTro.TransactionRunnable<EntityList<ReceiptEntity>>("Select History Receipts") {
    public void run() {
      EntityList<ReceiptEntity> listing = orm().select(ReceiptEntity.class).where("is_system = 0").orderBy("is_system DESC, created DESC, name").get();
      // Inserted at positions 0 and 1, so the synthetic groups always come before the real
      // receipts.
      listing.add(0, createReceipt(ID_ALL_HISTORY, R.string.title_all_history));
      listing.add(1, createReceipt(ID_RECENT_HISTORY, R.string.title_recent_items));
      promise().set(listing);
    }

    ReceiptEntity createReceipt(final long id, final int resId) {
      ReceiptEntity result = orm().newEntity(ReceiptEntity.class, new RenvaTro.EntityCreator<ReceiptEntity>() {
        @Override
        public void populate(ReceiptEntity entity) {
          // Auto-save is disabled, and the negative id and system flag are set directly on the new
          // entity.
          entity.setIsAutoSaveEntity(false);
          entity.setId(id);
          entity.setName(Rx.string(resId));
          entity.isSystem().set(true);          
        }
      }).get();
      return result;
    }
  });
}

@Override
protected Promise<EntityList<HistoryItemEntity>> createChildListPromise(final long groupId) {
  Promise<EntityList<HistoryItemEntity>> p = orm().inTransaction(new MightyORM.MightyTransactionRunnable<EntityList<HistoryItemEntity>>("Select History Items") {
    public void run() {
      Promise<EntityList<HistoryItemEntity>> p = selectHistoryItems(groupId);
      // Select real working list
      ListEntity.ListService service = orm().listService();
      ListEntity destinationList = service.selectList(mDestinationListId).get();
      // The destination list and its items are loaded once per group, then shared by every row
      // below.
      EntityList<? extends AbsItemEntity> destinationListing = service.selectListingOf(destinationList);
      // Making sure cache is initialized
      EntityList<HistoryItemEntity> listing = p.get();
      // Applying destination list to rows
      for (HistoryItemEntity e : listing) {
        // Every history row gets the same destination list and listing in its cache.
        e.cache().setDestinationList(destinationList, destinationListing);
      }
      promise().set(listing);
    }

    protected Promise<EntityList<HistoryItemEntity>> selectHistoryItems(final long groupId) {
      if (groupId == ID_ALL_HISTORY) {
        // Keeps the row with the highest _id for each name and details pair. For example, three
        // "Milk, 1L" rows with ids 4, 9 and 12 collapse to id 12. The results are sorted by name.
        return orm().select(HistoryItemEntity.class).where("_id IN (SELECT MAX(_id) FROM history_items GROUP BY name, details)").orderBy("name").promise();
      } else if (groupId == ID_RECENT_HISTORY) {
        // Same de-duplication as All History, limited to rows whose created time is within the
        // last 30 days by SQLite's datetime.
        return orm().select(HistoryItemEntity.class).where("_id IN (SELECT MAX(_id) FROM history_items WHERE created > datetime('now', '-30 days') GROUP BY name, details)").orderBy("name").promise();
      }
      return orm().select(HistoryItemEntity.class).where("receipt_id = ?", new Object[] {Long.valueOf(groupId)}).orderBy("name").promise();
    }
  });
  return p;
}

@Override
protected Class<?>[] getObservedEntityClasses() {
  return new Class<?>[] {ReceiptEntity.class, HistoryItemEntity.class};
}

}
