package com.peldavik.database;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.MonitoredLock;

/**
 * Enforces retention policies. Retention policies specify the conditions under which it is safe to delete files of
 * some age against files of another age given their respective maxLSNs.
 *
 * Each access should use a transient retention handle:
 * <pre>
 * {@code
 *   try (RetentionHandle handle = retentionManager.acquire(timeoutMs)) {
 *   }
 * }
 * </pre>
 * Holding a handle ensures exclusive access to the retention lock.
 */
public class RetentionManager {
    /**
     * One monitored lock per manager, named after the database with a retention suffix.
     */
    final MonitoredLock store;
    /**
     * Without a policy every handle query answers false, so nothing counts as deletable.
     */
    RetentionPolicy policy;

    public RetentionManager(String name) {
        store = new MonitoredLock(name + "_retention");
    }

    public void setPolicy(RetentionPolicy policy) {
        this.policy = policy;
    }

    /**
     * Waits up to <code>timeoutMs</code> to get exclusive retention access.
     *
     * @throws ErrorResponseException when the retention lock was not acquired
     */
    public RetentionHandle acquire(long timeoutMs) throws ErrorResponseException {
        // Construction blocks for the lock; on timeout the exception comes from the handle
        // constructor and no handle exists.
        return new RetentionHandle(this, timeoutMs);
    }

    public void shutdown() {
        store.clearMetrics();
    }
}
