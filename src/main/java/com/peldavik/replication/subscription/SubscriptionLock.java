/*
 * Exclusive lock with a bounded wait: only the write lock of a ReentrantReadWriteLock is used, so
 * every holder excludes all others, while the same thread may acquire it again. A timeout becomes
 * a RETRY error. Each successful acquire must be paired with a releaseLock on the same thread.
 */
package com.peldavik.replication.subscription;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC.ErrorType;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class SubscriptionLock {

    private final ReentrantReadWriteLock lock;
    private final long timeoutMillis;

    SubscriptionLock(long timeoutMillis) {
        lock = new ReentrantReadWriteLock();
        this.timeoutMillis = timeoutMillis;
    }

    void acquireLock() throws ErrorResponseException {
        try {
            if (!lock.writeLock().tryLock(timeoutMillis, TimeUnit.MILLISECONDS)) {
                throw new ErrorResponseException(RPC.ErrorType.RETRY, "Could not acquire lock for transaction stream subscription within " + timeoutMillis + " milliseconds.");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers before reporting the shutdown as
            // RETRY_OTHER_IMMEDIATELY.
            Thread.currentThread().interrupt();
            throw new ErrorResponseException(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY, "Service is shutting down.");
        }
    }

    void releaseLock() {
        lock.writeLock().unlock();
    }
}
