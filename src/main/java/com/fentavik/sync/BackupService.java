/*
 * Creates and restores whole-database backups through the ORM's backuper, and moves them between
 * numbered SD card files, an upgrade file, the file used by the Android Backup API, and S3
 * downloads. createBackup and restoreBackup(BackupSet) are the core, and the SD card, upgrade,
 * Backup API, file and S3 restore paths all build on them. So each of those backups or restores
 * takes the app's sync lock condition, unless setNeedsSyncLock(false) was called, and releases it
 * by setting the condition true when the backuper finishes. Results travel as Promises, with
 * follow-up work chained through thenASAP or thenBackground. File naming, listing, saving and
 * deleting go through the shared MightyBackupFileNames instance.
 */
package com.fentavik.sync;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.PromisedCondition;
import com.fentavik.lib.StreamUtils;
import com.fentavik.lib.ThisApp;
import com.renvatro.main.EntityFields;
import com.renvatro.main.SweetBackup;
import com.renvatro.main.SweetBackup.BackupSet;
import com.renvatro.main.RenvaTro;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@SuppressWarnings("unchecked")
public class BackupService extends MightyORMService implements EntityFields {

    /**
     * Shared helper for naming, listing, saving and deleting backup files, handed out by
     * fileManager().
     */
    protected MightyBackupFileNames mBackupFileNames = new MightyBackupFileNames();

    protected AccountS3Service s3 = new AccountS3Service();

    /**
     * Read through isNeedsSyncLock by createBackup and restoreBackup(BackupSet); when false they
     * use a fresh local condition and the sync lock is not taken.
     */
    boolean mNeedsSyncLock = true; //by default, don't run without sync lock

    public BackupService(RenvaTro orm) {
        super(orm);
    }

    public MightyBackupFileNames fileManager() {
        return this.mBackupFileNames;
    }

    public AccountS3Service s3() {
        return s3;
    }

    public Promise<BackupSet> createBackup() {

        // With the lock needed, the condition is the value of the sync lock's promise; otherwise a
        // new condition is made, so the release step below works the same either way.
        PromisedCondition condition = isNeedsSyncLock() ?
                (PromisedCondition) TaltaLioApp.app().sync().lock().get() : new PromisedCondition();

        SweetBackup backuper = orm().newBackuperInstance();
        final Promise<BackupSet> promise = backuper.createBackupWithInterrupt();
        final PromisedCondition lock = condition;
        // Releases the lock by setting the condition true once the backup promise completes,
        // whether it holds a set or null; callers receive the backuper's own promise.
        promise.thenASAP(new Promise.PromisedRunnable<BackupSet>() {
            public void run() {
                lock.setTrue();
            }
        });

        return promise;
    }

    public Promise<Boolean> restoreBackup(final BackupSet backupset) {

        MightyLog.i("MGBackupService: Started restoring backup: " + backupset.name());

        PromisedCondition condition = isNeedsSyncLock() ?
                (PromisedCondition) TaltaLioApp.app().sync().lock().get() : new PromisedCondition();

        SweetBackup backuper = orm().newBackuperInstance();
        final Promise<Boolean> promise = new Promise<Boolean>();
        final PromisedCondition lock = condition;
        // The lock is released before the outer promise is set, so anything chained on the
        // returned promise runs with the sync lock already free; the backuper's Boolean is passed
        // through unchanged.
        backuper.restoreBackup(backupset).thenASAP(new Promise.PromisedRunnable<Boolean>() {
            public void run() {
                MightyLog.i("MGBackupService: Finished restoring backup: " + backupset.name());
                Boolean success = promise().get();
                lock.setTrue();
                promise.set(success);
            }
        });
        return promise;
    }

    /**
     * Deletes every record through a fresh backuper, without taking the sync lock.
     */
    public Promise<Boolean> truncateAllTables() {
        SweetBackup backuper = orm().newBackuperInstance();
        return backuper.deleteAllRecords();
    }

