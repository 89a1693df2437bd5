/*
 * Android backup agent that ships a backup file produced by the app's backup service. On backup it
 * builds the file on a background operation queue, waits for it, lets the FileBackupHelper
 * registered in onCreate copy it, then deletes it and stamps the last agent backup time. Restores
 * are accepted only from compatible version codes and only while TaltaLioBackupAgentData allows
 * them; otherwise the attempt is only logged.
 */
package com.fentavik.grocery;

import android.annotation.SuppressLint;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.app.backup.FileBackupHelper;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.services.VersionService;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.AbsSettingsWrapper;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.fentavik.sync.BackupService;
import com.renvatro.main.SweetBackup;

import java.io.File;
import java.io.IOException;
import java.util.Map;

@SuppressLint("NewApi")
public class TaltaLioBackupAgent extends BackupAgentHelper {
	/**
	 * Runs backup-file creation as a background operation; onBackup blocks on its promise.
	 */
	OperationQueue queue = new OperationQueue();

	public MightyORM orm() {
		return TaltaLioApp.orm();	
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// the backup agent file is backed up by a file helper
		String backupFileName = orm().backupService().fileManager().getBackupAgentFileName();
		// The helper backs up the file with this name under the "files" key, so the file has to
		// exist when super.onBackup runs.
		BackupHelper helper = new FileBackupHelper(this, backupFileName);
		addHelper("files", helper);		
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, final BackupDataOutput data, ParcelFileDescriptor newState)
			throws IOException {
		final Timing timing = new Timing();
		MightyLog.g("Started creating backup via MightyBackupAgent.onBackup");
		// Debug builds only: logs the session id and all default shared preferences before the
		// backup.
		if (GenericUtils.isDebugBuild()) {
		    MightyLog.g("BackupAgent session_id backup: %s", SettingsWrapper.getSessionID());
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ThisApp.context());
		   	Map<String, ?> prefsMap = prefs.getAll();
		    MightyLog.g("BackupAgent session, backup all: %s", prefsMap.toString());
		}
		
		// the backup file is created first and then handed over to the file helper by super.onBackup
		if (!TestHelper.isInTests()) {
			final BackupService service = orm().backupService();
			Promise<Boolean> createBackup = queue.run(new OperationQueue.BackgroundRunnable<Boolean>("Create backup for agent") {
				public void internalRun() {
					service.createBackupForBackupAgent();
					promise().set(true);
				}
			}).canBeLong(SweetBackup.TOP_BACKUP_DURATION_MS);

			try {
				// The file is built before super.onBackup so the helper finds it. If either step
				// throws, the finally block still records the timestamp and deletes the file.
				createBackup.awaitSafe();
				super.onBackup(oldState, data, newState);
			} finally {
				SettingsNew.lastBackupAgentBackupTimestamp().setCurrentTime();
				
				// remove the backup agent file once it has been handed over
				File f = new File(service.fileManager().getBackupAgentPathFileName());
				f.delete();

			}

			MightyLog.g("Finished creating backup in %s via MightyBackupAgent.onBackup ", timing);
		}
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
			throws IOException {
		// don't restore backups from incompatible version codes
		if (!VersionService.instance().isCompatibleWithVersionCode(appVersionCode)) {
			// Nothing is restored for a version code that VersionService rejects; the mismatch is
			// only logged.
			MightyLog.e("BackupAgent.onRestore: will not restore backup because it's coming from an old version code %s.  Current version code: %s", appVersionCode, GenericUtils.getManifestVersionCode());
		} else {
			if (!TaltaLioBackupAgentData.isAllowBackupAgentRestore) {
				// Records that a restore was attempted while restores were not allowed.
				TaltaLioBackupAgentData.isBackupAgentAttemptedRestore = true;
				MightyLog.e("BackupAgent.onRestore: will not restore because not in controlled environment. Use AndroidBackupManager.forceRestoreBackup()");
			} else {
				MightyLog.g("BackupAgent.onRestore: enter");
				// Only on this path does the registered file helper write the restored file.
				super.onRestore(data, appVersionCode, newState);
				if (GenericUtils.isDebugBuild()) {
				    MightyLog.g("BackupAgent session_id has: %s", AbsSettingsWrapper.hasSetting("sessionID"));
				    MightyLog.g("BackupAgent session_id paramA: %s", AbsSettingsWrapper.getSettingString("paramA", "none"));
				    MightyLog.g("BackupAgent session_id paramB: %s", AbsSettingsWrapper.getSettingString("paramB", "none"));
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ThisApp.context());
				   	Map<String, ?> prefsMap = prefs.getAll();
				    MightyLog.g("BackupAgent session, restored all: %s", prefsMap.toString());
				}
				MightyLog.g("BackupAgent.onRestore: exit");
			}
		}
	}
}
