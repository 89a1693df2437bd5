/*
 * Gives a UI helper access to its host activity, the app-wide ORM and background execution of
 * promises tied to that activity. It also wraps a pending task in a yes/no confirmation that
 * decides whether the task starts.
 */
package com.fentavik.grocery;

import android.app.Activity;

import com.fentavik.grocery.app.MightyORM;
import com.fentavik.lib.Promise;
import com.fentavik.lib.UIDialogs;

/**
 * A piece of UI logic bound to one activity: it shows its dialogs on that activity and runs its
 * tasks in the background with that activity's progress display.
 */
public class UIPartial {
    private final Activity mActivity;

    public UIPartial(Activity activity) {
        mActivity = activity;
    }

    public Activity activity() {
        return mActivity;
    }

    public MightyORM orm() {
        // This delegates to TaltaLioApp.orm() on each call instead of keeping its own reference.
        return TaltaLioApp.orm();
    }

    protected void inBackground(Promise<?> promise) {
        TaltaLioApp.app().inBackground(activity(), promise);
    }

    /**
     * The pending task starts in the background only when the user answers yes; a no cancels it.
     */
    public void showMessageToConfirmTask(int msgResId, int titleResId, final Promise.PendingPromise<?> promise) {
        UIDialogs.showYesNoQuestion(activity(), msgResId, titleResId,
                new Runnable() {
                    @Override
                    public void run() {
                        // kickOff is called only inside the yes branch, so the pending promise
                        // cannot start before the user answers. The promise it returns is then
                        // handed to the app together with this activity.
                        inBackground(promise.kickOff());
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        promise.cancel();
                    }
                });
    }

    public void showMessageToConfirmNonUndoableAction(int titleResId, Promise.PendingPromise<?> promise) {
        // Always uses the fixed non-undoable-action message, so callers choose only the dialog
        // title.
        showMessageToConfirmTask(R.string.msg_confirm_non_undoable_action, titleResId, promise);
    }
}
