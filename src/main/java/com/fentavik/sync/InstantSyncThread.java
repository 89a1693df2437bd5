/*
 * Runs one background thread that wakes every half second, checks a list of periodic tasks in
 * order, and runs the first one that is due while holding a shared busy flag. The tasks are an
 * optional update check, cloud messaging registration, and per-account change sync. Each task
 * keeps its own list of trigger intervals measured from the end of its last run. Static methods
 * append extra intervals or pending registration ids under the instance monitor. The busy flag is
 * shared with the work that applies pulled changes on another handler, so that work and a task
 * never overlap, and status text reaches the listener through a posted runnable.
 */
package com.fentavik.sync;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.c2dm.C2DMessaging;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.db.MightyDB;
import com.fentavik.grocery.db.RevisionManager;
import com.fentavik.grocery.R;
import com.fentavik.grocery.models.AccountModel;
import com.fentavik.grocery.rpc.SyncRemoteCall;
import com.fentavik.grocery.rpc.ValidationRemoteCall;
import com.fentavik.grocery.ui.CheckForUpdates;
import com.fentavik.grocery.ui.Features;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyUncaughtExceptionHandler;
import com.fentavik.lib.TestHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * A subclass of Thread, so callers obtain the single instance from getInstance and start it once
 * to begin the polling loop.
 */
public class InstantSyncThread extends Thread {

    /**
     * onStatus receives either a localized message or null, and null means the status should be
     * cleared; internalRun sends null after every task.
     */
    public interface OnInstantSyncListener {
		void onStatus(String status);
	}

    /**
     * Created lazily by getInstance. Its monitor guards _isLocked, the pending ids and the static
     * scheduling calls.
     */
    private static InstantSyncThread _instance;
    /**
     * Order matters: the run loop takes the first due task and then starts over, so earlier tasks
     * win. The order is the update check (special edition only), then registration, then account
     * sync.
     */
    private ArrayList<AbsInstantSyncTask> _tasks;
    
    /**
     * Static so isIdle can be read without the instance; InstantSyncTask uses it to pick the idle
     * or the normal poll interval.
     */
    protected static boolean _isIdle = true;
    /**
     * A plain flag guarded by the instance monitor, not a Java lock. It is held while any task
     * runs and while pulled changes are being applied.
     */
    protected boolean _isLocked = false;

    private OnInstantSyncListener _listener;

    private InstantSyncManager _manager;

    protected C2DMRegistrationTask _cloudRegistrationTask;
    protected InstantSyncTask _instantSyncTask;

    /**
     * Set by scheduleNextRegistrationFor and scheduleNextUnregistrationFor and cleared by
     * takeCareOfPendingRequests. Only the latest id survives if one of them is called twice before
     * the task runs.
     */
    private String _pendingRegistrationId;
    private String _pendingUnregistrationId;

    protected InstantSyncThread() {
        _tasks = new ArrayList<AbsInstantSyncTask>();

        if (Features.isSpecialEdition()) {
                _tasks.add(new CheckForUpdatesTask());
        }
        
        _cloudRegistrationTask = new C2DMRegistrationTask();
        _instantSyncTask = new InstantSyncTask();
        
        _tasks.add(_cloudRegistrationTask);
    	_tasks.add(_instantSyncTask);
    }

    public static InstantSyncThread getInstance() {
        if (_instance == null) {
            _instance = new InstantSyncThread();
        }
        return _instance;
    }

    public C2DMRegistrationTask getCloudRegistrationTask() {
        return _cloudRegistrationTask;
    }

    /**
     * Adds a one-off interval, and the task becomes due once more than timeout ms have passed
     * since its last run. For example, timeout 0 fires on the next half-second check, since any
     * positive elapsed time exceeds 0.
     */
    public static void scheduleNextInstantSync(long timeout) {
        synchronized (getInstance()) {
            getInstance()._instantSyncTask.scheduleNext(timeout);
        }
        MightyLog.d("sync", "Requested next Instant Sync in " + timeout + " ms");
    }

