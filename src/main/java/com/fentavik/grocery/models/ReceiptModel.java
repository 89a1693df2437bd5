/*
 * Stores shopping receipts and their totals. createHistoryFromList turns a list's cart into one
 * receipt row plus a history_items row per cart item. onLazyStatUpdates recomputes count, price
 * and tax totals from those history rows. Deletes remove history items together with their
 * receipts inside one undo batch, and a lazily loaded cache from the options table identifies the
 * system receipts.
 */
package com.fentavik.grocery.models;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.grocery.ui.UIHelperMG;

import java.util.ArrayList;
import java.util.List;

public class ReceiptModel extends BaseModel {
	public static final String NAME = "name";
	public static final String STORE_ID = "store_id";
	public static final String TOTAL_TAX = "total_tax";
	public static final String TOTAL_PRICE = "total_price";
	public static final String TOTAL_ITEMS = "total_items";
	public static final String CALC_TIME = "calc_time";
	public static final String CALC_DATE = "calc_date";
	public static final String LIST_ID = "list_id";
	public static final String CREATED = "created";
	public static final String UPDATED = "updated";
	public static final String IS_SYSTEM = "is_system";
	static final String TABLE_NAME = "receipts";

	public static final String[] DEFAULT_PROJECTION = new String[] { "_id",
			NAME, LIST_ID, STORE_ID, TOTAL_ITEMS, TOTAL_PRICE, TOTAL_TAX,
			CREATED, UPDATED, IS_SYSTEM, };

	private static final String RECEIPT_ID = "receipt_id";

	public static final int RECEIPT_HISTORY_ALL = 0;
	public static final int RECEIPT_HISTORY_RECENT = 1;
	public static final int RECEIPT_HISTORY_TOP = 2;

	/**
	 * Lazily filled from the options table and indexed by the RECEIPT_HISTORY_* constants; once
	 * loaded it is never reloaded here.
	 */
	private static long[] _systemReceipts = null;
	private static final String HISTORY_ALL_ID = "history_all_id";
	private static final String HISTORY_RECENT_ID = "history_recent_id";
	private static final String HISTORY_TOP_ID = "history_top_id";

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
	@Override
	public String[] getDefaultProjection() {
		return DEFAULT_PROJECTION;
	}
	
	@Override
	protected void onBeforeInsert(ContentValues initialValues) {
		super.onBeforeInsert(initialValues);
		// Both timestamps are set from the same single reading of the current time.
		String now = FormatHelper.formatDbDate();
		ensureFieldValue(initialValues, CREATED, now);
		ensureFieldValue(initialValues, UPDATED, now);
	}

	public Cursor queryReceipts() {
		// With no history, the "0=1" filter returns an empty cursor that still has the same
		// columns. Otherwise system receipts come first, then newest, then by name.
		if (HistoryItemModel.isThereAnyHistory()) {
			return query(getUri(), getDefaultProjection(), null, null, IS_SYSTEM
					+ " DESC, " + CREATED + " DESC, " + NAME);
		}
		return query(getUri(), getDefaultProjection(), "0=1", null, null);
	}
	
	@Override
	public void onPopulateBindings(DataSetBinding binding) {
		super.onPopulateBindings(binding);

		binding.addBinding(NAME, R.id.EditName);

		// CALC_DATE and CALC_TIME are not table columns; onGetFieldValue derives both from
		// CREATED.
		binding.addBinding(CALC_DATE, R.id.EditCreatedDate);

		binding.addBinding(CALC_TIME, R.id.EditCreatedTime);
	}

	@Override
	public void bindEditActivity(DataSetBinding binding, Activity a) {
		super.bindEditActivity(binding, a);
		long itemsCount = getFieldLong(TOTAL_ITEMS);
		float subtotal = getFieldFloat(TOTAL_PRICE);
		float taxes = getFieldFloat(TOTAL_TAX);
		// Example: subtotal 10.00 and taxes 0.80 give a total of 10.80 beside the item count.
		float total = subtotal + taxes;

		String stats = FormatHelper.getSubtotalString(
				getString(R.string.title_subtotal), subtotal,
				getString(R.string.title_taxes), taxes)
				+ "\n"
				+ FormatHelper.getStatsString(
						getString(R.string.title_total), itemsCount, total);

		UIHelperMG.bindView(stats, a, R.id.HelpNoticeText);
	}
	
	@Override
	public String onGetFieldValue(DataSet dataset, String fieldName, String value) {
		if (CALC_DATE.equals(fieldName)) {
			return FormatHelper.formatDate(FormatHelper.parseDbDate(dataset.getField(CREATED)));
		} else if (CALC_TIME.equals(fieldName)) {
			return FormatHelper.formatTime(FormatHelper.parseDbDate(dataset.getField(CREATED)));
		}
		return super.onGetFieldValue(dataset, fieldName, value);
	}
	
