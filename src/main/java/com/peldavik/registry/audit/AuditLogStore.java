package com.peldavik.registry.audit;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL.AuditEvent;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.QuotaIndex;
import com.peldavik.registry.database.RecordVisitor;
import com.peldavik.registry.database.Table2;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The audit events of the registry database: each event under a key of its own, found in time
 * order through the time index.
 */
public class AuditLogStore {

    private final Table2<AuditEvent> events;
    private final QuotaIndex timeIndex;

    public AuditLogStore(Table2 events, QuotaIndex timeIndex) {
        this.events = events;
        this.timeIndex = timeIndex;
    }

    /**
     * Puts the event in a batch of its own and commits it at once.
     */
    public void storeEvent(AuditEvent event) {
        try (DatabaseTransaction transaction = events.newBatch()) {
            scanEvents(event, transaction);
            transaction.commit();
        }
    }

    /**
     * Adds the event to the given transaction; it is stored when the caller commits.
     */
    public void scanEvents(AuditEvent event, DatabaseTransaction transaction) {
        // A fresh random key for every call, so two identical events are both kept.
        events.putIn(UUID.randomUUID().toString(), event, transaction);
    }

    /**
     * Events matching every given filter (null: any), newest first unless oldestFirst, starting
     * at the time key startAtKey; a limit of 0 or less returns all.
     */
    public DIRREGISTRY.GetAuditLogResponse queryAuditLog(
            final AuditEvent.SubjectType subjectType, final String subjectId, final String username,
            final String startAtKey, final int limit, final boolean oldestFirst) {
        // The limit counts matching events, not scanned records, so a selective filter can scan
        // the whole index.
        final List<AuditEvent> found = new ArrayList<>();
        // A null startAtKey starts from the first key in the scan direction. Returning true ends
        // the scan.
        timeIndex.scanMatches(startAtKey, null, (RecordVisitor) (key, record) -> {
            AuditEvent event = (AuditEvent) record;
            if ((subjectType == null || event.getSubjectType() == subjectType)
                    && (subjectId == null || subjectId.equals(event.getSubjectId()))
                    && (username == null || username.equals(event.getUsername()))) {
                found.add(event);
            }
            return limit > 0 && found.size() >= limit;
        }, !oldestFirst);
        return DIRREGISTRY.GetAuditLogResponse.newBuilder().addAllAuditEvent(found).build();
    }

    /** @return the newest event of the subject, or null if it has none */
    public AuditEvent findLatestEvent(DIRDATAMODEL.AuditEvent.SubjectType subjectType, String subjectId) {
        // Limit 1 with a newest-first scan, so only the latest match is collected.
        List<AuditEvent> events =
                queryAuditLog(subjectType, subjectId, null, null, 1, false).getAuditEventList();
        return events.isEmpty() ? null : events.get(0);
    }

    /**
     * Removes up to maxCount of the events older than the given time.
     *
     * @return the number of events removed
     */
    public int removeEventsBefore(long timestampMs, int maxCount) {
        final List<String> keys = new ArrayList<>();
        // Walks the event table itself rather than the time index, so older events are found in
        // key order, not time order.
        events.forEach((RecordVisitor<AuditEvent>) (key, event) -> {
            if (event.getTimestampMs() < timestampMs) {
                keys.add(key);
            }
            // The scan stops once maxCount keys are collected. Further old events are left for a
            // later call.
            return keys.size() >= maxCount;
        });
        if (keys.isEmpty()) {
            return 0;
        }
        // All collected keys are deleted in one batch, which commits them together.
        try (DatabaseTransaction transaction = events.newBatch()) {
            for (String key : keys) {
                events.deleteIn(key, transaction);
            }
            transaction.commit();
        }
        return keys.size();
    }

    public void clearAll() {
        events.clear();
    }
}
