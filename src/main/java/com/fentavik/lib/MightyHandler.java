/*
 * A Handler that can record posted runnables and, under tests, run them at once. Android routes
 * post, postDelayed and sendMessage through sendMessageAtTime, so this override sees all of them.
 */
package com.fentavik.lib;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class MightyHandler extends Handler
{
    public static boolean trackRunnables = false;
    public static java.util.Set<WeakReference<Runnable>> currentRunnables =
            new HashSet<WeakReference<Runnable>>();

    public boolean sendMessageAtTime(Message msg, long uptimeMillis)
    {
        if (trackRunnables && msg.getCallback() != null)
        {
            currentRunnables.add(new WeakReference<Runnable>(msg.getCallback()));
        }

        boolean result;
        if (!TestHelper.isInTests())
        {
            result = super.sendMessageAtTime(msg, uptimeMillis);
        }
        else if (msg.getCallback() != null && TestHelper.isCallPostOnCurrentThread())
        {
            msg.getCallback().run();
            result = true;
        }
        else
        {
            result = super.sendMessageAtTime(msg, uptimeMillis);
        }

        return result;
    }
}
