package com.fentavik.lib;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Computes a new order index for one record dragged from one list position to another, between its
 * new neighbours. Results go into orderIdxValues (record id to new index) and, when the record
 * changes group, into id, groupId and values; callers must read them after each dragDrop call.
 */
public class DragDrop {

    /**
     * Spacing used when a group is renumbered, so later drops can land between neighbours without
     * another renumber. Half of it is the step used when a record goes before the first or after
     * the last of its group.
     */
    public static final int ORDER_GAP = 1024;

    public Long id;
    public String groupId;
    public ContentValues values;
    protected List<DragDropRecord> records = new ArrayList<DragDropRecord>();
    /**
     * Only the records whose index changes go in here: the dragged one alone, or the dragged one
     * plus every renumbered record of its group.
     */
    protected Map<Long, Long> orderIdxValues = new HashMap<Long, Long>();
    private DragDropRecord lastGroup;

    public Map<Long, Long> orderIdxValues() {
        return orderIdxValues;
    }

    /**
     * Add a new group so it can be used in addRecord without explicit group info attached to the record
     */
    public void addGroup(String groupId, ContentValues groupValues) {
        // Group header rows share the records list with real rows so that list positions match
        // on-screen positions; id and orderIdx of 0 are placeholders and are never written to
        // orderIdxValues.
        DragDropRecord r = new DragDropRecord(0L, 0L, groupId, groupValues);
        r.isGroup = true;
        records.add(r);
        lastGroup = r;
    }

    /**
     * Add new record to be drag-and-dropped
     * This method assumes that groups, if any, will be added first, and it will attach the last group info to the record as well
     */
    public void addRecord(long id, long orderIdx) {
        DragDropRecord r;
        if (lastGroup == null) {
            // No group has been added yet, so the record stays ungrouped (null groupId).
            r = new DragDropRecord(id, orderIdx);
        } else {
            r = new DragDropRecord(id, orderIdx, lastGroup.groupId, lastGroup.groupValues);
        }
        records.add(r);
    }

    /**
     * Add new record to be drag-and-dropped with explicit group info
     */
    public void addRecord(long id, long orderIdx, String groupId, ContentValues groupValues) {
        DragDropRecord r = new DragDropRecord(id, orderIdx, groupId, groupValues);
        records.add(r);
    }

    /**
     * from and to are positions in records as added, counting group headers. A range check failure
     * or from == to leaves every output cleared and changes nothing.
     */
    public void dragDrop(int from, int to) {
        // Outputs are reset first so a rejected drop never leaves the previous call's result
        // behind.
        orderIdxValues.clear();
        id = null;
        values = null;
        if (from < 0 || to < 0 || from >= records.size() || to >= records.size() || from == to) {
            return;
        }
        DragDropRecord rec = records.get(from);

        DragDropRecord topRecord = records.get(0);
        // A record cannot go above a leading group header; dropping at position 0 counts as
        // dropping just under it.
        if (to == 0 && topRecord.isGroup) {
            to = 1;
        }
        DragDropRecord above = null, below = null;
        // Moving up places the record before whatever is now at to; moving down places it after
        // it. So the neighbours are (to-1, to) going up and (to, to+1) going down.
        if (from > to) {
            if (to - 1 >= 0) {
                above = records.get(to - 1);
            }
            below = records.get(to);
        } else if (from < to) {
            above = records.get(to);
            if (to + 1 < records.size()) {
                below = records.get(to + 1);
            }
        } else {
            return;
        }
        // The neighbour above decides the target group; below is used only at the top of the list.
        // When to was bumped past a header and the list has two rows, above is that header.
        DragDropRecord group = above != null ? above : below;

        // Changing group is reported through id/groupId/values so the caller can update the group
        // columns; the order index alone cannot express the move.
        if (!TextUtils.equals(rec.groupId, group.groupId)) {
            this.id = rec.id;
            this.groupId = group.groupId;
            this.values = group.groupValues;
        }
        long newOrderIdx = rec.orderIdx;
        // Between two records of the same group. Example: above 1024, below 2048 gives
        // (1024+2048)/2 = 1536. Once the gap is 1 or less, the whole group is renumbered 1024,
        // 2048, ... and the midpoint is taken from the new values.
        if(above != null && below != null && above.isRecordsOfSameGroup(below)) {
            if(above.orderIdx < rec.orderIdx && rec.orderIdx < below.orderIdx) {
                // dropping in range - keep as is
                newOrderIdx = rec.orderIdx;
            } else if(below.orderIdx - above.orderIdx > 1) {
                // gap between; drop in the middle
                newOrderIdx = (below.orderIdx + above.orderIdx) / 2;
            } else {
                // no gap left; renumber the group first
                normalizeOrderIdx(above.groupId);
                // Both neighbours are in groupId and are not headers, so normalizeOrderIdx has
                // just put both into the map and unboxing cannot hit null.
                long aboveOrderIdx = orderIdxValues.get(above.id);
                long belowOrderIdx = orderIdxValues.get(below.id);
                newOrderIdx = (aboveOrderIdx + belowOrderIdx) / 2;
            }
        } else if(above != null && !above.isGroup) {
            // above is a record; if below is group or null, move after the last record of the group
            if (below == null || below.isGroup) {
                // Placed ORDER_GAP/2 (512) past the largest index in the group. If the record's
                // own index is already larger, it is kept as is.
                newOrderIdx = getMaxOrderIdx(group.groupId, rec.orderIdx, ORDER_GAP / 2);
            }
        } else {
            // above is group or null; move before the first record of the group
            newOrderIdx = getMinOrderIdx(group.groupId, rec.orderIdx, ORDER_GAP / 2);
        }
        // Only a real change is recorded, so the caller writes nothing when the record already
        // sits in range.
        if (newOrderIdx != rec.orderIdx) {
            orderIdxValues.put(rec.id, newOrderIdx);
        }
    }

