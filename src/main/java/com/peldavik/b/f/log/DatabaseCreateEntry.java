package com.peldavik.b.f.log;

import com.peldavik.proto.DBDATAMODEL;
import com.google.protobuf.TextFormat;
import com.peldavik.database.transaction.BatchUpdate;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.proto.DBDATAMODEL.DatabaseCreationLogRecord;
import com.peldavik.proto.DBDATAMODEL.DatabaseCreationLogRecord.Builder;
import com.peldavik.proto.DBDATAMODEL.IndexComparator;
import com.peldavik.proto.DBDATAMODEL.Record;

import java.util.List;

/**
 * A {@code DatabaseCreateEntry} represents the creation of a new database, with its
 * initial records, replica set and index comparators.
 */
public class DatabaseCreateEntry extends LogEntry {
    private final BatchUpdate initialRecords;
    private final /* @Nullable */ ReplicaSet replicaSet;
    private final List comparators;

    static final boolean $assertionsDisabled$ =
        !DatabaseCreateEntry.class.desiredAssertionStatus();

    /**
     * Comparators must be non-null; pass an empty list when there are none. The replica set may be
     * null.
     */
    public DatabaseCreateEntry(
            String databaseName,
            long primaryDeviceId,
            BatchUpdate initialRecords,
            /* @Nullable */ ReplicaSet replicaSet,
            List comparators) {
        super(databaseName, primaryDeviceId);
        // The non-null comparators rule is checked only when assertions are enabled; without them
        // a null list is stored and later skipped when serializing.
        if (!$assertionsDisabled$) {
            if (comparators == null) {
                throw new AssertionError(databaseName + ": Use empty list instead.");
            }
        }
        this.initialRecords = initialRecords;
        this.replicaSet = replicaSet;
        this.comparators = comparators;
    }

    protected DatabaseCreateEntry(
            final DBDATAMODEL.LogEntry logEntry,
            ReplicaFactory rf) {
        super(logEntry);
        final DBDATAMODEL.DatabaseCreationLogRecord dbLogRecord =
                logEntry.getDbCreationRecord();
        // An absent comparator list in the record yields an empty list here, so the getter never
        // returns null for entries read back from the log.
        comparators = dbLogRecord.getComparatorList();

        // create BatchUpdate instance w/ the fields of the batch.entries
        initialRecords = new BatchUpdate();
        for (final DBDATAMODEL.Record r: dbLogRecord.getInitialRecordsList()) {
            // Records without a value are added with a null value, so presence or absence of the
            // value survives the round trip; the fourth argument is always null here.
            initialRecords.writeEntries(r.getIndexNo(), r.getKey().toByteArray(),
                    r.hasValue() ? r.getValue().toByteArray() : null, null,
                     r.getRecordAnnotationList());
        }

        if (dbLogRecord.hasReplicaSet()) {
            final DBDATAMODEL.ReplicaSet repl = dbLogRecord.getReplicaSet();
            // The replica set is rebuilt from the stored replica UUIDs only, with the fixed 1L
            // argument; no other replica set state is read from the record.
            replicaSet = new ReplicaSet(rf, repl.getReplicaUuidsList(), 1L);
        } else {
            replicaSet = null;
        }
    }

    /**
     * Contains the initial records, which need to be persisted, along with the
     * database instance.
     *
     * @return the initial records, which need to be persisted, along with the
     * database instance.
     */
    public BatchUpdate getInitialRecords() {
        return initialRecords;
    }

    /**
     * Returns the replica set of the database.
     *
     * @return the replica set of the database.
     */
    /* @Nullable */
    public ReplicaSet getReplicaSet() {
        return replicaSet;
    }

    /**
     * Returns the new index comparators.
     *
     * @return the new index comparators.
     */
    /* @NotNull */
    public List getComparators() {
        return comparators;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LogEntryType getEntryType() {
        return LogEntryType.DB_CREATE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public /* @NotNull */String toString() {
        final StringBuilder builder =
            new StringBuilder(super.toString());

        builder.append(", initialRecords='");
        builder.append(initialRecords);

        builder.append("', replicaSet='");
        builder.append(replicaSet);

        builder.append("', comparators=[");
        for (final DBDATAMODEL.IndexComparator comparator :
                (List<DBDATAMODEL.IndexComparator>) comparators) {
            builder.append("<");
            builder.append(TextFormat.shortDebugString(comparator));
            builder.append(">");
            // Compares by identity with the last element to avoid a trailing separator; if the
            // same comparator instance appears twice, the earlier occurrence also gets no
            // separator.
            if (comparator != comparators.get(comparators.size() - 1)) {
                builder.append(", ");
            }
        }
        builder.append("]");

        return builder.toString();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void addPayloadField() {
        final DBDATAMODEL.DatabaseCreationLogRecord.Builder dbLogBuilder =
                DBDATAMODEL.DatabaseCreationLogRecord.newBuilder();

        // write initial records
        final BatchUpdate batch = initialRecords;

        // A null batch writes no initial records, so reading the entry back yields an empty batch
        // rather than null.
        if (batch != null) {
            for (Object e : batch
                    .getEntries()) {
                dbLogBuilder.addInitialRecords(((IndexRecord2) e).toProto());
            }
        }

        // No replica set field is written when it is null, which the reading constructor maps back
        // to a null replica set.
        if (replicaSet != null) {
            dbLogBuilder.setReplicaSet(replicaSet.toProto());
        }

        if (comparators != null) {
            dbLogBuilder.addAllComparator(comparators);
        }

        final DBDATAMODEL.DatabaseCreationLogRecord dbLogRecord = dbLogBuilder.build();

        // field 2 of the log entry holds the database creation record
        messageBuilder.addField(2, dbLogRecord);
    }
}
