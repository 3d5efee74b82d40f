/*
 * Holds a StampedLock and the stamp from acquireRead or acquireWrite, so try-with-resources
 * releases the lock on close.
 */
package com.peldavik.foundation.concurrent;

import java.util.concurrent.locks.StampedLock;

public class LockGuard implements AutoCloseable {
    private final StampedLock lock;
    private final long stamp;

    private LockGuard(StampedLock lock, long stamp) {
        this.lock = lock;
        this.stamp = stamp;
    }

    @Override
    public void close() {
        // StampedLock.unlock accepts read or write stamps, so one close serves both factories.
        lock.unlock(stamp);
    }

    public static LockGuard acquireRead(StampedLock lock) {
        return new LockGuard(lock, lock.readLock());
    }

    public static LockGuard acquireWrite(StampedLock lock) {
        return new LockGuard(lock, lock.writeLock());
    }
}
