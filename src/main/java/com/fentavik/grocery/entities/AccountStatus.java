/*
 * Derives an account's state from its status column and a few other fields. The login decides
 * local versus online, and status strings such as old, sick or signing-in decide whether the
 * account may be used or synced. set changes only the in-memory field, while update writes the row
 * directly without undo. formatSyncStatsForListing turns these checks into one display line,
 * taking the first matching case in a fixed priority.
 */
package com.fentavik.grocery.entities;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.fentavik.grocery.R;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;
import com.renvatro.main.EntityValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class AccountStatus implements ModelFields.AccountModelFields, ModelFields.AccountStatusConsts {

    private AccountEntity mAccount;

    public AccountStatus(AccountEntity account_) {
        mAccount = account_;
    }

    AccountEntity account() {
        return mAccount;
    }

    public boolean isStatus(String[] oneOf) {
        List list = Arrays.asList(oneOf);
        // Plain string membership; a null status matches nothing unless the array holds null.
        return list.contains(account().statusField().get());
    }

    public boolean isStatus(String oneOf) {
        return isStatus(new String[]{oneOf});
    }

    public void set(String status) {
        account().statusField().set(status);
    }

    /**
     * Writes the status to the row by id without undo.
     */
    public Promise<Boolean> update(String status) {
        EntityValues values = new EntityValues();
        values.put("status", status);
        return account().orm().updateNoUndo(AccountEntity.class, values, "_id = ?", new Object[]{account().id()}, true);
    }

    public boolean isOK() {
        return isStatus("ok");
    }

    public boolean isOld() {
        return isStatus("old");
    }

    public boolean isSick() {
        return isStatus("sick");
    }

    public boolean isSigningIn() {
        return isStatus("sigingin");
    }

    public void setSigningIn() {
        set("sigingin");
    }

    public void setOk() {
        set("ok");
    }

    public void updateOk() {
        update("ok");
    }

    public boolean isPending() {
        // Pending counts only for online accounts; a local account with the flag set is not
        // pending.
        return account().isPending().getBool() && isOnline();
    }

    public boolean isPendingAggregate() {
        return isStatus("aggregate");
    }

    public boolean isEditable() {
        return !isOld();
    }

    public boolean isValidForSyncing() {
        return !(isOld() || isSick());
    }

    public boolean isValidForUse() {
        return !(isOld() || isSick() || isSigningIn());
    }

    public boolean isError() {
        return isStatus("error");
    }

    public boolean isWarning() {
        // A missing email and an inactive state are warnings only for cloud accounts.
        final boolean isNoEmailForCloudAccount = account().email().isNull() && !isLocal();
        final boolean isInactiveCloudAccount = !account().isActive().getBool() && !isLocal();
        return isPending() || isError() || isInactiveCloudAccount || isNoEmailForCloudAccount;
    }

    public boolean isCanRegisterForGCM() {
        return isOnline() && isValidForSyncing();
    }

    public boolean isSyncable() {
        return isOnline() && !isOld() && !isSick();
    }

    public boolean isOnline() {
        return !isLocal();
    }

    public boolean isLocal() {
        return account().login().isNull();
    }

    public boolean isNeedSignin() { return account().authToken().isNull(); }

    public String formatSyncStatsForListing() {
        // Stays empty for a local account that matches none of the cases below.
        String result = "";
        // Cases are checked in order, so an error hides every later condition.
        if (isError()) {
            // NOTE: error text is in account.sync_status
            result = account().field("sync_status").get();
        } else if (isSigningIn()) {
            result = Rx.string(R.string.msg_local_tap_to_sync);
        } else if (isOld()) {
            result = Rx.string(R.string.msg_old_account_status);
        } else if (isPending()) {
            result = Rx.string(R.string.msg_please_confirm_syncing);
        } else if (!account().isActive().getBool() && isOnline()) {
            result = Rx.string(R.string.msg_syncing_is_not_enabled);
        } else if (account().email().isNull() && isOnline()) {
            result = Rx.string(R.string.msg_please_assign_email);
        } else if (isOnline()) {
            String formatSyncingStatus = formatSyncingStatus();
            result = Rx.string(R.string.msg_account_stats_sync) + " " + formatSyncingStatus;
        }
        // When SettingsWrapper reports debug, the line is prefixed with the id, the raw status and
        // a pending marker.
        if (SettingsWrapper.isDebug()) {
            String s = account().isPending().getBool() ? " (pending)" : "";
            result = account().id().get() + ", " + account().statusField().get() + s + " | " + result;
        }
        return result;
    }

    private String formatSyncingStatus() {
        final Date whenSynced = account().field("list_synced").getDate();
        String s;
        // An account that never synced shows a dash; otherwise the relative sync time, switching
        // to a date past one day, goes into the placeholder string next to the formatted
        // sync_status.
        if (whenSynced == null) {
            s = "-";
        } else {
            CharSequence lastSyncTime = DateUtils.getRelativeDateTimeString(
                    ThisApp.context(),
                    whenSynced.getTime(),
                    DateUtils.SECOND_IN_MILLIS,
                    DateUtils.DAY_IN_MILLIS,
                    0);
            String lastSyncStatus = account().formatField("sync_status");
            s = String.format(Rx.string(R.string.msg_account_stats_placeholders), lastSyncStatus, lastSyncTime);
        }
        return s;
    }

    public String formatSyncStats() {
        // Holds one line only, so the result equals formatSyncStatsForListing.
        List<String> lines = new ArrayList<String>();
        lines.add(formatSyncStatsForListing());
        return TextUtils.join("\n", lines);
    }
}
