package com.peldavik.b.f.log;

/** The kinds of database log entries. */
public enum LogEntryType {
    /**
     * Each LogEntry subclass returns one of these from getEntryType.
     */
    UPDATE,
    EPOCH_CHANGE,
    DB_CREATE,
    DB_DELETE,
    REPLICA_ADD,
    REPLICA_REMOVE,
    SET_COMPARATOR
}
