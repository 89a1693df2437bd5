/*
 * Shows a login dialog with login and password fields and, when OK is pressed, starts a cloud
 * sign-in through the app's sync service. Callers configure it before showing it: an optional
 * local account to replace and a callback to run when sign-in succeeds. Both are stored in fields
 * and read only when OK is pressed. The sign-in promise goes to the app's background helper, and
 * the callback is attached to its success.
 */
package com.fentavik.sync.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.UIPartial;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.lib.Promise;
import com.fentavik.sync.tasks.CloudSigninToAccountTask;

public class CloudSigninUI  extends UIPartial
{
    /**
     * Stays null if no callback is registered; it is passed to onSuccess as it stands.
     */
    protected Promise.PromisedRunnable<CloudSigninToAccountTask.CloudSigninToAccountTaskResult> mAccountSignedInRunnable;
    /**
     * Null means sign in without replacing a local account; it is forwarded unchanged to
     * signinToAccount.
     */
    protected AccountEntity mLocalAccountToReplace;

    public CloudSigninUI(Activity activity) {
        super(activity);
    }

    @SuppressLint("InflateParams")
    public void show() {
        LayoutInflater inflater = LayoutInflater.from(activity());
        // Inflated with no parent because the dialog supplies its own container, which is why the
        // InflateParams lint warning is suppressed.
        final View layout = inflater.inflate(R.layout.dlg_login_prompt, null);
        final EditText editText = (EditText)layout.findViewById(R.id.EditLogin);
        final EditText editPassword = (EditText)layout.findViewById(R.id.EditPassword);

        DialogInterface.OnClickListener listenerOK = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Text is read from both fields before the dialog is dismissed; empty strings are
                // passed on without any check.
                String login = editText.getText().toString();
                String password = editPassword.getText().toString();
                dialog.dismiss();
                startSignin(login, password);
            }
        };

        DialogInterface.OnClickListener listenerCancel = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        AlertDialog dlg = new AlertDialog.Builder(activity())
                .setTitle(R.string.title_login)
                .setView(layout)
                .setPositiveButton(R.string.title_ok, listenerOK)
                .setNegativeButton(R.string.title_cancel, listenerCancel)
        .create();

        // Selects any prefilled login text so that typing replaces it.
        editText.selectAll();
        dlg.show();
    }

    protected void startSignin(String login, String password) {
        Promise<CloudSigninToAccountTask.CloudSigninToAccountTaskResult> promise =
                TaltaLioApp.app().sync().signinToAccount(login, password, mLocalAccountToReplace);

        TaltaLioApp.app().inBackground(activity(), promise);
        promise.onSuccess(mAccountSignedInRunnable);
    }

    public void registerAfterSignedInRunnable(Promise.PromisedRunnable<CloudSigninToAccountTask.CloudSigninToAccountTaskResult> runnable) {
        mAccountSignedInRunnable = runnable;
    }

    public void setReplaceExistingLocalAccount(AccountEntity localAccountToReplace) {
        mLocalAccountToReplace = localAccountToReplace;
    }

}