    public static void scheduleNextCloudRegistration(long timeout) {
        synchronized (getInstance()) {
            getInstance()._cloudRegistrationTask.scheduleNext(timeout);
        }
        MightyLog.d("sync", "Requested next Cloud Registration in " + timeout + " ms");
    }

    /**
     * Discards every scheduled one-off interval and leaves each task with only its default.
     */
    public static void resetTriggerIntervalsForAllTasks() {
        synchronized (getInstance()) {
            Iterator<AbsInstantSyncTask> iterator = getInstance()._tasks.iterator();
            while (iterator.hasNext()) {
                AbsInstantSyncTask task = iterator.next();
                task.resetTriggerIntervals(true);
            }
        }
        MightyLog.d("sync", "Requested resetTriggerIntervalsForAllTasks");
    }

    public static boolean isIdle() {
        return _isIdle;
    }

    /**
     * Appends the new default without removing the old one, so whichever interval is shorter still
     * fires first until the next run clears the list. Example: normal 60 s and idle 600 s;
     * switching to idle still runs after 60 s, and then only 600 s remains.
     */
    public static void setIdle(boolean idle) {
        MightyLog.d("sync", "Switching Instant Sync to idle: " + idle);
        _isIdle = idle;
        getInstance()._instantSyncTask.resetTriggerIntervals(false);
	}

	@Override
    public void run() {
        super.run();

        MightyUncaughtExceptionHandler.registerUncaughtExceptionHandler();

        // isAlive is always true inside run, so the loop ends only when the thread is interrupted.
        while (this.isAlive() && !this.isInterrupted()) {

            // Tasks are skipped until the database is ready, while the loop keeps polling.
            if (MightyDB.isReadyToGo()) {
                Iterator<AbsInstantSyncTask> iterator = _tasks.iterator();
	            while (iterator.hasNext()) {
	                AbsInstantSyncTask task = iterator.next();
	                if (task.isShowTime()) {
	                	// If the flag is held, for example while pulled changes are applied, this
	                	// task is skipped for this pass and the next due task is tried.
	                	if (InstantSyncThread.lockIfUnlocked()) {
	                	    try {
	                	        task.internalRun();
	                	    }
	                	    finally {
		                		// Released in finally so an exception in a task cannot leave the
		                		// flag set and stall every later task.
		                		InstantSyncThread.unlockInstantSync();
	                	    }
	                        // Runs at most one task per pass, then sleeps and rescans from the
	                        // first task.
	                        break;
	                	}
	                }
	            }
            }
            
            // Sets the polling granularity: a due task waits up to about 500 ms before it is
            // noticed.
            SystemClock.sleep(500);
            
        }

    }

    public InstantSyncManager getManager() {
        if (_manager == null) {
        	_manager = new InstantSyncManager();
        }
        return _manager;
    }

    /**
     * Replaces the cached manager with a fresh one on every call, so per-account results such as
     * _errorCode and _customizedListsEnum come from this call only.
     */
    public InstantSyncManager getManager(String accountUID) {
        _manager = new InstantSyncManager(accountUID);
        return _manager;
    }

    /**
     * r is a string resource id. A value of 0, or the "none" detail setting, produces a null
     * status. The "simple" setting replaces any nonzero id with one generic message.
     */
    protected void setStatus(int r) {
		final String s;
		
		if (SettingsWrapper.isSyncStatusDetailsNone()) {
			r = 0;
		}

		if (r > 0) {
			Context ctx = DatabaseHelper.getContext();
	        s = ctx.getString(SettingsWrapper.isSyncStatusDetailsSimple() ? R.string.msg_sync_simple : r);
		} else {
			s = null;
		}

		setStatus(s);
	}

	protected void setStatus(final String s) {
		// Posted rather than called directly, so the listener runs on the handler's thread, and
		// _listener is read when the runnable executes.
		DatabaseHelper.handlerPost(new Runnable() {
			public void run() {
		        if (_listener != null) {
		            _listener.onStatus(s);
		        }
			}
		});
	}

	public static boolean isLocked() {
        synchronized (getInstance()) {
            return getInstance()._isLocked;
        }
    }

