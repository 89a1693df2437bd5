/*
 * Singleton logger that formats messages and keeps a bounded history of recent records. Each call
 * captures the caller's thread and times, then hands the work to its OperationQueue. There the
 * message is formatted, appended to the history, trimmed to the threshold and, if printing is on,
 * passed to a callback that writes it through android.util.Log, tagged with the app code. The
 * history lives in InternalVariables, which is used only from tasks on that queue, and
 * getUsageScenario reads it by scheduling a copy there.
 */
package com.fentavik.lib;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class MightyLogger implements MightyLoggerConsts
{

    protected static MightyLogger mInstance = new MightyLogger();
    /**
     * Levels are matched by exact equality, not by ordering. With the default "info", d() is
     * dropped, while i() and e() are dropped only under "none".
     */
    String mLevel = MightyLoggerConsts.LEVEL_INFO;
    AtomicBoolean mIsPrintLogs = new AtomicBoolean(true);
    final AtomicReference<LogFormatter> mFormatter = new AtomicReference<LogFormatter>(new LogFormatter());
    final OperationQueue mQueue = new OperationQueue();
    final InternalVariables mVariables = new InternalVariables();
    protected static String mAppCode = "app";

    public static MightyLogger instance()
    {
        return mInstance;
    }

    public void i(final String msg, Object... params)
    {
        if (isLevel(MightyLoggerConsts.LEVEL_NONE))
        {
            return;
        }
        addLog(msg, new OnPrintLogCallback()
        {
            @Override
            public void onPrint(String formattedLogMsg)
            {
                Log.i(appCode(), formattedLogMsg);
            }
        }, params);
    }

    public void d(final String format, Object... params)
    {
        // Only the exact debug level lets debug messages through.
        if (isLevel(MightyLoggerConsts.LEVEL_DEBUG))
        {
            addLog(format, new OnPrintLogCallback()
            {
                @Override
                public void onPrint(String formattedLogMsg)
                {
                    Log.d(appCode(), formattedLogMsg);
                }
            }, params);
        }
    }

    public void e(final String format, Object... params)
    {
        if (isLevel(MightyLoggerConsts.LEVEL_NONE))
        {
            return;
        }
        addLog(format, new OnPrintLogCallback()
        {
            @Override
            public void onPrint(String formattedLogMsg)
            {
                Log.e(appCode(), formattedLogMsg);
            }
        }, params);
    }

    public List<String> getUsageScenario()
    {
        // Copies the history inside a queued task, so it is read on the queue, then returns the
        // copy that the task sets on the promise.
        final Promise<List<String>> result = new Promise<List<String>>();
        queue().schedule(new Runnable()
        {
            @Override
            public void run()
            {
                List<String> log = new ArrayList<String>(variables().mUsageScenario);
                result.set(log);
            }
        });

        return result.get();
    }

    public String getLevel()
    {
        return mLevel;
    }

    public boolean isLevel(String level)
    {
        return TextUtils.equals(level, mLevel);
    }

    public void setLevel(String value)
    {
        mLevel = value;
    }

    public boolean isPrintLogs()
    {
        return mIsPrintLogs.get();
    }

    public void setIsPrintLogs(boolean value)
    {
        mIsPrintLogs.set(value);
    }

    public void setFormatter(LogFormatter f)
    {
        mFormatter.set(f);
    }

    protected void addLog(final String format, final OnPrintLogCallback printCallback,
                          Object ... params)
    {
        // The thread id and clock readings are taken here, on the calling thread and before
        // queueing, so the record describes the caller. currentThreadTimeMillis is the calling
        // thread's running time; elapsedRealtime is the time since boot.
        final long threadId = Thread.currentThread().getId();
        final long currentTimeMs = SystemClock.currentThreadTimeMillis();
        final long elapsedTimeMs = SystemClock.elapsedRealtime();

        queue().run (new OperationQueue.BackgroundRunnable<List<String>>("Add log record")
        {
            @Override
            protected void internalRun()
            {
                try
                {
                    String msg;
                    // Formatting happens only when params are given, so a bare message containing
                    // % is kept literally rather than parsed as a format.
                    if (params != null && params.length > 0)
                    {
                        msg = String.format(format, params);
                    }
                    else
                    {
                        msg = format;
                    }

                    // The formatter is one shared object, and its per-record fields are
                    // overwritten before each use.
                    LogFormatter f = mFormatter.get();
                    f.threadId = threadId;
                    f.isPrinting = false;
                    f.mCurrentTimeMs = currentTimeMs;
                    f.mElapsedTimeMs = elapsedTimeMs;

                    List<String> history = variables().mUsageScenario;
                    history.add(f.formatLogRecord(msg));

                    // Keep only the most recent records
                    long threshold = variables().usageScenarioThreshold;
                    // With the default threshold of 300, adding a 301st record removes the oldest.
                    while (history.size() > threshold)
                    {
                        history.remove(0);
                    }

                    if (isPrintLogs())
                    {
                        // The record is formatted twice, once with isPrinting false for the
                        // history and once with it true for output, so a formatter can render the
                        // two differently.
                        f.isPrinting = true;
                        printCallback.onPrint(f.formatLogRecord(msg));
                    }
                }
                catch (Exception e)
                {
                    MightyLog.e("Exception during format: [%s]\n[%s]",
                            format, GenericUtils.getStacktrace(e));
                    throw e;
                }
            }
        });
    }

    protected static String appCode()
    {
        return mAppCode;
    }

    public static void setAppCode(String appcode)
    {
        mAppCode = appcode;
    }

    public OperationQueue queue()
    {
        return mQueue;
    }

    /**
     * Calls shouldBeCurrentQueue before handing out the variables; every access in this class
     * comes from tasks run on that queue.
     */
    InternalVariables variables()
    {
        queue().shouldBeCurrentQueue();
        return mVariables;
    }

    static class InternalVariables
    {
        final List<String> mUsageScenario = new LinkedList<String>();
        long usageScenarioThreshold = 300L;
    }

    public static class LogFormatter
    {
        protected long threadId;
        protected boolean isPrinting;
        protected long mCurrentTimeMs;
        protected long mElapsedTimeMs;

        /**
         * The default returns the message unchanged; a subclass passed to setFormatter can use the
         * fields above.
         */
        public String formatLogRecord(String s)
        {
            return s;
        }
    }

    protected static class OnPrintLogCallback
    {
        public void onPrint(String formattedLogMsg)
        {

        }
    }
}
