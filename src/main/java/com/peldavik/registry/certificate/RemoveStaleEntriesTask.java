package com.peldavik.registry.certificate;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.logging.Logging;

import java.util.concurrent.TimeUnit;

/**
 * Purge pass of the audit log: removes the events older than the retention time, up to
 * purgeBatchSize of them per pass.
 */
class RemoveStaleEntriesTask implements Runnable {

    /**
     * Defaults to 365 days and can be overridden under this key.
     */
    private static final TimeConstant retention =
            new TimeConstant("auditlog.retention", 365L, TimeUnit.DAYS);

    final AuditLogService owner;

    RemoveStaleEntriesTask(final AuditLogService owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The cutoff is now minus retention (365 days = 31,536,000,000 ms). Anything past
        // purgeBatchSize is left for later runs.
        int removed = owner.auditStore.removeEventsBefore(
                Clock.currentTimeMillis() - retention.getInMs(), AuditLogService.purgeBatchSize);
        // A pass that removes nothing logs nothing.
        if (removed > 0) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Removed %d audit log entries older than %d days",
                    removed, TimeUnit.MILLISECONDS.toDays(retention.getInMs()));
        }
    }
}