	/**
	 * Test-and-set under the monitor. It returns true only when this caller now holds the flag,
	 * and that caller must then call unlockInstantSync.
	 */
	public static boolean lockIfUnlocked() {
        synchronized (getInstance()) {
        	boolean ret = true;
			if (getInstance()._isLocked) {
	        	ret = false;
	        } else {
	            getInstance()._isLocked = true;
	            MightyLog.d("debug", "Locked Instant Sync");
	        }
        	return ret;
        }
    }

	/**
	 * Polls every 250 ms instead of blocking, and the monitor is released between checks. The
	 * sleep also runs after a successful acquire, so the method returns at least 250 ms after it
	 * is called.
	 */
	public static void waitForInstantSyncLock() {
	    boolean isLocked = false;
	    while (!isLocked) {
	        synchronized (getInstance()) {
	            if (!getInstance()._isLocked) {
	                getInstance()._isLocked = true;
	                isLocked = true;
	                MightyLog.d("debug", "Locked Instant Sync");
	            }
	        }
            SystemClock.sleep(250);
	    }
	}

	/**
	 * Clears the flag without checking who set it, so callers must pair this only with their own
	 * successful acquire.
	 */
	public static void unlockInstantSync() {
        synchronized (getInstance()) {
            getInstance()._isLocked = false;
            MightyLog.d("debug", "Unlocked Instant Sync");
        }
    }

    public static void setListener(OnInstantSyncListener listener) {
        getInstance()._listener = listener;
    }

	/**
	 * Stores the id and makes the registration task due on the next pass;
	 * takeCareOfPendingRequests then sends it.
	 */
	public static void scheduleNextRegistrationFor(String cloudRegistrationId) {
		synchronized (getInstance()) {
			getInstance()._pendingRegistrationId = cloudRegistrationId;
			InstantSyncThread.scheduleNextCloudRegistration(0);
		}
	}

	public static void scheduleNextUnregistrationFor(String cloudRegistrationId) {
		synchronized (getInstance()) {
			getInstance()._pendingUnregistrationId = cloudRegistrationId;
			InstantSyncThread.scheduleNextCloudRegistration(0);
		}
	}

    /**
     * A non-static inner class so that tasks can call setStatus and getManager on the enclosing
     * thread.
     */
    public abstract class AbsInstantSyncTask {
    	
		/**
		 * Guarded by the task's monitor. Any entry that is 0 or more and has elapsed makes the
		 * task due, while negative entries never fire.
		 */
		protected ArrayList<Long> _triggerIntervals;
        /**
         * elapsedRealtime at the end of the last run, where 0 means the task has not run yet.
         */
        private long _lastTime;
        
        public AbsInstantSyncTask() {
        	_lastTime = 0;
        	_triggerIntervals =new ArrayList<Long>();
        }
        
        /**
         * Always false while tests run. On the first check the timing is initialized, which also
         * drops intervals added earlier, and the task is reported due at once. Example: list
         * [60000, 0] with 700 ms elapsed fires because of the 0 entry.
         */
        public boolean isShowTime() {
        	boolean ret = false;
        	
        	if (!TestHelper.isInTests()) {
        		if (_lastTime > 0) {
	                long millisPassed = SystemClock.elapsedRealtime() - _lastTime;
	                synchronized (this) {
	                    Iterator<Long> t = _triggerIntervals.iterator();
	                    while (t.hasNext()) {
	                        Long triggerInterval = t.next();
	                        if (triggerInterval >= 0 && millisPassed > triggerInterval) {
	                            ret = true;
	                            break;
	                        }
	                    }
	                }
        		} else {
    	            resetTiming();
        			ret = true;
        		}
        	}
            
            return ret;
        }

        public void scheduleNext(long timeout) {
            synchronized (this) {
            	_triggerIntervals.add(timeout);
            }
        }

        /**
         * A negative value means the task has no periodic schedule and runs only after
         * scheduleNext.
         */
        public abstract long getDefaultTriggerInterval();