	/**
	 * The receipt row is committed first because its id is needed to link every history item; if
	 * the id is 0 or below, a message is shown and no items are copied.
	 */
	public boolean createHistoryFromList(long listId) {
		long receiptId = 0;
		DataSet receipt = create();
		try {
			receipt.setField(NAME, ListModel.getListName(listId));
			receipt.setField(LIST_ID, listId);
			receipt.commit();
			receiptId = receipt.getId();
		} finally {
			receipt.close();
		}
		if (receiptId <= 0) {// error
			TaltaLioCommands.toastMessage(R.string.msg_could_not_insert_receipt);
			return false;
		}

		DataSet items = new ItemModel().openCartList(listId);

		try {
			while (items.moveToNext()) {
				HistoryItemModel historyItem = new HistoryItemModel();

				historyItem.setField(RECEIPT_ID, receiptId);
				historyItem.setField(LIST_ID, listId);
				historyItem.copyFields(items, ItemModel.HISTORY_AND_LINK_COPY_FIELDS);
				historyItem.commit();
				// Each history item model is closed right after its commit, so only one is open at
				// a time.
				historyItem.close();
			}
		} finally {
			items.close();
		}
		
		return true;
	}

	@Override
	public void onLazyStatUpdates(List<Long> lazyStatUpdates) {
		ReceiptModel m = new ReceiptModel();
		if (lazyStatUpdates == null) {
			String[] c = new String[] { "_id" };
			Cursor l = m.query(m.getUri(), c, null, null, null);
			lazyStatUpdates = new ArrayList<Long>();

			while (l.moveToNext()) {
				Long id = DataSet.getFieldLong(l, "_id");
				lazyStatUpdates.add(id);
			}
			l.close();
		}

		ContentValues cv = new ContentValues();
		for (Long id : lazyStatUpdates) {
			// Price total is the price sum minus the discount sum, e.g. prices 3 and 5 with
			// discounts 1 and 0 give 7. The LEFT JOIN keeps a receipt with no items, giving count
			// 0 and null sums.
			String st = 
					"SELECT \tCOUNT(I._id) AS "
					+ TOTAL_ITEMS
					+ ", \tSUM(I.price) - SUM(I.discount_amount) AS "
					+ TOTAL_PRICE
					+ ", \tSUM(I.tax_amount) AS "
					+ TOTAL_TAX
					+ " "
					+ "FROM receipts R LEFT JOIN history_items I ON I.receipt_id = R._id "
					+ "WHERE R._id = ? " + "GROUP BY R._id";
			Cursor c = getDB().rawQuery(st, new String[] { String.valueOf(id) });
			// An id with no receipt row yields no row and is skipped; the ContentValues object is
			// cleared and reused for each receipt.
			if (c.moveToFirst()) {
				cv.clear();
				cv.put(TOTAL_ITEMS, DataSet.getFieldLong(c, TOTAL_ITEMS));
				cv.put(TOTAL_PRICE, DataSet.getFieldFloat(c, TOTAL_PRICE));
				cv.put(TOTAL_TAX, DataSet.getFieldFloat(c, TOTAL_TAX));

				Uri uri = m.getUri(id.longValue());

				m.update(uri, cv, null, null);
			}
			c.close();
		}
	}

	/**
	 * Returns the RECEIPT_HISTORY_* index (0 to 2) whose stored id equals receiptId, or -1 if none
	 * does. Only the first row of options is read.
	 */
	public static int getSystemReceiptType(long receiptId) {
		if (_systemReceipts == null) {
			_systemReceipts = new long[3];
			Cursor c = getDB().rawQuery("SELECT * FROM options", null);
			if (c.moveToFirst()) {
				_systemReceipts[RECEIPT_HISTORY_ALL] = DataSet.getFieldLong(c, HISTORY_ALL_ID);
				_systemReceipts[RECEIPT_HISTORY_RECENT] = DataSet.getFieldLong(c, HISTORY_RECENT_ID);
				_systemReceipts[RECEIPT_HISTORY_TOP] = DataSet.getFieldLong(c, HISTORY_TOP_ID);
			}
			c.close();
		}
		for (int i = 0; i < _systemReceipts.length; i++) {
			if (_systemReceipts[i] == receiptId) {
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public int delete(long id) {
		// Grouping both deletes in one undo batch makes them undo together; ending the batch in
		// finally closes it even when a delete throws.
		UndoManager.startUndoBatch("Delete Receipt");
		try {
			int res = 0;
			HistoryItemModel histItem = new HistoryItemModel();
			// The receipt's history items are removed before the receipt itself, and the result
			// adds up the rows from both deletes.
			res += histItem.delete(histItem.getUri(), "receipt_id = ?", new String[] { String.valueOf(id) });
			res += super.delete(id);
			return res;
		} finally {
			UndoManager.endUndoBatch();
		}
		
	}

	@Override
	public int deleteAll() {
		UndoManager.startUndoBatch("Delete all Receipts");
		try {
			int res = 0;
			HistoryItemModel histItem = new HistoryItemModel();
			// Every history item is removed, but only non-system receipts, so the system receipts
			// stay and end up empty.
			res += histItem.deleteAll();
			res += delete(getUri(), IS_SYSTEM + " = 0", null);
			return res;
		} finally {
			UndoManager.endUndoBatch();
		}
	}

}
