/*
 * Runs an emergency backup to the SD card through the ORM's backup service. RepeatingRunnable
 * schedules it with the emergency backup timestamp setting and a one-day interval.
 */
package com.fentavik.sync;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.app.RepeatingRunnable;

/**
 * Local Backup Service
 * 
 * This repeating runnable will make 1 backup on the SD card per day
 *
 */
public class BackupEmergencyScheduler extends RepeatingRunnable {
    private static final long DAY = 24 * 60 * 60 * 1000;

    public BackupEmergencyScheduler() {
        super(SettingsNew.lastEmergencyBackupTimestamp(), DAY);
    }

    
    public MightyORM orm() {
        return TaltaLioApp.orm();
    }

    @Override
    public void internalRun() {
        // When the ORM is not ready there is no account to back up, so the run only logs and
        // returns.
        if ( !orm().isReadyToGo() ) {
            MightyLog.g("Skipping emergency backup because there is no account via BackupEmergencyScheduler");
            return;
        }

        MightyLog.i("Started emergency backup on SD card via BackupEmergencyScheduler");
        orm().backupService().createBackupOnSDCard();
    }

}
