/*
 * Builds the backup menus: creating a backup, restoring from the current backup folder or from
 * other folders that exist on disk, sharing a backup file, and showing where the backup folder is.
 * Each menu entry is a Runnable, and these lead to file-list menus built by the inner
 * BackupOnSDCardMenu class. Backup creation and restore run as Promise tasks handed to
 * TaltaLioApp.app().inBackground, and the result message appears when each task completes. The
 * Activity passed to the constructor is used for every dialog and for the share chooser, and the
 * ORM comes from the application.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.taltalio.lib.MightyMenuWithIcons;
import com.fentavik.grocery.GroceryProvider;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.MightyMenuItems;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.UIDialogs;
import com.fentavik.lib.UIHelper;
import com.fentavik.sync.BackupService;
import com.fentavik.sync.MightyBackupFileNames;
import com.fentavik.sync.tasks.CloudCreateAccountTask;
import com.renvatro.main.EntityFields;

import java.io.File;
import java.util.List;

/**
 * Holds only the Activity and reads the ORM from TaltaLioApp on each call, so every file manager
 * and backup service is looked up fresh each time it is used.
 */
public class BackupUI implements EntityFields {
	public BackupUI(Activity activity) {
		mActivity = activity;
	}
	private Activity mActivity;
	protected Activity activity() {
		return mActivity;
	}
	public MightyORM orm() { return TaltaLioApp.orm(); }
	/**
	 * Lists the backup files of one directory as menu entries and passes the raw file name of the
	 * picked entry to onBackupSelected. Subclasses choose what selecting a file does, and they can
	 * override getBackupDirectory to list a different folder.
	 */
	abstract class BackupOnSDCardMenu {
		private int _titleResId;
		private boolean _allowRestoreFromCloud;
		abstract protected void onBackupSelected(String backupName);
		public BackupOnSDCardMenu(int titleResId) {
			_titleResId = titleResId;
		}
		public void setAllowRestoreFromCloud(boolean allow) {
			_allowRestoreFromCloud = allow;
		}
		public void show() {
			MightyBackupFileNames mgFileManager = orm().backupService().fileManager();
			// The raw names and the display names are matched by index in the loop below, so
			// formatBackupNames must return one title per file, in the same order.
			List<String> files = mgFileManager.readBackupFiles(false, getBackupDirectory());
			List<String> formatBackupNames = mgFileManager.formatBackupNames(files);
			MightyMenu dialog = new MightyMenu(activity(), _titleResId);
			for (int i = 0; i < files.size(); i++) {
				final String backupFile = files.get(i);
				String title = formatBackupNames.get(i);
				dialog.addItem(title, 0,new Runnable() {
					@Override
					public void run() {
						onBackupSelected(backupFile);
					}});
			}
			// This entry appears only when setAllowRestoreFromCloud(true) was called before
			// show(). The flag defaults to false.
			if (_allowRestoreFromCloud)
				dialog.addItem(R.string.title_from_cloud, new Runnable() {
					@Override
					public void run() {
						onFromCloudSelected();
					}});
			// "Delete all" is offered only when the directory has at least one backup file.
			if (files.size()>0)
				dialog.add(R.string.command_deleteall).action(new Runnable() {
					@Override
					public void run() {
						onDeleteAllBackups( getBackupDirectory() );
					}});
			dialog.addCancel();
			dialog.show(R.string.title_no_backups);
		}
		protected void onFromCloudSelected() {}
		/**
		 * Nothing is deleted unless the user answers yes. A yes deletes the whole directory
		 * recursively, including the folder itself. The menu that was already shown is not rebuilt
		 * afterwards.
		 */
		protected void onDeleteAllBackups(final String directory) {
			UIDialogs.showYesNoQuestion(activity(), R.string.msg_confirm_non_undoable_action, R.string.command_deleteall, new Runnable() {
				@Override
				public void run() {
					File folder = new File(directory);
					GenericUtils.deleteRecursive(folder);
				}}, null);
		}
		/**
		 * The default lists the current backup folder. The restore menu overrides this to list
		 * whichever folder was picked.
		 */
		protected String getBackupDirectory() {
			MightyBackupFileNames mgFileManager = orm().backupService().fileManager();
			String selectedBackupDir = mgFileManager.getBackupFolderPath();
			return selectedBackupDir;
		}
	}
	
