package com.peldavik.foundation.concurrent;

/**
 * A one-time condition to wait for: {@link #signal()} satisfies it and wakes the waiters. The
 * caller must hold this object's monitor for every method but {@link #isSatisfied()}.
 */
class CompletableTask {

    /**
     * volatile so isSatisfied() may be read without holding the monitor.
     */
    private volatile boolean satisfied;

    /** Satisfies the condition and wakes all waiters. */
    void signal() {
        satisfied = true;
        // notifyAll, as every waiter waits for the same condition and all of them must wake.
        notifyAll();
    }

    /** Waits until the condition is satisfied. */
    void await() throws InterruptedException {
        awaitTimeout(0);
    }

    /**
     * Waits until the condition is satisfied or the timeout (ms; 0 is none) passed; returns
     * whether it is satisfied.
     */
    boolean awaitTimeout(long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        // Looping rechecks the flag after each wakeup, spurious ones too. With a timeout the wait
        // shrinks: woken 30 ms into a 100 ms timeout, it waits 70 ms more.
        while (!satisfied) {
            if (timeoutMillis <= 0) {
                wait();
            } else {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    break;
                }
                wait(remaining);
            }
        }
        return satisfied;
    }

    boolean isSatisfied() {
        return satisfied;
    }

    /** Makes the condition unsatisfied again. */
    void reset() {
        satisfied = false;
    }
}
