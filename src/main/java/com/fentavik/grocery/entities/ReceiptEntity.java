/*
 * Maps the receipts table. A receipt stamps its created and updated times on insert, derives
 * display date and time from created, and loads its HistoryItemEntity children by receipt_id.
 * HistoryService runs each multi-step history operation inside one named transaction: clearing
 * history, recomputing receipt totals, copying a receipt's items back into a list, and turning a
 * list's checked items into a new receipt with history items.
 */
package com.fentavik.grocery.entities;

import com.fentavik.grocery.app.MightyEntity;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.lib.Promise;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.SweetField;
import com.renvatro.main.RenvaTro;
import com.renvatro.main.RenvaTroService;

import java.util.Collection;
import java.util.List;

public class ReceiptEntity extends MightyEntity implements ModelFields.ReceiptModelFields, Entity.SyncWithCloud {

	public ReceiptEntity(RenvaTro ormObject) {
		super(ormObject);
	}
	
	@Override
	public String getTableName() {
		return "receipts";
	}

	public SweetField created() {
		return field("created");
	}

	public SweetField totalPrice() {
		return field("total_price");
	}

	public SweetField totalTax() {
		return field("total_tax");
	}

	public SweetField totalItems() {
		return field("total_items");
	}

	public SweetField isSystem() {
		return field("is_system");
	}

	@Override
	public void onBeforeInsert() {
		super.onBeforeInsert();
		
		// One timestamp is taken and passed for both fields, so a new receipt's created and
		// updated values agree.
		String now = FormatHelper.formatDbDate();
		
		ensureFieldValue("created", now);
		ensureFieldValue("updated", now);
	}

	@Override
	public String format(String name, String defaultValue) {
		// calc_date and calc_time are both derived from the created column; any other name falls
		// through to the superclass.
		if ("calc_date".equals(name)) return FormatHelper.formatDate(field("created").getDate());
		else if ("calc_time".equals(name)) return FormatHelper.formatTime(field("created").getDate());
		else return super.format(name, defaultValue);
	}

	private Class<? extends AbsItemEntity> getChildEntityClass() {
		return HistoryItemEntity.class;
	}

	private Object getChildFieldReferenceToParent() {
		return "receipt_id";
	}

	@SuppressWarnings("unchecked")
	public EntityList<? extends AbsItemEntity> childItems() {
		String selection = String.format("%s = ?", getChildFieldReferenceToParent());
		Class<? extends AbsItemEntity> c = getChildEntityClass();
		// Children are found only by receipt_id equal to this receipt's id; account filtering is
		// turned off for this select.
		return (EntityList<? extends AbsItemEntity>) orm().select(c 
		).where(selection, id()).setIsFilterByAccount(false).get();
	}
	
	public static class HistoryService extends RenvaTroService {
		
		public HistoryService(RenvaTro ormObject) {
			super(ormObject);
		}

		public Promise<Long> deleteAllHistory() {
			return orm().inTransaction(new RenvaTro.TransactionRunnable<Long>("Delete all History") {
				@Override
				public void run() {
					// Every history item is deleted, but only receipts with is_system = 0; the
					// returned count adds both, so 12 items and 3 receipts give 15.
					long nhc = orm().delete(HistoryItemEntity.class, null, (Object[])null).get().size();
					long nrc = orm().delete(ReceiptEntity.class, "is_system = 0", (Object[])null).get().size();
					nhc += nrc;
					promise().set(nhc);
				}
			});
		}

		public void updateStats(final Collection<Long> changedIds) {
			orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Update History stats") {
				@Override
				public void run() {
					EntityList<ReceiptEntity> listing = orm().select(ReceiptEntity.class).where(
							"_id IN (??1)", changedIds
					).get();
					for (ReceiptEntity r : listing) {
						// The LEFT JOIN with GROUP BY gives one row even for a receipt without
						// items, with total_items 0. The total price is prices minus discounts:
						// items priced 5 and 3 with discounts 1 and 0 give 7.
						List<Entity> stats = orm().rawQuery(Entity.class,
									"SELECT " +
									"	COUNT(I._id) AS total_items, " +
									"	SUM(I.price) - SUM(I.discount_amount) AS total_price, " +
									"	SUM(I.tax_amount) AS total_tax " +
									"FROM receipts R " +
									"LEFT JOIN history_items I ON I.receipt_id = R._id " +
									"WHERE R._id = ? GROUP BY R._id").where(
											r.getId()
									).get();
						for (Entity e : stats) {
							// Only the three total columns are copied from the stats row onto the
							// receipt entity.
							r.copyFields(e, new String[] {"total_items", "total_price", "total_tax"});
						}
					}
				}
			}).awaitSafe();
		}

		public Promise<Boolean> addReceiptItemsToCurrentList(final long receiptId, final long currentListId) {
			return orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Add history items from receipt") {
				@Override
				public void run() {
					EntityList<HistoryItemEntity> items = orm().select(HistoryItemEntity.class).where(
							"receipt_id = ?", receiptId).get();
					for (HistoryItemEntity hi : items) {
						// Each history item of the receipt is copied into the target list through
						// copyToList.
						hi.copyToList(currentListId);
					}
				}
			});
		}

		public Promise<Boolean> createHistoryFromList(final long listId) {
			return orm().inTransaction(new MightyORM.MightyTransactionRunnable<Boolean>("Create History From List") {
				@Override
				public void run() {
					ReceiptEntity receipt = orm().newEntity(ReceiptEntity.class, new RenvaTro.EntityCreator<ReceiptEntity>() {
						@Override
						public void populate(ReceiptEntity entity) {
							// The receipt takes the list's current name and its list_id.
							entity.setField("name", orm().listService().getListName(listId));
							entity.setField("list_id", listId);
						}
					}).get();
					// Kept in a final local so the per-item creators below can capture it.
					final Long receiptId = receipt.getId();
					EntityList<? extends Entity> checkedItems = orm().shoppingListService().selectCheckedItems(listId);
					for (final Entity item : checkedItems) {
						orm().newEntity(HistoryItemEntity.class, new RenvaTro.EntityCreator<HistoryItemEntity>() {
							@Override
							public void populate(HistoryItemEntity entity) {
								entity.setField("receipt_id", receiptId);
								entity.setField("list_id", listId);
								// Each checked item becomes one history item linked to the new
								// receipt and list, copying the HISTORY_AND_LINK_COPY_FIELDS
								// columns.
								entity.copyFields(item, ModelFields.ItemModelConsts.HISTORY_AND_LINK_COPY_FIELDS);
							}
						});
					}
					// The promise is true when the new receipt has an id.
					promise().set(receiptId != null);
				}
			});
		}

	}

}
