package com.peldavik.b.f.log;

import com.google.protobuf.TextFormat;
import com.peldavik.proto.DBDATAMODEL;

/**
 * Sets the key comparator of one index of the database.
 */
public class SetComparatorLogEntry extends LogEntry {
    /**
     * Set only from a log entry read back; no constructor takes a comparator.
     */
    private final DBDATAMODEL.IndexComparator comparator;

    protected SetComparatorLogEntry(DBDATAMODEL.LogEntry logEntry) {
        super(logEntry);
        // If the record is absent, protobuf returns its default instance, so this is never null.
        comparator = logEntry.getSetComparatorLogRecord().getComparator();
    }

    public DBDATAMODEL.IndexComparator getComparator() {
        return comparator;
    }

    @Override
    public LogEntryType getEntryType() {
        return LogEntryType.SET_COMPARATOR;
    }

    @Override
    public String describe() {
        // shortDebugString keeps the comparator on one line.
        return super.describe() + "/" + TextFormat.shortDebugString(comparator);
    }

    @Override
    protected void addPayloadField() {
        // field 5 of the log entry holds the comparator record
        messageBuilder.addField(5, DBDATAMODEL.SetComparatorLogRecord.newBuilder().setComparator(comparator).build());
    }
}
