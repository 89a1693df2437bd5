/*
 * Decides when to tell the Android backup agent about changed data by comparing two timestamp
 * settings: the last data change and the last notification. The RepeatingRunnable base gets the
 * notification timestamp and a one-hour interval. isShouldRun filters each run, and internalRun
 * notifies through the ORM and records the time.
 */
package com.fentavik.sync;

import android.text.format.DateUtils;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.ClientConsts;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.lib.AbsSettings;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.app.RepeatingRunnable;

/**
 * Background backup agent notification Runnable.
 * It notifies the Android backup agent at most once per hour if data changed.
 */
public class BackupAgentScheduler extends RepeatingRunnable implements ClientConsts {
    private static final long HOUR = 60 * 60 * 1000;

    static AbsSettings.SettingValueTimestamp lastDataChange() {
        return SettingsNew.lastDataChangeTimestamp();
    }

    static AbsSettings.SettingValueTimestamp lastBackupAgentNotification() {
        return SettingsNew.lastBackupAgentNotificationTimestamp();
    }

    public MightyORM orm() {
        return TaltaLioApp.orm();
    }

    public BackupAgentScheduler() {
        super(lastBackupAgentNotification(), HOUR);
    }

    @Override
    protected boolean isShouldRun() {
        // Counts as changed when either timestamp is missing, when data changed after the last
        // notification, or when either timestamp lies in the future.
        boolean isDataChangedAfterNotification = !lastBackupAgentNotification().hasValue() || !lastDataChange().hasValue() ||
                lastDataChange().get() > lastBackupAgentNotification().get() ||  // new data after last notification
                lastDataChange().isFuture() || lastBackupAgentNotification().isFuture();

        long delay = GenericUtils.isDebugBuild() ? 30 * DateUtils.SECOND_IN_MILLIS : 5 * DateUtils.MINUTE_IN_MILLIS;
        // Debug builds wait 30 s after the last change instead of 5 min. Example: notified at
        // 10:00 and data changed at 10:20. At 10:24 neither the wait nor the hour has passed, so
        // the result is false. At 10:26 the 5 minutes have passed, so it is true.
        boolean is5MinutesPassed = lastDataChange().isTimePassed(delay); // but last data change was 5 minutes ago

        boolean isForceNotification = !lastBackupAgentNotification().hasValue() || lastBackupAgentNotification().isTimePassed(HOUR);

        return isDataChangedAfterNotification && (is5MinutesPassed || isForceNotification);
    }

    @Override
    protected void internalRun() {
        orm().androidBackup().notifyBackupAgent();

        // Seeds a missing change timestamp; without it, the missing value would keep
        // isDataChangedAfterNotification true on every later check.
        if (!lastDataChange().hasValue()) {
            lastDataChange().setCurrentTime();
        }
        // Set last, so the notification time is never earlier than the change time and no new run
        // is due until the data changes again.
        lastBackupAgentNotification().setCurrentTime();

        MightyLog.i("Notified Backup Agent of a change via BackupAgentScheduler");
    }

}
