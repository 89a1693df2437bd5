/*
 * Moves the Lite edition's data into the Full edition and answers queries about either edition's
 * version. migrateDataFromLiteToFull runs on mMigrationQueue. In the Full edition it opens a
 * backup stream through the ContentResolver and restores it with a backuper from the ORM. When
 * that does not happen, it creates an account instead. Status text is posted through
 * ThisApp.handler() to an optional listener. getAppVersionInfo reads an edition's preferences
 * record through a provider URI and wraps it in AppVersionInfo, and openBackupFile hands a freshly
 * built backup out as a read-only file descriptor.
 */
package com.fentavik.grocery.services;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.fentavik.grocery.GroceryProvider;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.db.AccountCreateService;
import com.fentavik.grocery.entities.PreferencesEntity;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.StreamUtils;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.ThisApp;
import com.fentavik.sync.BackupService;
import com.renvatro.main.EntityList;
import com.renvatro.main.SweetBackup;
import com.renvatro.main.RenvaTro;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MigrateService extends MightyORMService
{
	public static interface OnMigrateStatusListener
	{
		void onMigrateStatusChanged(String status);
	}
	
	protected OperationQueue						mMigrationQueue = new OperationQueue();
	/**
	 * Optional; when null, posted updates are dropped. It is read when each posted update runs,
	 * not when it is posted, so a listener set in between still receives updates already queued.
	 */
	protected OnMigrateStatusListener				mStatusListener;
	
	
	public MigrateService(RenvaTro db) 
	{
		super(db);
	}
	
	/**
	 * The promise is set to true even when no backup was restored, because account creation is the
	 * fallback, so callers cannot tell the two outcomes apart from its value.
	 */
	public Promise<Boolean> migrateDataFromLiteToFull()
	{
		return mMigrationQueue.run(new OperationQueue.BackgroundRunnable<Boolean>("Migrate data from Lite to Full"){

			@Override
			protected void internalRun() 
			{
				boolean			success;
				
				success = doMigration();
				if (!success) {
					MightyLog.i("MigrateService: could not migrate, just create account");
					AccountCreateService	accountCreateService;
					
					accountCreateService = new AccountCreateService(orm());
					// Waited on before the promise below is set, so callers see the account
					// already created.
					accountCreateService.createAccount().awaitSafe();
				}
				promise().set(true);
			}
			
			protected boolean doMigration()
			{
				// Only the Full edition restores; in Lite this returns false and internalRun falls
				// back to account creation.
				boolean isFull = GroceryProvider.isFullVersion();
				boolean		migrated = false;
				
				if (isFull) {
					final InputStream is;
					Uri backupUri;
					
					setStatus(R.string.msg_migrate_receive_data);
					
					try {
						// From here isFull holds the test flag, and that flag is what
						// formatBackupUri receives.
						isFull = TestHelper.isInTests();
						backupUri = GroceryProvider.formatBackupUri(isFull);
						MightyLog.g("Open input backup stream: %s via MigrateService", backupUri);
						is = ThisApp.context().getContentResolver().openInputStream(backupUri);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// A backup URI that cannot be opened counts as no migration, so the caller
						// creates an account.
						return migrated;
					}
					
					SweetBackup.BackupSet	backupset;
					SweetBackup				backuper;
					
					backupset = new SweetBackup.BackupSet(is);
					setStatus(R.string.msg_migrate_save_data);
					backuper = orm().newBackuperInstance();
					// The restore is waited on, so the analytics event and the true result follow
					// a finished restore.
					backuper.restoreBackup(backupset).awaitSafe();
					Analytics.trackAction("Task", "Convert from Lite to Full");
					
					migrated = true;
				}
				// else not allowed to migrate
				return migrated;
			}
			
		});
	}
	
	/**
	 * The listener check runs inside the posted Runnable on the handler's thread, not on the
	 * background thread that called this.
	 */
	protected void setStatus(final String status)
	{
		ThisApp.handler().post(new Runnable(){

			@Override
			public void run() 
			{
				if (mStatusListener != null) {
					mStatusListener.onMigrateStatusChanged(status);
				}
			}
			
		});
	}
	
	protected void setStatus(int resId)
	{
		String status;
		
		status = Rx.string(resId);
		setStatus(status);
	}
	
	/**
	 * The format takes one long argument, e.g. a format "%d items" with param 12 gives "12 items".
	 */
	protected void setStatus(int resId, long param)
	{
		String statusFormat, status;
		
		statusFormat = Rx.string(resId);
		status = String.format(statusFormat, param);
		setStatus(status);
	}
	
	public void setMigrateStatusListener(OnMigrateStatusListener listener)
	{
		mStatusListener = listener;
	}
	
	// === Migration queries ===
	
	public Promise<AppVersionInfo> getAppVersionInfo(boolean isFull)
	{
		// Copied into a final local so the anonymous runnable can capture it.
		final boolean fullVersion = isFull;
		// Runs through ThisApp's background runner rather than mMigrationQueue, so version queries
		// are not queued behind a migration.
		return ThisApp.instance().inBackground(new OperationQueue.BackgroundRunnable<AppVersionInfo>("Get app version info"){
			@Override
			protected void internalRun() 
			{
				PreferencesEntity		pref;
				AppVersionInfo			result;
				
				pref = selectPreferencesRecord(fullVersion);
				result = new AppVersionInfo(pref, fullVersion);
				promise().set(result);
			}
		});
	}

	/**
	 * Builds the provider URI for the chosen edition's preferences table from a sample entity and
	 * returns the first row. It returns null when the query gives no list or an empty one.
	 */
	protected PreferencesEntity selectPreferencesRecord(boolean isFull)
	{
		Uri								uri;
		PreferencesEntity				e;
		PreferencesEntity				produced;
		EntityList<PreferencesEntity> 	prefs;
		
		e = orm().sampleOf(PreferencesEntity.class);
		uri = Uri.parse(GroceryProvider.getInstance().formatUri(e, isFull));
		prefs = (EntityList<PreferencesEntity>) orm().queryUri(PreferencesEntity.class, uri).get();
		
		produced = null;
		if (prefs != null && prefs.size() >= 1)
			produced = prefs.get(0);
		
		return produced;
	}
	
	/**
	 * Builds a full backup, writes its bytes to a temp file and opens that file read-only. The
	 * finally deletes the file right after opening, and the open descriptor still reads its data
	 * under Linux unlink rules. If writing throws an IOException, the file is still deleted and
	 * the exception reaches the caller.
	 */
	public ParcelFileDescriptor openBackupFile() throws IOException
	{
		SweetBackup backuper;
		SweetBackup.BackupSet backupset;
		BackupService backupService;
		File tmpFile;
		
		backuper = orm().newBackuperInstance();
		backupset = (SweetBackup.BackupSet) backuper.createBackup().get();
		
		// Save to temp file
		backupService = orm().backupService();
		tmpFile = backupService.fileManager().getTempFile();
		try {
			StreamUtils.saveBytesToFile(backupset.data(), tmpFile);
			
			return ParcelFileDescriptor.open(tmpFile, ParcelFileDescriptor.MODE_READ_ONLY);
		} finally {
			tmpFile.delete();
		}
	}
	
	/**
	 * Version information of the Full or Lite app, taken from its preferences record.
	 */
	public static class AppVersionInfo
	{
		/**
		 * Null when the edition's preferences record was not found; each getter below then falls
		 * back to a default.
		 */
		protected PreferencesEntity prefs;
		protected boolean isFull;
		
		public AppVersionInfo(PreferencesEntity pref, boolean isFull)
		{
			this.prefs = pref;
			this.isFull = isFull;
		}

		@Override
		public String toString() 
		{
			return prefs != null ? prefs.toString() : "Preference record is not available [" + isFull + "]";
		}
		
		/**
		 * A missing record gives version code 0, so it never counts as installed.
		 */
		public boolean isInstalled()
		{
			return getVersionCode() >= 18;
		}
		
		/**
		 * Only an installed edition can be obsolete; its version code is narrowed to int and
		 * checked for compatibility with VersionService.
		 */
		public boolean isObsolete()
		{
			boolean obsolete = false;
			int liteVersionCode;
			
			if (isInstalled()) {
				liteVersionCode = (int) getVersionCode();
				obsolete = !VersionService.instance().isCompatibleWithVersionCode(liteVersionCode);
			}
			
			return obsolete;
		}
		
		public long getVersionCode()
		{
			// Yields 0 both when there is no record and when the record's versionCode has no
			// value, through the 0L default.
			return prefs != null ? prefs.versionCode().getLong(0L) : 0;
		}
		
		public String getVersionName()
		{
			String liteVersionText;
			
			// Without a record, the edition name Full or Lite stands in for the version name.
			if (prefs == null)
				liteVersionText = isFull ? "Full" : "Lite";
			else
				liteVersionText = prefs.versionName().get();
			
			return liteVersionText;
		}
		
	}
	
}
