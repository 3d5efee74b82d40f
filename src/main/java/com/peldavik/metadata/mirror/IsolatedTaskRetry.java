/*
 * Wraps a MirrorOperation so that RetryingTransaction can rerun it. Each execute opens a fresh
 * isolated session, applies the operation, commits and returns the operation's count.
 */
package com.peldavik.metadata.mirror;

import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.IsolationMode;
import com.peldavik.metadata.volume.VolumeBackend;

/**
 * Runs a mirror operation in an isolated session, retried by
 * {@link RetryingTransaction}.
 *
 */
class IsolatedTaskRetry extends RetryingTransaction {
    final VolumeBackend store;
    final MirrorOperation operation;

    IsolatedTaskRetry(MirrorOperation operation,
            VolumeBackend store) {
        this.operation = operation;
        this.store = store;
    }

    public Integer runOperation() {
        // try-with-resources closes the session on every path. commit is reached only when apply
        // returns normally, and a retry never reuses a session.
        try (AccessSession s = store.openSession(IsolationMode.ISOLATED,
                null)) {
            final int count = operation.apply(s);
            s.commit();
            return count;
        }
    }

    @Override
    public Object execute() {
        return runOperation();
    }

    
}
