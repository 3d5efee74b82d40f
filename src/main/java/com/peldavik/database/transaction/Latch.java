/*
 * A per-key reader/writer latch guarded by its own monitor: any number of readers or one writer,
 * plus a count of threads that have claimed the latch through LatchTable but not yet finished
 * acquiring. Acquisition waits on the monitor until the conflict clears or the deadline measured
 * from the caller's start time passes, or fails at once in noWait mode, throwing
 * RetryableException and counting the failure in the caller's Counter. The release methods report
 * when the latch is idle so LatchTable can drop it; blocked threads recheck after signalAll or
 * when their timed wait ends.
 */
package com.peldavik.database.transaction;

import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.Gauge3;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;

public class Latch {
    private static final Gauge3 blockedWorkersGauge =
        new Gauge3("/db/transaction_workers_currently_blocked_on_latch",
                   Metrics.MetricDescription.Unit.NO_UNIT, "Number of worker threads currently blocked on latch acquisition");
    private static final Counter3 blockedWorkersTotal =
        new Counter3("/db/transaction_workers_blocked_on_latch_total",
                     Metrics.MetricDescription.Unit.NO_UNIT, "Number of worker threads currently blocked on latch acquisition");

    /**
     * The cast to T is erased, so any Throwable escapes without a checked-exception declaration;
     * acquireRead and acquireWrite use it to let RetryableException and awaitChange's exceptions
     * out of methods that declare none.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T)e;
    }

    private int readers;
    private boolean writeLocked;
    /**
     * Starts at 1 because LatchTable creates the latch for its first acquirer, who decrements it
     * after acquiring; until then isHeld is true and the table cannot remove the latch.
     */
    private int waiting = 1;

    Latch() {}

    synchronized void incrementWaiting() {
        waiting++;
    }

    synchronized void decrementWaiting() {
        assert waiting > 0 : "invalid latch state transition: " + this;
        waiting--;
    }

    synchronized void upgradeToWrite(String database, BatchKey key, Counter monitor)
            throws RetryableException {
        assert readers > 0 : "invalid latch state transition: " + this;
        assert ! writeLocked : "invalid latch state transition: " + this;
        // Only the sole reader can upgrade; with another reader sharing the latch this fails at
        // once instead of waiting, and the read hold stays in place.
        if (readers > 1) {
            monitor.increment();
            throw new RetryableException("Could not upgrade read latch on database " + database +":"+ key +
                                         " " + this);
        }
        // The caller's read hold becomes the write hold in one synchronized step, so no other
        // thread can take the latch in between.
        readers = 0;
        writeLocked = true;
    }

    /** Returns true if the latch is no longer held by readers or waiters. */
    synchronized boolean releaseRead() {
        assert readers > 0 : "invalid latch state transition: " + this;
        assert ! writeLocked : "invalid latch state transition: " + this;
        readers--;
        // Idle needs no readers and no waiters; a thread still inside acquire keeps the latch
        // alive.
        return readers == 0 && waiting == 0;
    }

    /** Returns true if no waiters are left on the latch. */
    synchronized boolean releaseWrite() {
        assert writeLocked : "invalid latch state transition: " + this;
        assert readers == 0 : "invalid latch state transition: " + this;
        writeLocked = false;
        // Readers are already 0 here, so only waiters can keep the latch held.
        return waiting == 0;
    }

    synchronized boolean isHeld() {
        return readers > 0 || writeLocked || waiting > 0;
    }

    synchronized int getReaders() {
        return readers;
    }

    synchronized boolean isWriteLocked() {
        return writeLocked;
    }

    synchronized int getWaiting() {
        return waiting;
    }

    synchronized void acquireRead(String database, BatchKey key, long t0, long timeoutMs, boolean noWait,
                                  Counter monitor) {
        try {
            while (writeLocked) {
                if (noWait) {
                    monitor.increment();
                    throw new RetryableException("Could not acquire read latch on database " + database +":"+ key +
                                                 " " + this);
                }

                // The deadline is relative to the caller's t0: with t0 = 1000, timeoutMs = 5000
                // and a clock of 3500, 3500 ms remain. The loop rechecks writeLocked after every
                // wake-up, since a wake-up does not mean the writer left.
                long remainingWait = timeoutMs - (Clock.currentTimeMillis() - t0);
                if (remainingWait > 0) {
                    awaitChange(remainingWait);
                } else {
                    monitor.increment();
                    throw new RetryableException("Could not acquire read latch on database " + database +":"+ key +
                                                 " " + this + " within " + timeoutMs  + " milliseconds.");
                }
            }
            readers++;
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    synchronized void acquireWrite(String database, BatchKey key, long t0, long timeoutMs, boolean noWait,
                                   Counter monitor) {
        try {
            // A write needs no readers and no writer; the waiting count does not block it.
            while (readers > 0 || writeLocked) {
                if (noWait) {
                    monitor.increment();
                    throw new RetryableException("Could not acquire write latch on database " + database +":"+ key +
                                                 " " + this);
                }

                long remainingWait = timeoutMs - (Clock.currentTimeMillis() - t0);
                if (remainingWait > 0) {
                    awaitChange(remainingWait);
                } else {
                    monitor.increment();
                    throw new RetryableException("Could not acquire write latch on database " + database +":"+ key +
                                                 " " + this + " within " + timeoutMs  + " milliseconds.");
                }
            }
            writeLocked = true;
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Waits until no reader or writer holds the latch, ignoring waiters, and reports a timeout as
     * a RETRY ErrorResponseException rather than a RetryableException.
     */
    synchronized void awaitDrained(String database, long t0, long timeoutMs) throws ErrorResponseException {
        while (readers > 0 || writeLocked) {
            long remainingWait = timeoutMs - (Clock.currentTimeMillis() - t0);
            if (remainingWait > 0) {
                awaitChange(remainingWait);
            } else {
                throw new ErrorResponseException(RPC.ErrorType.RETRY, "Pending read and write operations on database " +
                                                 database + " did not complete within " + timeoutMs + " milliseconds.");
            }
        }
    }

    /**
     * Only called from synchronized methods, so wait releases this latch's monitor while blocked.
     * The gauge is decremented in finally so it counts only threads blocked right now, while the
     * total counter only grows. An interrupt restores the thread's interrupt flag and surfaces as
     * IO_ERROR.
     */
    private void awaitChange(long timeout) throws ErrorResponseException {
        try {
            blockedWorkersGauge.increment();
            blockedWorkersTotal.increment();
            wait(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, e);
        } finally {
            blockedWorkersGauge.decrement();
        }
    }

    synchronized void signalAll() {
        notifyAll();
    }

    @Override
    public String toString() {
        // r is readers, w is the write hold and q is waiting; the failure messages embed this.
        return "r=" + readers + " w=" + writeLocked + " q=" + waiting;
    }
}
