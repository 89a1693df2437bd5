package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

/** Stand-in for Google Analytics v4's com.google.android.gms.analytics.StandardExceptionParser: a short description of a throwable. */
public class StandardExceptionParser {

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    /** "Exception (@Class:method:line) {thread}", from the root cause and its first stack frame. */
    public String getDescription(String threadName, Throwable t) {
        while (t.getCause() != null) t = t.getCause();
        StackTraceElement[] trace = t.getStackTrace();
        String where = trace.length == 0 ? "" : String.format(" (@%s:%s:%d)",
                trace[0].getClassName(), trace[0].getMethodName(), trace[0].getLineNumber());
        return t.getClass().getSimpleName() + where + " {" + threadName + "}";
    }
}
