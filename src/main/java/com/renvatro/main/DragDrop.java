/*
 * Computes new order indexes after a row is dragged from one position to another in a list that
 * may mix group headers with records. Callers add headers and records in display order, call
 * dragDrop, then read the changed indexes from resultOrderIdxValues. When the record lands in
 * another group, they also read the target id, groupId and values. Each dragDrop call clears the
 * previous results first.
 */
package com.renvatro.main;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DragDrop<T>
{
	/**
	 * Spacing used when renumbering a group; half of it is the step taken beyond the first or last
	 * record.
	 */
	public static final int ORDER_GAP = 1024;
	public static class DragDropRecord<T> {
		T id;
		long orderIdx;
		boolean isGroup;
		String groupId;
		EntityValues groupValues;

		protected DragDropRecord() {
		}

		public DragDropRecord(final T id, long orderIdx) {
			this.id = id;
			this.orderIdx = orderIdx;
		}
		public DragDropRecord(final T id, long orderIdx, final String groupId, EntityValues groupValues) {
			this.id = id;
			this.orderIdx = orderIdx;
			this.groupId = groupId;
			this.groupValues = groupValues;
		}

		/**
		 * True only for two non-header records with equal group ids; two null ids count as equal.
		 */
		public boolean isRecordsOfSameGroup(DragDropRecord<T> below) {
			return !isGroup && !below.isGroup && TextUtils.equals(groupId, below.groupId);
		}
	}

	protected List<DragDropRecord<T>> records = new ArrayList<DragDropRecord<T>>();
	protected Map<T, Long> orderIdxValues = new HashMap<T, Long>();
	protected EntityValues values;
	private DragDropRecord<T> lastGroup;
	public T id;
	public String groupId;

	public DragDrop() {}
	public Map<T, Long> resultOrderIdxValues() {
		return orderIdxValues;
	}
	public Map<T, String> resultOrderIdxValuesString() {
		Map<T, String> result = new HashMap<T, String>();
		for (T id : orderIdxValues.keySet()) {
			result.put(id, String.valueOf(orderIdxValues.get(id)));
		}
		return result;
	}
	public EntityValues resultUpdateValues() {
		return values;
	}

	public void addGroup(final String groupId, EntityValues groupValues) {
		DragDropRecord<T> r = new DragDropRecord<T>(null, 0, groupId, groupValues);
		r.isGroup = true;
		records.add(r);
		lastGroup = r;
	}
	public void addRecord(T id, long orderIdx) {
		DragDropRecord<T> r;
		// Records added after addGroup inherit that header's group id and values.
		if (lastGroup == null)
			r = new DragDropRecord<T>(id, orderIdx);
		else
			r = new DragDropRecord<T>(id, orderIdx, lastGroup.groupId, lastGroup.groupValues);
		records.add(r);
	}
	public void addRecord(T id, long orderIdx, final String groupId,
			EntityValues groupValues) {
		DragDropRecord<T> r = new DragDropRecord<T>(id, orderIdx, groupId, groupValues);
		records.add(r);
	}
	public void dragDrop(int from, int to) {
		orderIdxValues.clear();
		id = null;
		values = null;
		if (from < 0 || to < 0 || from >= records.size() || to >= records.size())
			return;
		if (from == to)
			return;
		DragDropRecord<T> above;
		DragDropRecord<T> below;

		final DragDropRecord<T> rec = records.get(from);
		DragDropRecord<T> topRecord = records.get(0);
		// Dropping on top of a leading header places the record just below it.
		if (to == 0 && topRecord.isGroup)
			to = 1;
		// Moving up, the record lands between rows to-1 and to; moving down, the rows in between
		// shift up, so it lands between to and to+1.
		if (from > to) {
			if (to - 1 >= 0)
				above = records.get(to - 1);
			else above = null;
			below = records.get(to);
		} else if (from < to) {
			above = records.get(to);
			if (to + 1 < records.size())
				below = records.get(to + 1);
			else
				below = null;
		} else
			return;

		// The group comes from the row above, or from the row below when the record lands at the
		// very top; a header's own group id counts.
		final DragDropRecord<T> group = above != null ? above : below;
		if (!TextUtils.equals(rec.groupId, group.groupId)) {
			id = rec.id;
			groupId = group.groupId;
			values = group.groupValues;
		}
		long newOrderIdx = rec.orderIdx;
		if (above != null && below != null && above.isRecordsOfSameGroup(below)) {
			if (above.orderIdx < rec.orderIdx && rec.orderIdx < below.orderIdx) // already between its new neighbours
				newOrderIdx = rec.orderIdx;
			else if (below.orderIdx - above.orderIdx > 1) // A 20 ... C 26 -> B 23
				newOrderIdx = (long) ((below.orderIdx + above.orderIdx) / 2);
			else { // no room between neighbours: renumber the group, then take the midpoint
				// Example: neighbours at 3072 and 3073 leave no room, so the group is renumbered
				// 1024, 2048, ... in list order. The midpoint of the neighbours' new values is
				// then taken, e.g. 3072 and 4096 give 3584.
				normalizeOrderIdx(above.groupId);
				long aboveOrderIdx = orderIdxValues.get(above.id);
				long belowOrderIdx = orderIdxValues.get(below.id);
				newOrderIdx = (long) ((aboveOrderIdx + belowOrderIdx) / 2);
			}
		} else if (above == null || above.isGroup) {
			newOrderIdx = getMinOrderIdx(group.groupId, rec.orderIdx, ORDER_GAP / 2);
		} else if (below == null || below.isGroup) {
			newOrderIdx = getMaxOrderIdx(group.groupId, rec.orderIdx, ORDER_GAP / 2);
		}

		// Only a changed index is reported, so an empty result means there is nothing to write.
		if (newOrderIdx != rec.orderIdx) {
			orderIdxValues.put(rec.id, newOrderIdx);
		}
	}

	private long getMinOrderIdx(final String groupId, long def, long delta) {
		long result = def;
		boolean found = false;
		for (DragDropRecord<T> r : records) {
			if (TextUtils.equals(groupId, r.groupId) && !r.isGroup) {
				if (!found || r.orderIdx < result) {
					result = r.orderIdx;
					found = true;
				}
			}
		}
		// If the record is already below every index, def is kept; an empty group also keeps def.
		if (found && def >= result)
			result = result - delta;
		else
			result = def;
		return result;
	}
	private long getMaxOrderIdx(final String groupId, long def, long delta) {
		long result = def;
		boolean found = false;
		for (DragDropRecord<T> r : records) {
			if (TextUtils.equals(groupId, r.groupId)) {
				if (!found || r.orderIdx > result) {
					result = r.orderIdx;
					found = true;
				}
			}
		}
		if (found && def <= result)
			result = result + delta;
		else
			result = def;
		return result;
	}

	private void normalizeOrderIdx(final String groupId) {
		long i = ORDER_GAP;
		for (DragDropRecord<T> r : records) {
			if (TextUtils.equals(groupId, r.groupId) && !r.isGroup) {
				orderIdxValues.put(r.id, i);
				i += ORDER_GAP;
			}
		}
	}
}
