/*
 * Coordinates background tasks through one shared instance. addTask runs a task at once when
 * nothing is queued, and otherwise appends it; tasks report back through startedTask and
 * finishedTask. finishedTask removes the task and runs the head of the queue when nothing is
 * executing, so tasks run strictly one after another. When the queue drains, listeners hear that
 * it is empty, and callbacks from executeWhenQueueEmpty and messages from addPendingMessage are
 * flushed. A task's run must eventually lead to finishedTask, because nothing else removes it or
 * advances the queue.
 */
package com.fentavik.grocery.ui;

import com.fentavik.lib.Analytics;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.UIHelper;

import java.util.ArrayList;

/**
 * Process-wide queue that runs one background task at a time, in order, and afterwards runs
 * deferred callbacks and toasts once it empties.
 */
public class MightyAsyncTaskQueue {
  private static MightyAsyncTaskQueue _instance = new MightyAsyncTaskQueue();
  /**
   * Static, and set to whichever thread last called onStartBackgroundThread.
   */
  private static Thread _currentBackgroundThread;
  protected ArrayList<MightyQueueListener> _listeners = new ArrayList<MightyQueueListener>();
  /**
   * Holds both waiting tasks and the running one, with the head being the running or next task. A
   * task stays here from addTask until finishedTask.
   */
  protected ArrayList<MightyAsyncTask> _backgroundTaskQueue = new ArrayList<MightyAsyncTask>();
  /**
   * Holds tasks that have called startedTask but not yet finishedTask. A head that has been run
   * but has not reported its start yet is not counted.
   */
  protected ArrayList<MightyAsyncTask> _executingTasks = new ArrayList<MightyAsyncTask>();
  protected ArrayList<Runnable> _emptyQueueTasks = new ArrayList<Runnable>();
  /**
   * Guarded by its own monitor in both addPendingMessage and the flush.
   */
  protected ArrayList<String> _pendingMessages = new ArrayList<String>();

  protected MightyAsyncTaskQueue() {}

  public static void addTask(MightyAsyncTask task) {
    // Only adding is synchronized; removal, the empty checks and the listener lists are unguarded
    // and rely on being called from the main thread.
    synchronized (getInstance()) {
      getInstance().internalAddTask(task);
    }
  }

  public static void startedTask(MightyAsyncTask task) {
    getInstance().internalStartedTask(task);
  }

  public static void finishedTask(MightyAsyncTask task) {
    getInstance().internalFinishedTask(task);
  }

  public static MightyAsyncTaskQueue getInstance() {
    return _instance;
  }


  public static void registerListener(MightyQueueListener listener) {
    getInstance()._listeners.add(listener);
  }

  public static void unregisterListener(MightyQueueListener listener) {
    getInstance()._listeners.remove(listener);
  }


  public static boolean isQueueEmpty() {
    // Empty means nothing is waiting or running, because the running task stays in the list until
    // it finishes.
    return getInstance()._backgroundTaskQueue.size() == 0;
  }


  public static void executeWhenQueueEmpty(Runnable task) {
    if (isQueueEmpty()) {
      // With nothing queued, the callback runs at once on the caller's thread instead of being
      // deferred.
      task.run();
    } else {
      getInstance()._emptyQueueTasks.add(task);
    }
  }

  protected void internalAddTask(MightyAsyncTask task) {
    if (isQueueEmpty()) {
      // The task joins the queue before it runs, so it counts as queued until internalFinishedTask
      // removes it.
      _backgroundTaskQueue.add(task);
      // Listeners hear "not empty" only when the queue goes from empty to one task, not on each
      // later addition.
      notifyListeners(false);
      task.run();
    }
    else {
      _backgroundTaskQueue.add(task);
      MightyLog.dd("bgtasks", "Adding background task to queue: " + task.getTaskTitle());
    }
  }

  private void internalStartedTask(MightyAsyncTask task) {
    _executingTasks.add(task);
    MightyLog.i("Started task: " + task.getLogName());
    task.startTiming();
  }

  protected void internalFinishedTask(MightyAsyncTask task) {
    MightyLog.i("Finished task: " + task.getLogName() + " in " + task.timing().duration() + " ms");
    Analytics.trackAction("Task", task.getLogName());
    Analytics.trackTiming("Task", task.getLogName(), task.timing());

    // List.remove matches by equals. If the task is not in the lists, they stay unchanged, yet the
    // empty check below still runs.
    _backgroundTaskQueue.remove(task);
    _executingTasks.remove(task);

    // Starts the next task only when nothing is executing; queue order is insertion order.
    if (!isQueueEmpty() && _executingTasks.size() == 0) {
      // The next task's run is called directly here, on whatever thread reported the finish.
      _backgroundTaskQueue.get(0).run();
    }

    // When the last task finishes, the empty notification and deferred work run here; a next task
    // started above leaves the queue non-empty, so this is skipped.
    if (isQueueEmpty()) {
      MightyLog.dd("bgtasks", "Starting empty queue tasks");
      notifyListeners(true);
      executeEmptyQueueTasks();
      MightyLog.dd("bgtasks", "Finished empty queue tasks");
    }
  }

  protected void notifyListeners(boolean isEmpty) {
    for (MightyQueueListener q : _listeners) {
      q.onQueueStateChanged(isEmpty);
    }
  }

  protected void executeEmptyQueueTasks() {
    if (isQueueEmpty()) {
      while (_emptyQueueTasks.size() > 0) {
        // Each callback runs before it is removed, so one that enqueues a task leaves the rest
        // waiting until that task ends.
        _emptyQueueTasks.get(0).run();
        _emptyQueueTasks.remove(0);
      }
      synchronized (_pendingMessages) {
        while (_pendingMessages.size() > 0) {
          // Each message becomes a long toast, which UIHelper posts to the UI thread.
          UIHelper.toast(_pendingMessages.get(0));
          _pendingMessages.remove(0);
        }
      }
    }
  }

  public static void onStartBackgroundThread() {
    // Only one background thread is recorded; tasks scheduled from it run inline instead of being
    // queued behind the task already running there.
    _currentBackgroundThread = Thread.currentThread();
  }

  public static void onEndBackgroundThread() {
    _currentBackgroundThread = null;
  }

  public static boolean isBackgroundThread() {
    return Thread.currentThread() == _currentBackgroundThread;
  }

  public static void addPendingMessage(String msg) {
    synchronized (getInstance()._pendingMessages) {
      getInstance()._pendingMessages.add(msg);
    }
  }

  interface MightyQueueListener {
    public void onQueueStateChanged(boolean isEmpty);
  }
}