    /***
     * Backs up in background, when it completes, performs delete (if needed)
     * and save of the backup to SD card
     */
    public Promise<BackupOnSDCardResult> createBackupOnSDCard() {

        final Promise<BackupOnSDCardResult> resultPromise = new Promise<BackupOnSDCardResult>();
        final BackupOnSDCardResult result = new BackupOnSDCardResult();

        final Promise<BackupSet> promise = createBackup();

        promise.thenBackground(new Promise.PromisedRunnable<BackupSet>() {
            public void run() {

                // Runs on a background thread after createBackup completes; a null set returns the
                // result with success false and null names, and leaves the old files untouched.
                result.backupset = promise().get();
                if (result.backupset == null) {
                    resultPromise.set(result);
                    return; //creating the backup failed
                }

                result.backupName = fileManager().formatBackupFileName();
                result.backupPathName = fileManager().formatFullPathName(result.backupName);

                //delete old backups
                List<String> autoBackups = fileManager().readBackupFiles(true);
                // Keeps at most four older automatic backups before adding the new one, treating
                // the list's last entry as the oldest; with seven files, three are deleted, and
                // after saving there are five.
                while (autoBackups.size() >= 5) {

                    String oldest = autoBackups.remove(autoBackups.size()-1);
                    fileManager().deleteBackup(oldest);
                }

                //save the new one
                result.success = fileManager().saveFileToSDCard(result.backupPathName, result.backupset.data());
                resultPromise.set(result);
            }
        });

        return resultPromise;
    }

    /***
     * Creates an upgrade backup and saves it to SD card
     */
    public Promise<Boolean> createUpgradeBackup() {

        final Promise<Boolean> result = new Promise<Boolean>();
        MightyLog.i("Start creating upgrade backup via BackupService");

        final Promise<BackupSet> promise = createBackup();
        // A missing backup set skips the save and yields false without touching the file; timing()
        // is logged only after the result is set.
        promise.thenASAP(new Promise.PromisedRunnableOnQueue<BackupSet>() {
            public void internalRun() {
                String backupName = fileManager().formatUpgradeBackupFileName();
                String backupPathName = fileManager().formatFullPathName(backupName);

                BackupSet backupset = promise().get();
                boolean saved = ((backupset != null) &&
                        fileManager().saveFileToSDCard(backupPathName, backupset.data()));

                result.set(saved);
                MightyLog.i("Finished creating upgrade backup [%s] in %s via BackupService", backupName, result.timing());
            }
        });

        return result;
    }

