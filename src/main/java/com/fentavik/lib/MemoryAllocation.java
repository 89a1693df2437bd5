/*
 * Keeps a rough estimate of the memory held by tracked objects. Callers register an object with a
 * named AllocationRecord in one shared tracker, which holds the objects as weak keys, so an entry
 * disappears once its object is garbage-collected. Every add refreshes a one-line count and total.
 * toString recomputes that line when the entry count has changed, and details groups the live
 * records by name into sorted per-name counts and sizes. Every access to the map is synchronized
 * on the map itself.
 */
package com.fentavik.lib;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

public class MemoryAllocation
{
    private static MemoryAllocationTracker _instance;

    /**
     * Lazily creates the single shared tracker on the first call.
     */
    public static MemoryAllocationTracker tracker()
    {
        if (_instance == null)
        {
            _instance = new MemoryAllocationTracker();
        }
        return _instance;
    }

    /**
     * Per-name totals built by details(); compareTo orders them alphabetically by name for the
     * listing.
     */
    public static class AllocationDetails implements Comparable<AllocationDetails>
    {
        String name;
        int count = 0;
        int size = 0;


        @Override
        public String toString()
        {
            return String.format("* %s: [%d] %s", this.name,
                    this.count,
                    GenericUtils.formatByteSize(this.size, ""));
        }

        @Override
        public int compareTo(AllocationDetails another)
        {
            return this.name.compareTo(another.name);
        }
    }

    public static class MemoryAllocationTracker
    {
        /**
         * Weak keys: when a tracked object is collected, its record goes away without any call
         * here. That changes size(), which is how toString notices stale stats.
         */
        WeakHashMap<Object, AllocationRecord> allocations = new WeakHashMap<Object, AllocationRecord>();
        /**
         * Starting at -1 makes the first toString recompute the stats even when nothing has been
         * added.
         */
        int lastSize = -1;
        String stats;

        public void add(Object target, AllocationRecord rec)
        {
            if (target == null)
            {
                return;
            }
            synchronized (allocations)
            {
                allocations.put(target, rec);
                updateStats();
            }
        }

        /**
         * Records a generic object with a fixed 1000-byte bookkeeping base; a null target is
         * ignored.
         */
        public void add(Object target, String name)
        {
            if (target != null)
            {
                AllocationRecord rec = new AllocationRecord(name, 1000);
                add(target, rec);
            }
        }

        public void add(Bitmap bmp, String name)
        {
            AllocationRecord rec = new BitmapAllocationRecord(bmp, name);
            add(bmp, rec);
        }

        public void updateStats()
        {
            synchronized (allocations)
            {
                this.lastSize = allocations.size();
                int totalSize = 0;
                for (AllocationRecord rec : this.allocations.values())
                {
                    totalSize += rec.size();
                }
                this.stats = String.format("Mem: [%d] %s", this.lastSize,
                    GenericUtils.formatByteSize(totalSize, ""));
            }
        }

        public String details()
        {
            synchronized (allocations)
            {
                HashMap<String, AllocationDetails> result = new HashMap<String, AllocationDetails>();
                for (AllocationRecord rec : this.allocations.values())
                {
                    String name = rec.name();
                    AllocationDetails details = result.get(name);
                    if (details == null)
                    {
                        details = new AllocationDetails();
                        result.put(name, details);
                    }
                    details.name = name;
                    details.count ++;
                    details.size += rec.size();
                }

                // toString takes the same lock again, which Java monitors allow, and may refresh
                // the stats first.
                String memUsage1 = this.toString();
                String memUsage2 = DebugUtils.getMemoryUsage();
                List<AllocationDetails> tokens = new ArrayList<AllocationDetails>(result.values());
                Collections.sort(tokens);
                String text = (memUsage1 + " {" + memUsage2 + "}") + "\n"
                        + TextUtils.join("\n", tokens) + "\n";
                return text;
            }
        }

        @Override
        public String toString()
        {
            synchronized (allocations)
            {
                // add already refreshes the stats, so a count change seen here comes from
                // collected entries.
                int newSize = allocations.size();
                if (newSize != this.lastSize)
                {
                    updateStats();
                }
                return this.stats;
            }
        }
    }

    public static class BitmapAllocationRecord extends AllocationRecord
    {

        public BitmapAllocationRecord(Bitmap bmp, String name)
        {
            super(name, GenericUtils.sizeOf(bmp));
        }
    }

    public static class AllocationRecord
    {
        String stackTrace;
        private String _name;
        private int _size;

        /**
         * The estimate counts two bytes per character of the caller's stack trace and of the name,
         * plus the given base. A 500-character trace, the name "img" and a base of 1000 give 1000
         * + 1000 + 6 = 2006.
         */
        public AllocationRecord(String name, int managementObjectSize)
        {
            _name = name;
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            String stackTrace = TextUtils.join("\n", ste);
            this._size = stackTrace.length() * 2 + managementObjectSize +
                this._name.length() * 2;
        }

        public String name()
        {
            return this._name;
        }

        public int size()
        {
            return this._size;
        }
    }
}
