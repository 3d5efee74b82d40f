package com.peldavik.b.f.log;

import com.peldavik.proto.DBDATAMODEL;

/**
 * Represents the deletion of a database. The record itself carries no fields.
 */
public class DatabaseDeleteEntry extends LogEntry {

    /**
     * Carries only the database name and primary device id held by the base entry.
     */
    public DatabaseDeleteEntry(String databaseName, long primaryDeviceId) {
        super(databaseName, primaryDeviceId);
    }

    /**
     * Rebuilds an entry read from the log; no field beyond the base ones is read.
     */
    protected DatabaseDeleteEntry(DBDATAMODEL.LogEntry logEntry) {
        super(logEntry);
    }

    @Override
    public LogEntryType getEntryType() {
        return LogEntryType.DB_DELETE;
    }

    @Override
    protected void addPayloadField() {
        // field 3 of the log entry holds the (empty) database deletion record
        messageBuilder.addField(3, DBDATAMODEL.DatabaseDeletionLogRecord.getDefaultInstance());
    }
}
