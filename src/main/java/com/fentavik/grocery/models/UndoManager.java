/*
 * Keeps one global stack of undo steps, newest first and tagged by batch id, and wraps each batch
 * in a single database transaction. startUndoBatch and endUndoBatch must be paired, and nesting is
 * counted. Only the outermost pair opens and commits the transaction, advances the batch id and
 * runs the after-batch work. Change notifications are held until the hold depth returns to zero.
 * One thread at a time owns batching and undoing, claimed by polling a shared lock object.
 */
package com.fentavik.grocery.models;

import android.content.ContentValues;
import android.net.Uri;
import android.os.SystemClock;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.db.DataSetChangeTracker;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.db.RevisionManager;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.TestHelper;
import com.fentavik.sync.InstantSyncThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class UndoManager {

	static int _inBatchDepth = 0;
	public static int _nextBatchId = 0;
	static int _holdNotificationsDepth = 0;

	static ArrayList<UndoStep> _undos = new ArrayList<UndoStep>();
	private static boolean _isUndoing = false;
	private static int _newUndoCount = 0;

	public static boolean isUndoing() {
		return _isUndoing;
	}

	/**
	 * Each repetition pops steps from the front for as long as they share the first step's batch
	 * id, so repeat = 2 undoes the two newest batches, all in one transaction.
	 */
	public static void undo (int repeat) {

		waitUntilNoOtherThreadIsUsingUndo();
		_isUndoing = true;

		holdNotifications();
		BaseModel.getDB().beginTransaction();
		
		try {
			RevisionManager.nextRevision();
	
			for(int i = 0; i < repeat; i++) {
				int lastUndoBatch = -1;//to check for non-equal batch ids
				
				while(_undos.size() > 0) {
					UndoStep step = _undos.get(0);
	
					if (lastUndoBatch == -1 || step._batchId == lastUndoBatch) {
						lastUndoBatch = step._batchId;
	
						step.apply();
						_undos.remove(0);
					} else {
						break;
					}
				}
			}
			onAfterUndoBatch(repeat);
		}
		finally{
			// The transaction is marked successful even when a step throws, so the steps already
			// applied are committed.
			BaseModel.getDB().setTransactionSuccessful();
			BaseModel.getDB().endTransaction();
			releaseNotifications();			
			_isUndoing = false;
			allowOtherThreadsIn();
		}

		Analytics.trackAction("Transaction", "Undo");
	}

	public static void undo() {
		undo(1);
	}


	public static void undoTillDepth(long depth) {
		while (UndoManager.getUndoDepth() > depth) {
			UndoManager.undo();
		}
	}

	
	/**
	 * The wrapping batch gives the step a transaction and the thread lock. Inside an already open
	 * batch, the step takes that batch's id, because _nextBatchId only advances when the outermost
	 * batch ends.
	 */
	protected static void addUndo (UndoStep undo) {
		
		UndoManager.startUndoBatch("Internal addUndo");
		_undos.add(0, undo);
		undo._batchId = _nextBatchId;
		UndoManager.endUndoBatch(); 

		_newUndoCount++;
	}


	protected static UndoStep createUpdateUndoStep (BaseModel model, Uri uri, String tableName, ContentValues values, String selection,
			String[] selectionArgs) {
		UndoUpdateStep undo = new UndoUpdateStep(model, uri, tableName, values, selection, selectionArgs);
		addUndo(undo);
		return undo;
	}


	protected static UndoStep createDeleteUndoStep (BaseModel model, Uri uri, String tableName, String selection,
			String[] selectionArgs) {
		UndoDeleteStep undo = new UndoDeleteStep(model, uri, tableName, selection, selectionArgs);
		addUndo(undo);
		return undo;
	}


	static UndoStep createInsertUndoStep (BaseModel model, long id, Uri uri, String tableName, ContentValues values) {
		UndoInsertStep undo = new UndoInsertStep(model, id, uri, tableName, values);
		addUndo(undo);
		return undo;
	}


	/**
	 * !!! Always need to call somewhere close to the end of the code base when wrapper operation is complete
	 */
	public static void releaseNotifications(){

		// Each holdNotifications call needs one release. At depth zero or below, the held URIs are
		// copied and the shared set is cleared before notifying. DataSetChangeTracker.end runs at
		// once in tests and is otherwise posted through DatabaseHelper.handlerPost.
		_holdNotificationsDepth--;

		if (_holdNotificationsDepth <= 0) {

			//copy list of uris
			ArrayList<Uri> uris = new ArrayList<Uri>(BaseModel._heldNotifications);
			BaseModel._heldNotifications.clear();

			if (uris.size() > 0) {
				DataSetChangeTracker.start();
				for (Uri uri: uris) {
					BaseModel.notifyDataChanges(uri);
				}

				Runnable r = new Runnable() {
					public void run() {
						DataSetChangeTracker.end();
					}
				};

				if (TestHelper.isInTests()) {
					r.run();
				} else {
					DatabaseHelper.handlerPost(new Runnable() {
						public void run() {
							r.run();
						}
					});
				}
				
			}
		}
	}

	public static void holdNotifications(){
		_holdNotificationsDepth++;
	}

	public static void endUndoBatch() {
		endUndoBatch(-1);
	}

	protected static void endUndoBatch(long deleteBatchId) {
		if (_inBatchDepth == 1) {
			BaseModel.processLazyStatUpdates();
		}

		_inBatchDepth--;
		// Only the outermost end commits and advances _nextBatchId. Deletion then uses the id
		// captured before the increment, which is the id the finished batch's steps carry.
		if (_inBatchDepth == 0) {
			BaseModel.getDB().setTransactionSuccessful();
			BaseModel.getDB().endTransaction();

			_nextBatchId++;
			UndoManager.onAfterUndoBatch(_newUndoCount);
			
			if (deleteBatchId >= 0){
				deleteUndoStepsWithBatchId(deleteBatchId);
			}
			
			allowOtherThreadsIn();
		}
		releaseNotifications();
	}


	/**
	 * When this ends the outermost batch, the batch's steps are dropped from the stack while its
	 * database changes stay committed. A nested call acts like endUndoBatch.
	 */
	public static void endUndoBatchLikeItNeverHappened() {

		long currentBatchId = _nextBatchId;
		
		endUndoBatch(currentBatchId);
	}
	


	private static void deleteUndoStepsWithBatchId(long batchId){

		// Matches are collected first and removed afterwards, because removing from _undos while
		// iterating over it throws ConcurrentModificationException.
		ArrayList<UndoStep> _deleteSteps = new ArrayList<UndoStep>();
		for (UndoStep step: _undos){

			if(step._batchId == batchId) {
				_deleteSteps.add(step);
			}
		}

		for (UndoStep step : _deleteSteps) {
			_undos.remove(step);
		}
	}
	
	public static void startUndoBatch() {
		startUndoBatch(true);
	}
	
	public static void startUndoBatch(String action) {
		startUndoBatch(true);
		Analytics.trackAction("Transaction", action);
	}

	/**
	 * Every call takes the thread lock, holds notifications and raises the depth. Only the
	 * outermost call trims the stack, optionally advances the revision, resets the new-step count
	 * and begins the transaction.
	 */
	public static void startUndoBatch(boolean incrementNextRevision) {
		
		waitUntilNoOtherThreadIsUsingUndo();
		holdNotifications();

		if (_inBatchDepth == 0) {
			removeStepsByThreshold(TestHelper.isInTests() ? UndoStep.MAX_STEPS_FOR_TEST : UndoStep.MAX_STEPS);

			if (incrementNextRevision) {
				RevisionManager.nextRevision();
			}
			_newUndoCount = 0;
			BaseModel.getDB().beginTransaction();
		}
		_inBatchDepth++;
	}

	
	//threads block each others access to writing to undo stack and db atomically
	protected static Long _blocker = 1L;//blocking object
	protected static Thread _batchThread = null;
	
	/**
	 * Succeeds when no thread owns batching or the caller already does, so the same thread can
	 * re-enter. The 1 ms sleep follows every check, the successful one included.
	 */
	protected static void waitUntilNoOtherThreadIsUsingUndo(){

		boolean canStart = false;
		Thread currentThread = Thread.currentThread();
		
		while(!canStart) {
			synchronized(_blocker) {
				if (_batchThread == null || _batchThread == currentThread) {
					canStart = true;
				} else {
					canStart = false;
				}
				
				if (canStart == true && _batchThread == null) {
					_batchThread = currentThread;
				}
			}
			SystemClock.sleep(1);
		}		
	}
	
	protected static void allowOtherThreadsIn(){
		synchronized(_blocker) {
			_batchThread = null;
		}
	}
	
	/**
	 * Does nothing inside a batch. Otherwise it drops whole batches of the oldest steps from the
	 * end. For example, with a threshold of 500 and 502 steps whose last three share one batch,
	 * all three are removed, leaving 499.
	 */
	public static void removeStepsByThreshold(int threshold) {

		if (_inBatchDepth > 0 || _undos.size() < threshold) return;//else too many undo steps, trim them down to the threshold
		MightyLog.d("always", "Cleaning undo buffer due to overflow. Size: "+_undos.size() + ", max: "+threshold);
	
		while (_undos.size() > threshold) {//remove one item at a time making sure not to remove partial batch
			int i = _undos.size()-1;
			int removingBatchId = _undos.get(i)._batchId;
			while(true) {
				_undos.remove(i);
				if (--i >= 0 && _undos.get(i)._batchId == removingBatchId) {
					//keep removing while it's the same batch id
				}
				else{
					break;
				}
			}
		}
		MightyLog.d("always", "Undo buffer size after cleanup: " + _undos.size());
	}

	public static int getUndoSize() {
		return _undos.size();
	}
	
	/**
	 * Counts runs of equal batch ids, so ids 5,5,4,3,3 give a depth of 3.
	 */
	public static int getUndoDepth() {
		int result = 0;
		int prevBatchId = -1;
		for (UndoStep s: _undos) {
			if (s._batchId != prevBatchId) {
				prevBatchId = s._batchId;
				result++;
			}
		}
		return result;
	}
	
	public static void clearUndo(){
		_undos.clear();
		_inBatchDepth = 0;
		_nextBatchId = 0;
	}

	protected static HashMap<String, Runnable> _undoBatchSnippets = new HashMap<String, Runnable>();
	
	/**
	 * The first snippet registered for a tag wins; later ones with that tag are ignored until
	 * onAfterUndoBatch clears the map.
	 */
	public static void registerAfterBatchSnippet(String tag, Runnable snippet){
		synchronized(_undoBatchSnippets){
			if (!_undoBatchSnippets.containsKey(tag)) {
				_undoBatchSnippets.put(tag, snippet);
			}
		}
	}

	/**
	 * undo passes its repeat count here, so an undo also schedules a sync 3000 ms later. Snippets
	 * run once each and are then cleared.
	 */
	public static void onAfterUndoBatch(int nUndoAdded){

		TaltaLioApp.app().notifyDataChanged();

        if (nUndoAdded > 0) {
		    InstantSyncThread.scheduleNextInstantSync(3000);
        }

		synchronized (_undoBatchSnippets){
			for(Runnable r: _undoBatchSnippets.values()) {
				r.run();
			}
			_undoBatchSnippets.clear();
		}
	}
}