        public abstract void run();

//-----------  Internal Helpers  ----------------------------------------------
        
        public void resetTiming() {
        	resetTriggerIntervals(true);
        	resetLastTime();
        }
        
        /**
         * Adds the default only when nothing is scheduled. Java monitors are reentrant, so the
         * nested synchronized call is fine.
         */
        protected void resetLastTime() {
            _lastTime = SystemClock.elapsedRealtime();

            synchronized (this) {
                if (_triggerIntervals.size() <= 0) {
                	resetTriggerIntervals(true);
                }
            }
        }

        /**
         * With false, the default is appended beside the existing entries, and duplicates are
         * harmless because any single entry can fire.
         */
        protected void resetTriggerIntervals(boolean clearAllExisting) {
            synchronized (this) {
                if (clearAllExisting) {
	            	_triggerIntervals.clear();
                }
                long defaultTriggerInterval = getDefaultTriggerInterval();
                if (defaultTriggerInterval >= 0) {
                    _triggerIntervals.add(defaultTriggerInterval);
                }
            }
        }
        
        /**
         * The list is cleared before run, so intervals added during run, such as a conflict retry,
         * survive into the next schedule. The finally block clears the status and restarts the
         * clock even when run throws.
         */
        protected void internalRun() {
        	resetTriggerIntervals(true);
        	try {
            	run();
        	} finally {
        		setStatus(0);
                resetLastTime();
        	}
        }
        
    }

//------  Tasks  ----------------------------------------------------

    public class C2DMRegistrationTask extends AbsInstantSyncTask {

    	@Override
        public boolean isShowTime() {
			// Being due on time is not enough: the task also needs sync to be enabled as a
			// feature.
			return super.isShowTime() && Features.sync().enabled();
		}

        /**
         * Returns -1, meaning explicit scheduling only, when polling is negative or API 8 is not
         * available. Otherwise it returns 3 h (10,800,000 ms) once an id is stored, or 30,000 ms
         * while no id is stored, so registration is retried sooner.
         */
        public long getDefaultTriggerInterval() {
            long ret = -1;
			if (SettingsWrapper.getPollInterval() >= 0 && TaltaLioCommands.isCompatibleWithApi(8)) {
				boolean isRegistered = !TextUtils.isEmpty(SettingsWrapper.getCloudRegistrationId());
				ret = (isRegistered ? 3 * 60 * 60 : 30) * 1000;
			}
			return ret;
        }

        /**
         * Pending requests are handled first, and if any existed, the routine re-registration is
         * skipped for this run. Otherwise the stored id is removed on the server and cleared
         * locally, and a new registration is requested only when an account is active.
         */
        public void run() {
        	
            if (TaltaLioCommands.isCompatibleWithApi(8) && !TestHelper.isInTests()
            		&& !takeCareOfPendingRequests()) {

            	boolean isRegistrationIdValid = !TextUtils.isEmpty(SettingsWrapper.getCloudRegistrationId());
                if (isRegistrationIdValid) {
                	InstantSyncManager.RegisterDeviceRunnable r =
                			new InstantSyncManager.RegisterDeviceRunnable(
                					SettingsWrapper.getCloudRegistrationId(),
                					"remove");
    	            r.run();
    	            SettingsWrapper.setCloudRegistrationId("");
                }

                boolean isThereAnActiveLeadAccount = AccountModel.isThereAnActiveAccount();
                if (isThereAnActiveLeadAccount) {
                	// Register with cloud messaging, if there is an active account
                    C2DMessaging.register(DatabaseHelper.getContext(), "sync-sender@mail.example");
                }
            }
        }