	/**
	 * The first restore entry uses the current folder. The other entries are added only for legacy
	 * folders that exist and differ from the current one. A full-version build looks for the free
	 * version's folders, and any other build looks for the full version's folders.
	 */
	public void showNewBackupOptions() {
		MightyMenu menu = new MightyMenuWithIcons(mActivity, R.string.title_backups);
		menu.addItem(R.string.command_create_backup, new Runnable() {
			@Override
			public void run() {
				onCreateBackupOnSDCardAndCloud();
			}});
		MightyBackupFileNames mgFileManager = orm().backupService().fileManager();
		// A null directory stands for the current backup folder, so this entry has no label and is
		// always added unless that folder's path is itself null.
		populateRestoreBackupForLocation(menu, null, null);
		populateRestoreBackupForLocation(menu, "Old path", mgFileManager.getOldBackupFolderPath() );
		if (GroceryProvider.isFullVersion()) {
			populateRestoreBackupForLocation(menu, "Free new path", mgFileManager.getBackupFolderPathFreeNew() );
			populateRestoreBackupForLocation(menu, "Free old path", mgFileManager.getBackupFolderPathFreeOld() );
		}
		else {
			populateRestoreBackupForLocation(menu, "Full new path", mgFileManager.getBackupFolderPathFullNew() );
			populateRestoreBackupForLocation(menu, "Full old path", mgFileManager.getBackupFolderPathFullOld() );
		}
		menu.addItem(R.string.command_share_backup, new Runnable() {
			@Override
			public void run() {
				onShareBackupFromSDCard();
				}});
		menu.addItem(R.string.title_wheres_backup_folder, new Runnable() {
			@Override
			public void run() {
				String str = orm().backupService().fileManager().getBackupFolderPath();
				final String message = String.format(Rx.string(R.string.msg_format_backup_directory), str);
				UIHelper.showMessage(activity(), message, Rx.string(R.string.title_wheres_backup_folder), null);
			}});
		menu.addCancel();
		menu.show();
	}

	/**
	 * Adds one "restore backup" entry with an optional label. A directory equal to the current
	 * folder is skipped so that folder does not appear twice, and a folder that does not exist on
	 * disk is skipped. For example, "/x/old" that exists and is not the current folder gets an
	 * entry labelled "Old path", and picking it lists the files in "/x/old".
	 */
	protected void populateRestoreBackupForLocation(MightyMenu menu, String title, final String directory) {
		MightyBackupFileNames mgFileManager = orm().backupService().fileManager();
		// The path is captured when the menu is built, so a null directory restores from the
		// folder as it was at that time.
		final String defaultPath = mgFileManager.getBackupFolderPath(); 
		if (TextUtils.equals(defaultPath, directory))
			return;
		if (directory != null) {
			File file = new File(directory);
			if (!file.exists())
				return;
		}
		 	
		MightyMenuItems.MenuItem item = menu.add(R.string.command_restore_backup).action(new Runnable() {
			@Override
			public void run() {
				onRestoreBackupFromDirectory( (directory!=null)?(directory):(defaultPath) );
				}});
		if (title != null) item.comment(title);
	}
	protected void onCreateOwnerAccount() {
		Promise<CloudCreateAccountTask.CloudCreateAccountTaskResult> taskRun = TaltaLioApp.app().sync().createAccount();
		TaltaLioApp.app().inBackground(mActivity, taskRun);
	}
	/**
	 * Builds the backup on a fresh BackupService. The result is examined only in the then
	 * callback, after the background task finishes, and it shows either a success message or an
	 * error message.
	 */
	public void onCreateBackupOnSDCardAndCloud() {
		BackupService backupService = new BackupService(orm());
		final Promise<BackupService.BackupOnSDCardResult> promise = backupService.createBackupOnSDCard();
		promise.then(new Promise.PromisedRunnable<BackupService.BackupOnSDCardResult>() {
			public void run() {
				String message;
				if (this.promise().get().success) {
					message = String.format(Rx.string(R.string.msg_creating_backup_sd_card_success), 5);
					UIHelper.showMessage(activity(), message, Rx.string(R.string.title_backups), null);
				}
				else {
					message = Rx.string(R.string.msg_error_creating_backup);
					UIHelper.showMessage(activity(), message, Rx.string(R.string.title_backups), null);
					}
			}});
		// The task title and the callback are set before the promise is handed to inBackground,
		// which runs it for this activity.
		promise.setTaskTitleId(R.string.command_create_backup);
		TaltaLioApp.app().inBackground(activity(), promise);
	}
	/**
	 * Opens a file list for the chosen directory. A picked name is joined with that same directory
	 * through the two-argument formatFullPathName, and the user is then asked to confirm before
	 * the restore starts.
	 */
	protected void onRestoreBackupFromDirectory(final String directory) {
		boolean backupOnCloudExists = false;
		BackupOnSDCardMenu menu = new BackupOnSDCardMenu(R.string.command_restore_backup) {
			
			@Override
			protected void onBackupSelected(String backupName) {
				MightyBackupFileNames mgFileManager = orm().backupService().fileManager();
				final String backupPathName = mgFileManager.formatFullPathName(directory, backupName);
				onRestoreBackupFromSDCard(backupPathName);
			}
			@Override
			protected String getBackupDirectory() {
				return directory;
			}
		};
		// backupOnCloudExists stays false here, so the list has no cloud entry.
		menu.setAllowRestoreFromCloud(backupOnCloudExists);
		menu.show();
	}
	/**
	 * The restore runs only after the user answers yes. Answering no does nothing.
	 */
	protected void onRestoreBackupFromSDCard(final String filePathName) {
		UIHelper.showYesNoQuestion(activity(), R.string.msg_q_restore_backup, R.string.command_restore_backup,
				new Runnable() {
					@Override
					public void run() {
						doRestoreBackupFromSDCard(filePathName);
					}}, null);
	}

