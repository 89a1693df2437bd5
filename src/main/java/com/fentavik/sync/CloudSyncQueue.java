package com.fentavik.sync;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The queue of accounts that are to be sync. This class provides immediate access - always return the latest
 * syncing accounts  up to date. It MUST be used on the UI thread unfortunately
 */
public class CloudSyncQueue {
	/**
	 * Accounts waiting for the next instant sync; a HashSet, so adding an id twice syncs it once.
	 */
	final Set<Long> mSyncAccounts = new HashSet<Long>();
	final Set<Long> mFailedAccounts = new HashSet<Long>();

    /**
     * Schedule the given account to be sync
     */
    public void add(Long accountId) {
		mSyncAccounts.add(accountId);
	}

    /**
     * Schedule the given collection of accounts to be sync
     */
    public void add(Collection<Long> accounts) {
		mSyncAccounts.addAll(accounts);
	}

    /**
     * Gets list of accounts that failed to sync previously
     */
    public Collection<Long> getFailedAccounts() {
		// Returns the live set, not a copy.
		return mFailedAccounts;
	}

    /**
     * Log the given accounts as failed to sync
     */
    public void failed(Collection<Long> accounts) {
		mFailedAccounts.addAll(accounts);
	}

    /**
     * Get list of accounts to sync and reset the scheduler (the list is cleaned)
     */
    public Collection<Long> grabAccountsToSync() {
		// A copy is returned, so the caller keeps its ids after the pending set is cleared.
		Collection<Long> result = new HashSet<Long>();
		result.addAll(mSyncAccounts);
		// Accounts being synced again leave the failed set; they come back only if this sync
		// reports them failed too.
		mFailedAccounts.removeAll(mSyncAccounts);
		mSyncAccounts.clear();
		return result;
	}
}
