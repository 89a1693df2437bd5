/*
 * Sends a "restore_password" cloud call for a login, with fixed progress, success and error
 * messages.
 */
package com.fentavik.sync.tasks;

import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;

public class CloudRestorePasswordTask extends AbsCloudTask<CloudRestorePasswordTask.CloudRestorePasswordTaskResult> {
    public CloudRestorePasswordTask(MightyORM orm, String login, boolean isSendEmail) {
        super(orm, "restore_password", CloudRestorePasswordTaskResult.class);
        _titleResId = R.string.msg_restoring_password;
        _successResId = R.string.msg_restore_password_successful;
        _errorResId = R.string.msg_restore_password_error;
        _toastSuccessMessage = false; //NO SUCCESS TOAST

        request.putParam("login", login);
        // The flag is inverted: sending the email gives "0", skipping it gives "1".
        request.putParam("no_email", isSendEmail ? "0" : "1");
    }

    public static class CloudRestorePasswordTaskResult extends AbsCloudTask.CloudTaskResult {
        public long foundCount() {
            // Returns 0 when the reply has no "found_count".
            return json.optLong("found_count", 0);
        }

    }
}
