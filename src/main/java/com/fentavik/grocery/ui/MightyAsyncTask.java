/*
 * Runs one piece of work through pre-execute, background and post-execute steps. scheduleExecution
 * may first show a non-cancellable progress dialog, then either runs all three steps at once on
 * the calling thread or wraps them in an AsyncTask handed to MightyAsyncTaskQueue, which later
 * calls run. The background and post-execute steps each run the constructor's Runnable before the
 * overridable hook, and the queue is told when the task starts and finishes. The dialog field
 * links scheduling to post-execute, which dismisses it and clears the shared modal dialog.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyUncaughtExceptionHandler;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.Timing;

/**
 * Work with optional progress dialog that runs through MightyAsyncTaskQueue on an AsyncTask, or
 * inline in tests and on the queue's own background thread.
 */
public class MightyAsyncTask {
  private Runnable _backgroundRunnable = null;
  private Runnable _postExecuteRunnable = null;
  private AsyncTask<Long, Integer, Integer> _task = null;
  /**
   * Indeterminate unless setDeterminateProgress is called before scheduleExecution, since the
   * dialog reads these only when it is built.
   */
  private boolean _isIndeterminateProgress = true;
  private int _progressMax = 0;
  private String _taskLogName = "";
  private Activity _activity;
  private Timing _timing = new Timing();
  private int _taskNameResId;

  public MightyAsyncTask(Activity activity, int nameResId) {
    _activity = activity;
    _taskNameResId = nameResId;
  }

  public MightyAsyncTask(Activity context, int taskNameResId, Runnable backgroundTask, Runnable postExecute) {
    this(context, taskNameResId);
    _backgroundRunnable = backgroundTask;
    _postExecuteRunnable = postExecute;
  }

  public String getTaskTitle() {
    // Example: a title id of 0 gives an empty title; a positive id gives the string resource with
    // an activity, or the class name without one.
    return _taskNameResId <= 0 ? "" : _activity != null ? _activity.getString(_taskNameResId) : getClass().getName();
  }

  public void setDeterminateProgress(int max) {
    _isIndeterminateProgress = false;
    _progressMax = max;
  }

  public String getLogName() {
    return !TextUtils.isEmpty(_taskLogName) ? _taskLogName : getClass().getSimpleName();
  }

  public void setLogName(String taskLogName) {
    _taskLogName = taskLogName;
  }


  protected void doInBackground() {
  }

  protected void onPreExecute() {
  }

  protected void onPostExecute() {
  }

  private void internalDoInBackground() {
    if (_backgroundRunnable != null) _backgroundRunnable.run();
    doInBackground();
  }

  private void internalOnPreExecute() {
    MightyAsyncTaskQueue.startedTask(this);
    onPreExecute();
  }

  private void internalOnPostExecute() {
    // Errors from dismiss are caught so that the queue is still notified and both post-execute
    // callbacks still run.
    if (_dialog != null) {
      try {
        _dialog.dismiss();
        _dialog = null;
      } catch (Exception e) {
      }
      TaltaLioCommands.setModalDialog(null);
    }

    MightyAsyncTaskQueue.finishedTask(this);
    if (_postExecuteRunnable != null) _postExecuteRunnable.run();
    onPostExecute();
  }

  public void scheduleExecution() {
    // A dialog is shown only with an activity and a positive title id, and not on the queue's
    // background thread; it cannot be cancelled, so it stays until post-execute.
    if (_activity != null && _taskNameResId > 0 && !MightyAsyncTaskQueue.isBackgroundThread()) {
      if (!TestHelper.isInTests()) {
        _dialog = new ProgressDialog(_activity);
        _dialog.setTitle(getTaskTitle());
        _dialog.setMessage(_activity.getString(R.string.msg_please_wait));
        _dialog.setCancelable(false);
        _dialog.setOwnerActivity(_activity);
        _dialog.setIndeterminate(_isIndeterminateProgress);
        if (!_isIndeterminateProgress) {
          _dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
          _dialog.setMax(_progressMax);
        }
        _dialog.show();
        TaltaLioCommands.setModalDialog(_dialog);
      }
    }

    // In tests, or when already on the queue's background thread, all steps run synchronously
    // here, so a task scheduled from inside another task's work does not wait on the queue.
    boolean executeImmediately = TestHelper.isInTests();

    if (executeImmediately || MightyAsyncTaskQueue.isBackgroundThread()) {
      MightyLog.dd("refresh", "Starting task in UI thread");
      internalOnPreExecute();
      internalDoInBackground();
      internalOnPostExecute();
    } else {
      MightyLog.g("Starting inner async task.");

      // Make the current thread use the application's class loader.
      ClassLoader thisClassLoader = TaltaLioApp.class.getClassLoader();
      Thread.currentThread().setContextClassLoader(thisClassLoader);
      MightyLog.g("Finished assigning class loader.");

      // The AsyncTask is only created here and starts when the queue calls run; on the inline path
      // _task stays null and run does nothing.
      _task = new InnerAsyncTask();
      MightyLog.dd("refresh", "Schedule task for execution");
      MightyAsyncTaskQueue.addTask(this);
    }
  }

  public void run() {
    if (_task != null) {
      // An AsyncTask can execute only once, so run is meant to be called once per scheduling.
      _task.execute(0L);
    }
  }

  public void startTiming() {
    // Replaces the timer so measurement starts from this call rather than from construction.
    _timing = new Timing();
  }

  public Timing timing() {
    return _timing;
  }

  private ProgressDialog _dialog = null;

  class InnerAsyncTask extends AsyncTask<Long, Integer, Integer> {

    @Override
    protected Integer doInBackground(Long... params) {
      // Marks the worker thread so tasks scheduled from this work run inline; the finally clears
      // the mark even if the work throws.
      MightyAsyncTaskQueue.onStartBackgroundThread();
      try {
        internalDoInBackground();
      }
      finally {
        MightyAsyncTaskQueue.onEndBackgroundThread();
      }
      return 1;
    }

    @Override
    protected void onPreExecute() {
      // AsyncTask calls this on the UI thread before the background step, so the queue records the
      // start before any work begins.
      MightyUncaughtExceptionHandler.registerUncaughtExceptionHandler();
      super.onPreExecute();
      internalOnPreExecute();
    }

    @Override
    protected void onPostExecute(Integer result) {
      internalOnPostExecute();
      super.onPostExecute(result);
    }
  }
}
