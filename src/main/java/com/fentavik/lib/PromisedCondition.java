/*
 * Keeps a one-way flag in a CountDownLatch of count 1, or 0 when created finished: setTrue opens
 * it, isTrue reads it, and the await methods block until it opens.
 */
package com.fentavik.lib;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PromisedCondition {

    protected CountDownLatch trigger;

    public PromisedCondition()  {
        this(false);
    }

    public PromisedCondition(boolean isFinished)  {
        trigger = new CountDownLatch(isFinished ? 0 : 1);
    }

    public void setTrue() {
        // Further calls keep it true; counting down at zero has no effect.
        trigger.countDown();
    }

    public boolean isTrue() {
        return trigger.getCount() <= 0;
    }

    public void await() throws InterruptedException {
        trigger.await();
    }
    
    public void awaitSafe() {
        try {
            trigger.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }   
    }

    public boolean awaitSafe(long timeoutMs) {
        // Returns true if the flag opened within timeoutMs, false on timeout or interrupt.
        boolean result = true;
        try {
            result = trigger.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

}
