/*
 * Records audit events through an AuditLogStore, answers queries over them, and runs a periodic
 * purge task on the given thread pool. As a DatabaseListener, it starts the purge task when its
 * role is enabled and cancels it when the role is disabled. The record methods turn an actor,
 * action, subject type and subject id into an AuditEvent via buildEvent. They then either store
 * the event directly or hand it to the store together with a DatabaseTransaction callback. start
 * and shutdown are synchronized on the instance and share the purgeTask field.
 */
package com.peldavik.registry.certificate;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ActingPrincipal;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL.AuditEvent;
import com.peldavik.proto.DIRDATAMODEL.AuditEvent.Builder;
import com.peldavik.proto.DIRDATAMODEL.AuditEvent.SubjectType;
import com.peldavik.proto.DIRREGISTRY.GetAuditLogRequest;
import com.peldavik.proto.DIRREGISTRY.GetAuditLogResponse;
import com.peldavik.proto.DIRREGISTRY.GetLatestEventRequest;
import com.peldavik.registry.audit.AuditLogStore;
import com.peldavik.registry.configuration.ConfigurationSource;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.util.ByteStrings;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Wraps the implementation of the audit log with some more business logic.
 */
public class AuditLogService implements DatabaseListener {
    public static final long serialVersionUID = 0L;

    /**
     * Upper bound on how many stale entries one purge pass handles.
     */
    final static int purgeBatchSize = 500;

    /**
     * Purge service checks the database for old entries every this often.
     */
    private static final TimeConstant purgeCheckInterval
            = new TimeConstant("auditlog.purgeCheckInterval", 1L, TimeUnit.HOURS);

    /**
     * Purge service waits this long before checking for old entries the first
     * time.
     */
    private static final TimeConstant purgeCheckFirstDelay
            = new TimeConstant("auditlog.purgeCheckFirstAfter", 10L, TimeUnit.MINUTES);

    final AuditLogStore auditStore;
    final ConfigurationSource peerRegistry;
    private final NamedThreadPool scheduler;
    /**
     * Handle of the scheduled purge task; null means no task is scheduled, which start and
     * shutdown both rely on.
     */
    private ScheduledFuture purgeTask;

    public AuditLogService(AuditLogStore auditStore,
            ConfigurationSource peerRegistry,
            NamedThreadPool scheduler) {
        this.auditStore = auditStore;
        this.scheduler = scheduler;
        this.peerRegistry = peerRegistry;
    }

    @Override
    public void onRoleChanged(boolean isEnabled) {
        // Enabling schedules the purge task and disabling cancels it; repeated calls in the same
        // direction do nothing extra because start and shutdown check purgeTask first.
        if (isEnabled) {
            start();
        } else {
            shutdown();
        }
    }

    public synchronized void start() {
        // Already scheduled: returning here keeps a second periodic task from being created when
        // start is called twice.
        if (purgeTask != null) {
            return;
        }

        try {
            // The first pass runs after purgeCheckFirstDelay and then repeats every
            // purgeCheckInterval, both converted to milliseconds; with the constants above that is
            // after 10 minutes, then every hour.
            this.purgeTask = scheduler.schedulePeriodic(new RemoveStaleEntriesTask(this),
                    purgeCheckFirstDelay.getInMs(),
                    purgeCheckInterval.getInMs());
        } catch (RejectedExecutionException e) {
            // If the pool refuses the task, purgeTask stays null, so a later start call can try
            // again.
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Could not schedule audit log purging daemon, likely shutting down");
        }
    }

    public synchronized void shutdown() {
        if (purgeTask != null) {
            // cancel(true) also interrupts a pass that is already running; clearing the field
            // afterwards lets start schedule a fresh task.
            purgeTask.cancel(true);
            purgeTask = null;
        }
    }

    public void recordEvent(final ActingPrincipal actor,
            final String action, final DIRDATAMODEL.AuditEvent.SubjectType subjectType,
            final String subject, final ByteString comment) {
        // The actor's short principal name becomes the username on the event.
        recordEventAs(actor.getShortPrincipalName(), action, subjectType, subject, comment);
    }
    
