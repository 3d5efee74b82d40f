/*
 * Holds a lock timeout timestamp and a list of locks and turns them into set-lock or unlock
 * responses by converting each lock to its proto in list order.
 */
package com.peldavik.data;

import com.peldavik.data.filelock.FileLock2;
import com.peldavik.proto.STORAGESERVICE;

import java.util.List;

/**
 * Builds set-lock and unlock responses from a list of locks.
 */
public class LockListResponses {
    private final long lockTimeoutTimestampMs;
    /**
     * Raw list kept by reference; every element must be a FileLock2 or the loops below throw
     * ClassCastException.
     */
    private final List locks;

    public LockListResponses(long lockTimeoutTimestampMs, List locks) {
        this.lockTimeoutTimestampMs = lockTimeoutTimestampMs;
        this.locks = locks;
    }

    public STORAGESERVICE.SetLockResponse toSetLockResponse() {
        STORAGESERVICE.SetLockResponse.Builder builder = STORAGESERVICE.SetLockResponse.newBuilder().setLockTimeoutTimestampMs(lockTimeoutTimestampMs);
        for (FileLock2 lock : (List<FileLock2>) locks) {
            builder.addLocks(lock.toLockProto());
        }
        return builder.build();
    }

    public STORAGESERVICE.UnlockResponse toUnlockResponse() {
        // The unlock response carries only the locks; the timeout timestamp is not set on it.
        STORAGESERVICE.UnlockResponse.Builder builder = STORAGESERVICE.UnlockResponse.newBuilder();
        for (FileLock2 lock : (List<FileLock2>) locks) {
            builder.addLocks(lock.toLockProto());
        }
        return builder.build();
    }

    public boolean isEmpty() {
        return locks.isEmpty();
    }
}
