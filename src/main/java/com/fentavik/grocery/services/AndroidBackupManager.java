/*
 * Wraps the platform backup service: it reports data changes to it and can force a restore through
 * the app's backup agent. The service object is created lazily and cached. When the service is
 * absent or unusable, the methods do nothing or resolve false.
 */
package com.fentavik.grocery.services;

import android.annotation.SuppressLint;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;

import com.fentavik.grocery.TaltaLioBackupAgentData;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.ThisApp;

@SuppressLint("NewApi")
public class AndroidBackupManager {
	private BackupManager mBackupManager;

	public AndroidBackupManager() {
	}

	public boolean isAvailable() {
		return (backupManager() != null);
	}

	/**
	 * Returns null when the class is missing or construction fails; a failed construction leaves
	 * the field null, so the next call tries again.
	 */
	public BackupManager backupManager() {
		// Class may be missing on older API levels
		try {
			Class.forName("android.app.backup.BackupManager");
		} catch (ClassNotFoundException e) {
			return null;
		}

		// Must be availalbe on runtime
		try {
			if (mBackupManager == null) {
				mBackupManager = new BackupManager(ThisApp.context());
			}
		} catch (Exception e) {
			Analytics.trackAction("UI Action", "No BackupManager on device");
			MightyLog.i("No backup manager: " + e.getMessage());
		}

		return mBackupManager;
	}

	public void notifyBackupAgent() {
		if (isAvailable()) {
			backupManager().dataChanged();
		}
	}

	public Promise<Boolean> forceRestoreBackup() {
		final Promise<Boolean> restorePromise = new Promise<Boolean>();

		if (!isAvailable()) {
			restorePromise.set(false);
		} else 
		{ 
			MightyLog.g("Start force BackupAgent's restore via AndroidBackupManager");
			// The flag is raised for the duration of the restore, and the continuation registered
			// next clears it once the promise is set, whether by the observer or by a rejected
			// request.
			TaltaLioBackupAgentData.isAllowBackupAgentRestore = true;
			
			// Setting isAllowBackupAgentRestore = false after restore
			restorePromise.thenASAP(new Runnable() {
				@Override
				public void run() {
					TaltaLioBackupAgentData.isAllowBackupAgentRestore = false;
					MightyLog.g("Finish force BackupAgent's restore via AndroidBackupManager");
				}
			});

			RestoreObserver observer = new RestoreObserver() {
				@Override
				public void restoreFinished(int error) {
					super.restoreFinished(error);
					// Error code 0 resolves the promise true; any other code resolves it false.
					restorePromise.set((error == 0));
				}
			};

			int requestRestore = backupManager().requestRestore(observer);
			// A non-zero return means the request was not accepted, so the promise resolves false
			// at once without waiting for the observer.
			if (requestRestore != 0) {
				restorePromise.set(false);
			}
		}

		return restorePromise;
	}

}
