/*
 * Chooses which window of rows a cursor browser keeps cached and asks its listener to load that
 * window through notifyNeedCache. setListener stores the listener and immediately runs
 * initializeStrategy, so the listener's size() must already work at that point. Afterwards the
 * browser calls onRequested for positions outside the cached window. CompleteCacheStrategy loads
 * every row once; IncrementalCacheStrategy loads windows of about three chunks.
 */
package com.renvatro.cursors;

/**
 * Methods helpful for managing cache behavior 
 */
public abstract class CacheStrategy {
	final Range mRange = new Range(0, 0);
	public CacheStrategyListener mListener;
	
	public abstract void onRequested(int position);
	public abstract void initializeStrategy();

	public CacheStrategyListener listener() { return mListener; }

	public void setListener(CacheStrategyListener listener) {
		mListener = listener;
		initializeStrategy(); 
	}

	public void notifyNeedCache(int from, int size) {
		if(mListener!=null) mListener.onNeedCache(from, size); 
	}
	
	public Range range() { return mRange; }
	
	public interface CacheStrategyListener {
		void onNeedCache(int from, int size);
		int size(); 
	} 
	
	/// ---------------------------------------------------
	
	public static class CompleteCacheStrategy extends CacheStrategy {
		@Override public void initializeStrategy() {
			notifyNeedCache(0, listener().size());
		}

		@Override public void onRequested(int position) {
			throw new RuntimeException("This should not be called because all records should be cached already.");
		}
	}
	
	public static class IncrementalCacheStrategy extends CacheStrategy {
		int chunkSize = 50;
		
		public void initializeStrategy() {
			Range r = rangeFromPosition(0);
			notifyNeedCache(r.from, r.size);
		}
		
		public void onRequested(int position) {
			Range newRange = rangeFromPosition(position);
			notifyNeedCache(newRange.from, newRange.size);
		}

		public Range rangeFromPosition(int position) {
			int totalSize = listener().size();
			int from, size;
			Range range;
			
			// Near the start, meaning position below 100 with chunk 50, the window is rows 0 to
			// 149, capped at the total size.
			if(position < chunkSize*2) {
				from = 0;
				size = Math.min(totalSize, chunkSize * 3);
				range = new Range(from, size);					
			} else  {
				// Otherwise the window begins one chunk before the requested chunk: total 420 and
				// position 230 give sector 4, from 150, maxSize 270, size 150 and remainder 120,
				// so rows 150 to 299.
				int sector = (int) (position / chunkSize);
				from = (sector - 1) * chunkSize;
				int maxSize = totalSize - from; // max size
				size = Math.min(maxSize, chunkSize * 3);
				int remainder = maxSize - size;
				// A tail shorter than one chunk is absorbed: total 420 and position 330 give from
				// 250, maxSize 170, size 150 and remainder 20, so size becomes 170 and the window
				// reaches row 419.
				if(remainder > 0 && remainder < chunkSize) {
					size += remainder;
				}
				range = new Range(from, size);					
			} 
			return range;
		}
	}
	
	/// ---------------------------------------------------
	
	public static class Range {
		int size;
		int from;
		public Range(int from, int size) {
			this.from = from;
			this.size = size;
		}
		@Override
		public String toString() {
			return String.format("%s,%s", from, size);
		}
		public boolean contains(int position) {
			// Half-open interval, from inclusive to from+size exclusive; Range(0, 0) contains
			// nothing.
			return (this.from <= position && position < this.from + this.size);
		}
	}
	
}
