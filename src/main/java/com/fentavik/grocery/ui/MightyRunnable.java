package com.fentavik.grocery.ui;

import android.app.Activity;
import android.text.TextUtils;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.lib.Rx;
import com.fentavik.lib.UIDialogs;
import com.fentavik.lib.UIHelper;

/**
 *
 * Usage examples:
 *              Common usage:
 *                  new MightyRunnable() {
 *                      protected void execute() {
 *                          // Database bulk operation
 *                      }
 *                  }.runInUI(this, R.string.msg_confirm_delete_all,
 *                              R.string.title_confirmation);
 * */
public abstract class MightyRunnable {
    /**
     * _activity is set only by runInUI(Activity); when run() is called directly it may be null
     * while postExecute still shows dialogs with it.
     */
    protected Activity _activity;
    /**
     * Stays false unless execute() sets it, so a subclass that never assigns it gets the error
     * message, if any, and never the success one.
     */
    protected boolean _result;
    protected String _errorDetailsMessage = null;
    protected int _titleResId = 0;
    protected int _successResId = 0;
    protected int _errorResId = 0;
    protected boolean _toastSuccessMessage = true;

    protected OnErrorMessageProvider _errorMessageProvider = null;

    public Runnable getBackgroundTaskRunnable() {
        return new Runnable() {
            public void run() {
                executeWrapper();
            }
        };
    }

    protected MightyORM orm() { return TaltaLioApp.orm(); }

    protected void executeWrapper() {
        execute();
    }

    abstract protected void execute();

    public Runnable getPostExecuteRunnable() {
        return new Runnable() {
            public void run() {
                postExecute();
            }
        };
    }

    /**
     * A resource id of 0 turns off the matching message; success and error are exclusive because
     * both depend on _result.
     */
    protected void postExecute() {
        if (_result && _successResId > 0) {
            showSuccessMessage();
        }
        if (!_result && _errorResId > 0) {
            showErrorMessage();
        }
    }

    protected void showSuccessMessage() {
        if (_toastSuccessMessage) {
            UIHelper.toast(getSuccessMessage());
        }
        else {
            UIDialogs.showMessage(_activity, getSuccessMessage(), getTitleResId());
        }
    }

    protected void showErrorMessage() {
        UIDialogs.showMessage(_activity, getErrorMessage(), getTitleResId());
    }

    protected String getSuccessMessage() {
        return Rx.string(_successResId);
    }

    /**
     * When a provider is set, its text replaces any _errorDetailsMessage the task stored, even
     * with an empty value.
     */
    protected String getErrorMessage() {
        String result = Rx.string(_errorResId);
        if (_errorMessageProvider != null) {
            _errorDetailsMessage = _errorMessageProvider.getErrorMessage();
        }
        if (!TextUtils.isEmpty(_errorDetailsMessage)) {
            result += Rx.string(R.string.msg_error_details) + " " + _errorDetailsMessage;
        }
        return result;
    }

    protected void setErrorMessageProvider(OnErrorMessageProvider provider) {
         _errorMessageProvider = provider;
    }

    public interface OnErrorMessageProvider {
        String getErrorMessage();
    }

    protected int getTitleResId() {
        return _titleResId;
    }

    /**
     * Runs both steps on the calling thread, with no confirmation dialog and no progress task.
     */
    public void run() {
       execute();
       postExecute();
    }

    /**
     * The task is scheduled only after the user answers yes; a no answer does nothing.
     */
    public void runInUI(final Activity activity, int confirmationResId,
                        int confirmationTitleResId) {
        UIDialogs.showYesNoQuestion(activity, confirmationResId,
                                    confirmationTitleResId, new Runnable() {
                public void run() {
                    runInUI(activity);
                }
            }, null);
    }

    public void runInUI(final Activity activity) {
        _activity = activity;
        // The title id serves both as the task name shown while running and as the title of the
        // result dialogs.
        int taskNameId = getTitleResId();
        String taskLogName = getClass().getSimpleName();

        MightyAsyncTask task = new MightyAsyncTask(activity, taskNameId,
                                getBackgroundTaskRunnable(),
                                getPostExecuteRunnable());
        task.setLogName(taskLogName);
        // Subclasses that override isProgressIndeterminate to false must also return a positive
        // maximum from getProgressMax.
        if (!isProgressIndeterminate()) {
            task.setDeterminateProgress(getProgressMax());
        }
        task.scheduleExecution();
    }

    public boolean isProgressIndeterminate() {
        return true;
    }

    public int getProgressMax() {
        return 0;
    }
}