        /**
         * Copies and clears the pending ids under the monitor, then makes the network calls
         * outside it so that scheduling callers are not blocked. Removal is sent before addition,
         * and the method returns true if either id was pending.
         */
        private boolean takeCareOfPendingRequests() {
        	boolean ret = false;
        	String registrationIdToRegister = null;
        	String registrationIdToUnregister = null;

        	synchronized (InstantSyncThread.getInstance()) {

        		if (InstantSyncThread.getInstance()._pendingUnregistrationId != null) {
        			registrationIdToUnregister = InstantSyncThread.getInstance()._pendingUnregistrationId;
        			InstantSyncThread.getInstance()._pendingUnregistrationId = null;
        			ret = true;
        		}

        		if (InstantSyncThread.getInstance()._pendingRegistrationId != null) {
        			registrationIdToRegister = InstantSyncThread.getInstance()._pendingRegistrationId;
        			InstantSyncThread.getInstance()._pendingRegistrationId = null;
        			ret = true;
        		}

        		TestHelper.isInTests();
			}

        	if (registrationIdToUnregister != null) {
        		new InstantSyncManager.RegisterDeviceRunnable(
        				registrationIdToUnregister,
    					"remove").run();
        	}

    		if (registrationIdToRegister != null) {
    			new InstantSyncManager.RegisterDeviceRunnable(
    					registrationIdToRegister,
    					"add").run();
    		}

			return ret;
		}
        
	}

	public class InstantSyncTask extends AbsInstantSyncTask {

		@Override
        public boolean isShowTime() {
			return super.isShowTime()
					&& Features.sync().enabled()
					&& AccountModel.isThereAnActiveAccount();
		}

        /**
         * Converts the poll setting from seconds to ms, e.g. 60 gives 60,000. A negative setting
         * gives no periodic sync.
         */
        public long getDefaultTriggerInterval() {
			long interval = (InstantSyncThread.isIdle()
					? SettingsWrapper.getPollIntervalIdle()
					: SettingsWrapper.getPollInterval()) * 1000L;
        	return interval;
        }

        public void run() {
			doInstantSync();
        }

        static final String ERROR_CONFLICT = "conflict";

        /**
         * Checks only active accounts that have synced lists, and records each account's result.
         * The account cursor is closed even if a check throws.
         */
        private void doInstantSync() {
            MightyLog.t("sync", "------ doInstantSync ------");

            try {

                AccountModel a = new AccountModel();
                a.open("is_active = 1", null);
                try {
                    while (a.moveToNext()) {

                        if (a.syncedListCount() > 0) {

                            setStatus(R.string.msg_sync_checking_for_changes);

                            boolean ok = checkChangesForAccount(a);
                            
                            MightyLog.i("Sync status: " + FormatHelper.formatDbDate()
                                         + ", success = " + ok);

                            a.updateListSyncStatus(ok);
                        }
                    }
                } finally {
                    a.close();
                }

            } finally {
                MightyLog.t("sync", "------ doInstantSync ------");
            }
        }

        /**
         * Asks the server for its current revision. If it is newer than the stored cloud revision,
         * changes are pulled; otherwise local changes are pushed. Example: stored 40 and server 42
         * pulls the range 40 to 42; server 40 pushes from the stored local revision to the current
         * one.
         */
        public boolean checkChangesForAccount(AccountModel a) {
            boolean ok = true;
            final String account_uid = a.getUID();

            SyncRemoteCall l = new SyncRemoteCall();
            ok = l.checkForChanges(account_uid);
            if (!ok) {
                MightyLog.d("sync", "checkForChanges returned false");
            } else {

                final long prevLocalRevision = a.getLocalRevisionCode();
                final long newLocalRevision = RevisionManager.getCurrentRevision();

                final long prevCloudRevision = a.getCloudRevisionCode();
                final long newCloudRevision = FormatHelper.parseLong(l.getValue("revision_code"));

                // Pull changes, if there should be some
                MightyLog.d("sync", "BEFORE prevLocal = " + prevLocalRevision + "; newLocal = " + newLocalRevision + ", account_uid = " + account_uid);
                MightyLog.d("sync", "BEFORE prevCloud = " + prevCloudRevision + "; newCloud = " + newCloudRevision);

                boolean someChangesOnWebDotFentaVikDotComForPulling = (newCloudRevision > prevCloudRevision);

                if (someChangesOnWebDotFentaVikDotComForPulling) {
                    ok = doPullChanges(account_uid, prevLocalRevision, prevCloudRevision, newCloudRevision);
                } else {
                    ok = doPushChanges(account_uid, prevLocalRevision, newLocalRevision, newCloudRevision);
                }
            }
            return ok;
        }