    /***
     * Backs up into backup agent file
     */
    public void createBackupForBackupAgent() {

        String destinationPathName = fileManager().getBackupAgentPathFileName();

        // Unlike the other entry points this waits on createBackup's promise directly and returns
        // nothing; copy failures are only printed, and the return value of saveFileToSDCard is
        // ignored.
        BackupSet backupset = createBackup().get();
        if (backupset == null) {
            //backup failed, fall back to copying the last backup file
            String lastBackupPathName = fileManager().getLastBackupPathName();
            if (lastBackupPathName != null) {
                try {
                    StreamUtils.copyFile(new File(lastBackupPathName), new File(destinationPathName));
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            fileManager().saveFileToSDCard(destinationPathName, backupset.data());
        }
    }


    /***
     * Restores from backup file.
     */
    public Promise<Boolean> restoreBackup(String filePathName) {

        Promise<Boolean> promise;
        BackupSet backupset;
        // Any failure opening or parsing the file, not only an IOException, resolves to false
        // instead of throwing; a parsed set goes through the locked restore.
        try {
            InputStream in = StreamUtils.asInputStream(new File(filePathName));
            backupset = new BackupSet(in);
            promise = restoreBackup(backupset);
        }
        catch (Exception e) {
            e.printStackTrace();
            promise = new Promise<Boolean>().set(false);
        }
        return promise;
    }

    public Promise<Boolean> hasBackupForBackupAgent() {

        // The existence check runs on the app's background queue, and the answer arrives through
        // the returned promise.
        return ThisApp.instance().inBackground(new OperationQueue.BackgroundRunnable<Boolean>("Backup file exists?") {
            protected void internalRun() {
                String backupFilePathName = fileManager().getBackupAgentPathFileName();
                File file = new File(backupFilePathName);
                promise().set(file.exists());
            }
        });
    }



    /***
     * Restores from BackupAgent file, used during Android Backup API.
     */
    public Promise<Boolean> restoreFromBackupAgent() {

        MightyLog.g("BackupService.restoreFromBackupAgent.onRestore: started");

        Promise<Boolean> promise;
        String backupFilePathName = fileManager().getBackupAgentPathFileName();
        BackupSet backupset;
        try {
            InputStream in = StreamUtils.asInputStream(new File(backupFilePathName));
            backupset = new BackupSet(in);
            promise = restoreBackup(backupset);
            promise.setName("Restore backup in Android Backup API");

            // The Backup API file is deleted after the restore finishes, whether or not it
            // succeeded; if reading or parsing fails, the file is kept and false is returned.
            promise.thenASAP(new Promise.PromisedRunnable<Boolean>() {
                public void run() {

                    MightyLog.i("BackupAgent.onRestore: finish");

                    //after restore is completed, delete the backup file
                    File backupFile = new File(fileManager().getBackupAgentPathFileName());
                    backupFile.delete();

                    MightyLog.i("BackupAgent.onRestore: delete file");
                }
            });
        }
        catch (Exception e) {
            MightyLog.e("Restore backup Error: %s\n%s", e, GenericUtils.stacktrace());
            promise = new Promise<Boolean>().set(false);
        }

        return promise;
    }

    public Promise<Boolean> restoreBackupFromS3(String accountUID) {

        final Promise<Boolean> result = new Promise<Boolean>();

        Promise<BackupSet> promiseBackupset = s3().readBackupFromS3(accountUID);
        promiseBackupset.thenASAP(new Promise.PromisedRunnableOnQueue<BackupSet>() {
            public void internalRun() {

                // The download may yield null, in which case the result is set to false and
                // nothing is restored.
                BackupSet backupset = promise().get();
                if (backupset == null) {
                    result.set(false);
                    return;
                }

                //in debug mode, save the downloaded backup to a test file
                if (SettingsWrapper.isDebug()) {
                    String pathname = fileManager().formatS3TestFileName();

                    try {
                        // A failure writing the debug copy is printed and does not stop the
                        // restore.
                        StreamUtils.saveBytesToFile(backupset.data(), new File(pathname));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // This restore takes the sync lock like any other, and its Boolean reaches result
                // only after it completes, so result settles after the lock is released.
                Promise<Boolean> promiseRestore = restoreBackup(backupset);
                promiseRestore.thenASAP(new Promise.PromisedRunnable<Boolean>() {
                    public void run() {
                        result.set(promise().get());
                    }
                });
            }
        });

        return result;
    }

    /***
     * Downloads the backup from S3 and saves it to a file with the given backup name.
     */
    public Promise<BackupSet> downloadBackupFromS3(String accountUID, final String backupName) {

        // Returns the download promise itself, so callers get the set whether or not saving it
        // under backupName works; a null download saves nothing.
        Promise<BackupSet> promise = s3().readBackupFromS3(accountUID);
        promise.thenASAP(new Promise.PromisedRunnableOnQueue<BackupSet>() {
            public void internalRun() {

                BackupSet backupset = promise().get();

                if (backupset != null) {
                    String backupFilePathName = fileManager().formatFullPathName(backupName);
                    fileManager().saveFileToSDCard(backupFilePathName, backupset.data());
                }
            }
        });

        return promise;
    }

    /**
     * Affects only later createBackup and restoreBackup calls; a lock already taken is still
     * released by its own callback.
     */
    public void setNeedsSyncLock(boolean value) {
        this.mNeedsSyncLock = value;
    }

    private boolean isNeedsSyncLock() {
        return mNeedsSyncLock;
    }

    /**
     * Filled by createBackupOnSDCard; success stays false and both names stay null when the backup
     * itself fails.
     */
    public static class BackupOnSDCardResult {
        public boolean success;
        public BackupSet backupset;
        public String backupName;
        public String backupPathName;
    }
}
