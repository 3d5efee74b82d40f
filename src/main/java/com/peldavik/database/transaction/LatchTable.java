/*
 * Keeps one Latch per BatchKey in a concurrent map, creating it on first acquire and removing it
 * once it has no holders or waiters. The creator and remover functions run inside the map's
 * compute, so for a key, registering as a waiter and deciding removal cannot interleave. acquire
 * registers the caller as a waiter before blocking on the latch and unregisters in finally;
 * release passes the latch's idle answer on to the remover. All latches share the timeout read
 * from db.latchTimeout at construction and the failure counter passed in.
 */
package com.peldavik.database.transaction;

import com.peldavik.proto.RPC;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metrics.Counter;
import com.peldavik.proto.RPC.ErrorType;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

public class LatchTable {
    private static final TimeConstant latchTimeout =
        new TimeConstant("db.latchTimeout", 5L, TimeUnit.SECONDS);

    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T)e;
    }

    private final String database;
    private final Counter monitor;
    private final long timeoutMs;
    private final ConcurrentMap latches;
    private final BiFunction creator;
    private final BiFunction remover;

    public LatchTable(String name, Counter monitor) {
        this.database = name;
        this.monitor = monitor;
        this.timeoutMs = latchTimeout.getInMs();
        this.latches = new ConcurrentHashMap();
        // An existing latch gains a waiter; a new one starts with its waiting count already at 1,
        // so either way the caller is counted before compute returns.
        this.creator = (key, latch) -> {
            if (latch != null) {
                ((Latch) latch).incrementWaiting();
                return latch;
            } else {
                Latch newLatch = new Latch();
                assert newLatch.isHeld() : "invalid latch state transition: " + newLatch;
                return newLatch;
            }
        };
        // Rechecks isHeld under compute because another thread may have registered as a waiter
        // between release and this call; a held latch is kept, otherwise returning null removes
        // the key.
        this.remover = (key, latch) -> {
            if (latch != null) {
                assert latch instanceof Latch : "not a latch: " + latch;
                if (((Latch) latch).isHeld()) {
                    return latch;
                }
            }
            return null;
        };
    }

    public void acquire(LatchType type, BatchKey key, boolean noWait) {
        // The start time is taken before the map lookup, so time spent there counts against the
        // timeout.
        long now = Clock.currentTimeMillis();
        Latch latch = (Latch) latches.compute(key, creator);
        try {
            switch (type) {
            case READ:
                latch.acquireRead(database, key, now, timeoutMs, noWait, monitor);
                break;
            case WRITE:
                latch.acquireWrite(database, key, now, timeoutMs, noWait, monitor);
                break;
            default:
                throw new IllegalArgumentException("invalid latch type: " + type);
            }
        } finally {
            // Runs whether acquisition succeeded or threw, balancing the waiter count the creator
            // added.
            latch.decrementWaiting();
        }
    }

    /**
     * A key with no latch raises INTERNAL_SERVER_ERROR; rethrow lets that and the latch's
     * RetryableException out of a method that declares neither.
     */
    public void upgradeToWrite(BatchKey key) {
        try {
            Latch latch = (Latch) latches.get(key);
            if (latch == null) {
                throw new ErrorResponseException(
                    RPC.ErrorType.INTERNAL_SERVER_ERROR,
                    "Missing read latch for upgrade to write for key %s for %s", key, this);
            }
            latch.upgradeToWrite(database, key, monitor);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Returns the released latch; a key with no latch raises INTERNAL_SERVER_ERROR instead of
     * being ignored.
     */
    public Latch release(LatchType type, BatchKey key) throws ErrorResponseException {
        Latch latch = (Latch) latches.get(key);
        if (latch != null) {
            boolean idle;
            switch (type) {
            case READ:
                idle = latch.releaseRead();
                break;
            case WRITE:
                idle = latch.releaseWrite();
                break;
            default:
                throw new IllegalArgumentException("invalid latch type: " + type);
            }
            if (idle) {
                // Cleanup idle key
                latches.compute(key, remover);
            }
        } else {
            throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR,
                                             "Missing " + type + " latch for key " + key + " for " + this);
        }
        return latch;
    }

    /**
     * Wakes every latch's waiters so they recheck their condition; iterating the concurrent map
     * does not block acquires and releases.
     */
    void signalAll() {
        Iterator iterator = latches.values().iterator();
        while (iterator.hasNext())
            ((Latch) iterator.next()).signalAll();
    }

    synchronized Latch getLatch(BatchKey key) {
        return (Latch) latches.get(key);
    }

    public synchronized boolean isIdle() {
        return latches.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(database);
        s.append(": { ");
        Iterator iterator = latches.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            s.append("[ ");
            s.append(entry.getKey());
            s.append(" -> ");
            s.append(entry.getValue());
            s.append(" ] ");
        }
        s.append("}");
        return s.toString();
    }
}
