package com.peldavik.database;

import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;

import java.io.Closeable;

/** Exclusive access to a {@link RetentionManager}, released on close. */
public class RetentionHandle implements Closeable, AutoCloseable {
    private final long retentionId;
    final RetentionManager manager;

    RetentionHandle(RetentionManager manager, long timeoutMs) throws ErrorResponseException {
        this.manager = manager;
        // The id returned by the lock must be passed back on unlock, so it is kept for close.
        this.retentionId = manager.store.tryLockExclusive(timeoutMs);
    }

    public boolean isDeletable(LogSequenceNumber lsn) {
        // The policy is read on each call; a policy set while the handle is held takes effect at
        // once.
        return manager.policy != null && manager.policy.isDeletable(lsn);
    }

    /**
     * @param lsn                   the LSN of the file to delete
     * @param minimumOstingStampLSN the LSN of the file that is deleted against
     */
    public boolean isDeletableAgainst(LogSequenceNumber lsn, LogSequenceNumber minimumOstingStampLSN) {
        return manager.policy != null && manager.policy.isDeletableAgainst(lsn, minimumOstingStampLSN);
    }

    /** Whether the log starting at lsn must be kept, judged against the next log starting at nextLsn. */
    public boolean mustBeRetained(LogSequenceNumber lsn, LogSequenceNumber nextLsn)
            throws ErrorResponseException {
        return !isDeletableAgainst(lsn, nextLsn);
    }

    public boolean allowsDeletionOfCount(int count) {
        return manager.policy != null && manager.policy.allowsDeletionOfCount(count);
    }

    @Override
    public void close() {
        try {
            manager.store.unlockExclusive(retentionId);
        } catch (ErrorResponseException e) {
            // Failing to release the exclusive lock is treated as fatal, since later acquirers
            // could otherwise wait forever.
            FatalErrorHandler.handle(e);
        }
    }
}