    public void recordEventWithCallback(final ActingPrincipal actor, final String action,
            final DIRDATAMODEL.AuditEvent.SubjectType subjectType, final String subject,
            final ByteString comment, final DatabaseTransaction callback) {
        recordEventAsWithCallback(actor.getShortPrincipalName(), action, subjectType,
                subject, comment, callback);
    }

    public void recordEventAs(final ByteString principalName,
            final String action, final DIRDATAMODEL.AuditEvent.SubjectType subjectType,
            final String subject, final ByteString comment) {
        store(buildEvent(action, subjectType, subject, comment, principalName));
    }
    
    public void recordEventAsWithCallback(final ByteString principalName, final String action,
            final DIRDATAMODEL.AuditEvent.SubjectType subjectType, final String subject,
            final ByteString comment, final DatabaseTransaction callback) {
        final DIRDATAMODEL.AuditEvent logEntry
                = buildEvent(action, subjectType, subject, comment, principalName);
        // Unlike recordEventAs, the entry goes through storeWithCallback so the caller's
        // DatabaseTransaction travels with it.
        storeWithCallback(logEntry, callback);
    }

    /**
     * Stores the given log entry in the database.
     */
    public void store(final DIRDATAMODEL.AuditEvent logEntry) {
        auditStore.storeEvent(logEntry);
    }

    public void storeWithCallback(final DIRDATAMODEL.AuditEvent logEntry, final DatabaseTransaction callback) {
        // Passes the entry and the callback to the store's scanEvents rather than to storeEvent.
        auditStore.scanEvents(logEntry, callback);
    }

    public DIRREGISTRY.GetAuditLogResponse getAuditLog(final DIRREGISTRY.GetAuditLogRequest request) {
        // Only the request itself is checked; each unset optional filter below is passed to the
        // store as null, while logsLimit and oldestLogFirst are passed as read even when unset.
        ErrorResponses.checkArgument(request != null, "Undefined request");

        DIRREGISTRY.GetAuditLogResponse logs = auditStore.queryAuditLog(
                request.hasOnlySubjectType() ? request.getOnlySubjectType() : null,
                request.hasOnlySubjectId() ? request.getOnlySubjectId() : null,
                request.hasOnlyUsername() ? request.getOnlyUsername() : null,
                request.hasStartAtKey() ? request.getStartAtKey() : null,
                request.getLogsLimit(),
                request.getOldestLogFirst());
        return logs;
    }

    public DIRDATAMODEL.AuditEvent getLatestEvent(final DIRREGISTRY.GetLatestEventRequest request) {
        // Both subject type and subject id are required; a request missing either fails here
        // before the store is queried.
        ErrorResponses.checkArgument(request.hasSubjectType(), "Subject type must be defined for this operation.");
        ErrorResponses.checkArgument(request.hasSubjectId(), "Subject id must be defined for this operation.");

        return auditStore.findLatestEvent(
                request.getSubjectType(), request.getSubjectId());
    }

    public void flush() {
        // Delegates to the store's clearAll; nothing else in this class is reset, so a scheduled
        // purge task keeps running.
        auditStore.clearAll();
    }

    public static DIRDATAMODEL.AuditEvent buildEvent(final String action,
            final DIRDATAMODEL.AuditEvent.SubjectType subjectType, final String subject,
            final ByteString comment,
            final ByteString username) {
        final DIRDATAMODEL.AuditEvent.Builder logEntry = DIRDATAMODEL.AuditEvent.newBuilder()
                .setAction(action)
                .setTimestampMs(Clock.currentTimeMillis())
                .setSubjectType(subjectType)
                .setSubjectId(subject);
        // Comment and username are set only when non-null and non-empty, so an empty ByteString
        // leaves the field unset instead of storing an empty value.
        if (!ByteStrings.isNullOrEmpty(comment)) {
            logEntry.setCommentBytes(comment);
        }
        if (!ByteStrings.isNullOrEmpty(username)) {
            logEntry.setUsernameBytes(username);
        }
        return logEntry.build();
    }
}