        /**
         * The download runs on this thread while the flag is held. Applying the records is posted
         * to a background handler that waits for the flag, so it starts only after this task's
         * internalRun releases it. The return value reflects the download, not the apply.
         */
        private boolean doPullChanges(final String accountUID,
        		final long prevLocalRevision, final long prevCloudRevision,
				final long newCloudRevision) {
			boolean ok;
	    	
			setStatus(R.string.msg_sync_pulling_changes);

            InstantSyncManager s = getManager(accountUID);
            ok = s.pullRecordsFromCloud(prevCloudRevision, newCloudRevision);
            if (ok) {
            	// Copied to a final local so that the runnable uses the value from this download,
            	// even if getManager later replaces _manager.
            	final String customizedListsEnum = s._customizedListsEnum;
            	
                Runnable applyPulledChanges = new Runnable() {
                    public void run() {

						setStatus(R.string.msg_sync_applying_changes);

                        InstantSyncThread.waitForInstantSyncLock();
                        try {
                            InstantSyncManager s = new InstantSyncManager();
                            s.restorePulledRecords(accountUID, prevLocalRevision, customizedListsEnum);
        
                            // The cloud revision advances only after restorePulledRecords returns,
                            // so a throw there leaves the old revision and the same range is
                            // pulled again.
                            AccountModel.setCloudRevisionCode(accountUID, newCloudRevision);

                            // Sync runs again immediately so that further server changes, or local
                            // changes held back during the pull, are handled.
                            InstantSyncThread.scheduleNextInstantSync(0); // Let's check for more changes right away
                        } finally {
                            InstantSyncThread.unlockInstantSync();
                        }
                    }
                };

                DatabaseHelper.handlerPostInBackground("Apply pulled changes", applyPulledChanges);
            }
			return ok;
		}

        /**
         * The callback updates the status to "pushing". On a conflict, a retry 0 to 4999 ms later
         * is appended to this task's list, and it survives because internalRun cleared the list
         * before run. On success with a positive cloud revision, both stored revisions advance;
         * otherwise they stay as they were.
         */
        private boolean doPushChanges(String account_uid, long prevLocalRevision, long newLocalRevision,
				long newCloudRevision) {
			boolean ok;
	    	
            InstantSyncManager s = getManager(account_uid);

            ok = s.pushInstantly(prevLocalRevision, newLocalRevision, newCloudRevision, new Runnable() {
                public void run() {
    				setStatus(R.string.msg_sync_pushing_changes);
                }
            });

            if (!ok) {
                MightyLog.d("sync", ">>>>> Push returned " + ok + ", error_code = " + s._errorCode);

                if (ERROR_CONFLICT.equals(s._errorCode)) {
                    final long sec = new Random().nextInt(5000); // random delay below 5 sec, in ms
                    MightyLog.d("debug", ">>>>> Re-sync in " + sec + " ms");
                    scheduleNext(sec);
                }

            } else {
                if (s._latestCloudRevision > 0) {
                    AccountModel.setLocalRevisionCode(account_uid, newLocalRevision);
                    AccountModel.setCloudRevisionCode(account_uid, s._latestCloudRevision);
                }
            }
			return ok;
		}

	}

    public class CheckForUpdatesTask extends AbsInstantSyncTask {

        public long getDefaultTriggerInterval() {
			// Hourly (3,600,000 ms) in the special edition and never otherwise. isShowTime below
			// also requires that validation is needed.
			return Features.isSpecialEdition() ? (60 * 60 * 1000) : -1;
        }

    	@Override
        public boolean isShowTime() {
			return super.isShowTime() && CheckForUpdates.isNeedValidation();
		}
        
		@Override
		public void run() {
			MightyLog.i("Instantly checking for updates.");
        	ValidationRemoteCall.ValidationRemoteCall2 request = new ValidationRemoteCall.ValidationRemoteCall2();
        	request.run();
		}
	}

}