    /**
     * Smallest orderIdx among non-header records of groupId, minus delta. The dragged record is
     * itself scanned, so def is returned unchanged only when it is already below every other
     * record or the group has no records.
     */
    private long getMinOrderIdx(String groupId, long def, long delta) {
        long result = def;
        boolean found = false;
        for (DragDropRecord r : records) {
            if (TextUtils.equals(groupId, r.groupId) && !r.isGroup) {
                if (!found || r.orderIdx < result) {
                    result = r.orderIdx;
                    found = true;
                }
            }
        }
        // preserve idx to keep order of results
        return found && def >= result ? result - delta : def;
    }

    /**
     * Unlike getMinOrderIdx, this scan also counts group headers, whose orderIdx is 0. A positive
     * def is therefore never changed by a header alone.
     */
    private long getMaxOrderIdx(String groupId, long def, long delta) {
        long result = def;
        boolean found = false;
        for (DragDropRecord r : records) {
            if (TextUtils.equals(groupId, r.groupId)) {
                if (!found || r.orderIdx > result) {
                    result = r.orderIdx;
                    found = true;
                }
            }
        }
        // preserve idx to keep order of results
        return found && def <= result ? result + delta : def;
    }

    /**
     * Gives every non-header record of the group, in list order, ORDER_GAP, 2*ORDER_GAP, ...; the
     * dragged record gets a value too, which dragDrop later overwrites.
     */
    private void normalizeOrderIdx(String groupId) {
        long i = ORDER_GAP;
        for (DragDropRecord r : records) {
            if (TextUtils.equals(groupId, r.groupId) && !r.isGroup) {
                orderIdxValues.put(r.id, i);
                i += ORDER_GAP;
            }
        }
    }

    public static class DragDropRecord {
        boolean isGroup;
        long id;
        long orderIdx;
        String groupId;
        ContentValues groupValues;

        protected DragDropRecord() { }

        public DragDropRecord(long id, long orderIdx) {
            this.id = id;
            this.orderIdx = orderIdx;
        }

        public DragDropRecord(long id, long orderIdx, String groupId, ContentValues groupValues) {
            this.id = id;
            this.orderIdx = orderIdx;
            this.groupId = groupId;
            this.groupValues = groupValues;
        }

        public boolean isRecordsOfSameGroup(DragDropRecord below) {
            // False if either side is a header, so a header is never treated as a neighbour for a
            // midpoint calculation.
            return !isGroup && !below.isGroup && TextUtils.equals(groupId, below.groupId);
        }
    }
}