	/**
	 * Restores the backup in the background and reports success or failure based on the Boolean
	 * result of the promise.
	 */
	protected void doRestoreBackupFromSDCard(String filePathName) {
		BackupService syncService = new BackupService(orm());
		final Promise<Boolean> promise = syncService.restoreBackup(filePathName);
		promise.setName("Restore backup from SD Card");
		promise.setTaskTitleId(R.string.command_restore_backup);
		promise.then(new Promise.PromisedRunnable<Boolean>() {
			public void run() {
				boolean result = (Boolean)this.promise().get();
				String message = Rx.string( result ? R.string.msg_restoring_backup_success : R.string.msg_error_restoring_backup );
				UIHelper.showMessage(activity(), message, Rx.string(R.string.title_backups), null);
				// This hook runs after the message whether the restore succeeded or failed. It
				// does nothing by default, so subclasses override it to refresh their data.
				onBackupRestored();
			}});
		TaltaLioApp.app().inBackground(activity(), promise);
	}
	protected void onBackupRestored() {}
	/**
	 * Lists files from the default backup folder, because this menu does not override
	 * getBackupDirectory.
	 */
	protected void onShareBackupFromSDCard() {
		BackupOnSDCardMenu menu = new BackupOnSDCardMenu(R.string.command_share_backup) {
			@Override
			protected void onBackupSelected(String filePathName) {
				onShareBackupFromSDCard(filePathName);
			}};
		menu.show();
	}
	protected void onShareBackupFromSDCard(String filePathName) {
		// The one-argument formatFullPathName resolves the picked name without a directory, which
		// suits this menu because it only lists the default folder.
		final String backupFullFileName = orm().backupService().fileManager().formatFullPathName(filePathName);
		// The subject joins a fixed prefix, the account login and the backup file name, separated
		// by " - ".
		final String fullSubject = "Mighty Grocery backup - " + orm().account().getAccountLogin() + " - " + filePathName;
		final String fullBody = "Add comments here: ";
		// Attaches the backup as a file Uri with the text/csv type and lets the user pick the
		// sending app from a chooser.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/csv");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				fullSubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, fullBody);
		emailIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.fromFile(new File(backupFullFileName)));
		activity().startActivity(Intent.createChooser(emailIntent,
				Rx.string(R.string.title_send_email)));
	}
}
